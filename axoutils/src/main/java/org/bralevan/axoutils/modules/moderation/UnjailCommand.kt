/*
 * Handles /unjail by looking the name up among online players only and asking ModerationService to
 * release them. On success it messages both the sender and the released player.
 */
package org.bralevan.axoutils.modules.moderation

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit

class UnjailCommand(private val service: ModerationService) : BaseCommand(
    name = "unjail",
    permission = "axoutils.moderation.unjail",
    description = "Libera a un jugador de la cárcel"
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0) ?: run {
            context.send("<red>Uso: /unjail <jugador></red>")
            return
        }

        val target = Bukkit.getPlayer(targetName)
        // Short-circuits, so unjailPlayer runs only for an online player; an offline or unknown
        // name gets the same not-jailed reply.
        if (target != null && service.unjailPlayer(target)) {
            context.send("<green>Se ha liberado a <gold>$targetName</gold> de la cárcel.</green>")
            context.sendTo(target, "<#86EFAC>¡Has sido liberado de la prisión!</#86EFAC>")
        } else {
            context.send("<red>El jugador no se encuentra encarcelado.</red>")
        }
    }
}
