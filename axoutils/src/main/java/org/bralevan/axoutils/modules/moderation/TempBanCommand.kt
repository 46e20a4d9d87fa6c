/*
 * Handles /tempban. It requires a name and a minute count, converts minutes to seconds and joins
 * any further arguments into the reason. It then calls ModerationService.ban with that duration
 * and confirms to the sender.
 */
package org.bralevan.axoutils.modules.moderation

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit

class TempBanCommand(private val service: ModerationService) : BaseCommand(
    name = "tempban",
    permission = "axoutils.moderation.tempban",
    description = "Sanciona temporalmente a un jugador"
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        val timeStr = context.getArgOrNull(1)

        // The name and the time are both required; a missing one prints usage before any player
        // lookup.
        if (targetName == null || timeStr == null) {
            context.send("<red>Uso: /tempban <jugador> <tiempo en minutos> [razón]</red>")
            return
        }

        // A time that isn't a positive number falls back to 10 minutes instead of failing, and the
        // reply reports that 10; 0 would make the ban permanent.
        val time = timeStr.toLongOrNull()?.takeIf { it > 0 } ?: 10L
        // The service takes seconds, so 30 minutes becomes 1800.
        val expiresInSeconds = time * 60L
        // The reason starts at the third argument, so "/tempban Steve 30 griefing base" gives
        // "griefing base".
        val reason = if (context.args.size > 2) {
            context.args.drop(2).joinToString(" ")
        } else {
            "Sanción temporal"
        }

        @Suppress("DEPRECATION")
        val target = Bukkit.getOfflinePlayer(targetName)
        service.ban(
            target.uniqueId,
            targetName,
            context.player?.uniqueId,
            context.sender.name,
            reason,
            expiresInSeconds
        )
        context.send("<green>Has sancionado a <gold>$targetName</gold> por <yellow>$time minutos</yellow>.</green>")
    }
}
