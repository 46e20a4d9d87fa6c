/*
 * Handles /unban and its alias /pardon. It resolves the name to a UUID without needing the player
 * online and reports whether ModerationService found a sanction to lift.
 */
package org.bralevan.axoutils.modules.moderation

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit

class UnbanCommand(private val service: ModerationService) : BaseCommand(
    name = "unban",
    aliases = listOf("pardon"),
    permission = "axoutils.moderation.unban",
    description = "Remueve la sanción a un jugador"
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0) ?: run {
            context.send("<red>Uso: /unban <jugador></red>")
            return
        }

        @Suppress("DEPRECATION")
        val target = Bukkit.getOfflinePlayer(targetName)
        // The service's Boolean result picks the reply, and false is reported as no active
        // sanction. The sender's name is passed along with the target UUID.
        if (service.unban(target.uniqueId, context.sender.name)) {
            context.send("<green>Se ha levantado la sanción de <gold>$targetName</gold>.</green>")
        } else {
            context.send("<red>El jugador <gold>$targetName</gold> no tiene ninguna sanción activa.</red>")
        }
    }
}
