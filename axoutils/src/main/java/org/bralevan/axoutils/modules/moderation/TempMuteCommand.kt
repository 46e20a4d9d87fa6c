/*
 * Handles /tempmute in the same way as /tempban: name and minutes are required, minutes become
 * seconds, and trailing arguments form the reason. ModerationService.mute receives the duration.
 */
package org.bralevan.axoutils.modules.moderation

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit

class TempMuteCommand(private val service: ModerationService) : BaseCommand(
    name = "tempmute",
    permission = "axoutils.moderation.tempmute",
    description = "Silencia temporalmente a un jugador"
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        val timeStr = context.getArgOrNull(1)

        // If either argument is missing, it prints usage and returns without resolving the player.
        if (targetName == null || timeStr == null) {
            context.send("<red>Uso: /tempmute <jugador> <minutos> [razón]</red>")
            return
        }

        // A time that isn't a positive number falls back to 5 minutes, not the 10 used by tempban;
        // 0 would make the mute permanent.
        val time = timeStr.toLongOrNull()?.takeIf { it > 0 } ?: 5L
        // Converts to seconds for the service, so 5 minutes becomes 300.
        val expiresInSeconds = time * 60L
        // Words after the time are joined with single spaces; with none, the reason is "Silencio
        // temporal".
        val reason = if (context.args.size > 2) {
            context.args.drop(2).joinToString(" ")
        } else {
            "Silencio temporal"
        }

        @Suppress("DEPRECATION")
        val target = Bukkit.getOfflinePlayer(targetName)
        // context.player is nullable, so the staff UUID may be null while sender.name is always
        // passed.
        service.mute(
            target.uniqueId,
            targetName,
            context.player?.uniqueId,
            context.sender.name,
            reason,
            expiresInSeconds
        )
        context.send("<green>Has silenciado a <gold>$targetName</gold> por <yellow>$time minutos</yellow>.</green>")
    }
}
