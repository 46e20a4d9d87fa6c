/*
 * Handles /unmute by resolving the name to a UUID, which also works for offline players, and
 * asking ModerationService to lift the mute. It reports the Boolean result.
 */
package org.bralevan.axoutils.modules.moderation

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit

class UnmuteCommand(private val service: ModerationService) : BaseCommand(
    name = "unmute",
    permission = "axoutils.moderation.unmute",
    description = "Remueve el silencio de un jugador"
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0) ?: run {
            context.send("<red>Uso: /unmute <jugador></red>")
            return
        }

        @Suppress("DEPRECATION")
        val target = Bukkit.getOfflinePlayer(targetName)
        // A false result is shown as "not muted"; the sender's name goes to the service alongside
        // the target UUID.
        if (service.unmute(target.uniqueId, context.sender.name)) {
            context.send("<green>Se ha desilenciado a <gold>$targetName</gold>.</green>")
        } else {
            context.send("<red>El jugador <gold>$targetName</gold> no está silenciado.</red>")
        }
    }
}
