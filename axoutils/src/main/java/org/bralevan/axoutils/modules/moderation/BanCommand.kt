/*
 * Handles "/ban <player> [reason]" by finding the target by name as an offline player and
 * recording a permanent ban through the shared ModerationService. It then confirms the ban to the
 * sender.
 */
package org.bralevan.axoutils.modules.moderation

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit

class BanCommand(
    private val service: ModerationService
) : BaseCommand(
    name = "ban",
    permission = "axoutils.moderation.ban",
    description = "Sanciona permanentemente a un jugador del servidor"
) {
    override fun execute(context: CommandContext) {
        // With no first argument, the sender gets the usage line and nothing is banned.
        val targetName = context.getArgOrNull(0) ?: run {
            context.send("<red>Uso: /ban <jugador> [razón]</red>")
            return
        }
        // Every argument after the name forms the reason, so "/ban Steve grief spawn" gives "grief
        // spawn".
        val reason = if (context.args.size > 1) context.args.drop(1).joinToString(" ") else "Sancionado por un administrador"

        val target = Bukkit.getOfflinePlayer(targetName)
        // Ban permanente = duración 0L
        service.ban(target.uniqueId, targetName, context.player?.uniqueId, context.sender.name, reason, 0L)
        context.send("<green>Has sancionado permanentemente a <gold>$targetName</gold>. Razón: <white>$reason</white></green>")
    }
}
