/*
 * Handles /mute by reading a player name and an optional multi-word reason, resolving the name to
 * a UUID and asking ModerationService for a mute with a zero-second duration. It then confirms the
 * mute to the sender.
 */
package org.bralevan.axoutils.modules.moderation

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit

class MuteCommand(private val service: ModerationService) : BaseCommand(
    name = "mute",
    permission = "axoutils.moderation.mute",
    description = "Silencia permanentemente a un jugador en el chat"
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0) ?: run {
            context.send("<red>Uso: /mute <jugador> [razón]</red>")
            return
        }
        // Every argument after the name forms the reason, so "/mute Steve spam flood" gives "spam
        // flood"; with none it falls back to a fixed text.
        val reason = if (context.args.size > 1) {
            context.args.drop(1).joinToString(" ")
        } else {
            "Silenciado por staff"
        }

        @Suppress("DEPRECATION")
        val target = Bukkit.getOfflinePlayer(targetName)
        // Passes 0 seconds, which the reply reports as permanent. The staff UUID is null when the
        // context has no player, but sender.name is still passed.
        service.mute(
            target.uniqueId,
            targetName,
            context.player?.uniqueId,
            context.sender.name,
            reason,
            0L
        )
        context.send("<green>Has silenciado permanentemente a <gold>$targetName</gold>.</green>")
    }
}
