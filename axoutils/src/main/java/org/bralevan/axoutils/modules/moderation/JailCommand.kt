/*
 * Handles "/jail <player> <jail> [reason]". The target must be online, the reason falls back to a
 * default, and ModerationService.jailPlayer decides the outcome. A true result notifies both the
 * sender and the target.
 */
package org.bralevan.axoutils.modules.moderation

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit

class JailCommand(
    private val service: ModerationService
) : BaseCommand(
    name = "jail",
    permission = "axoutils.moderation.jail",
    description = "Encarcela a un jugador en una cárcel especificada"
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        val jailName = context.getArgOrNull(1)

        // Both the player and the jail name are required, and if either is missing the sender gets
        // the usage line.
        if (targetName == null || jailName == null) {
            context.send("<red>Uso: /jail <jugador> <cárcel> [razón]</red>")
            return
        }

        // Only an online player is looked up, because jailPlayer takes the Player object rather
        // than a stored id.
        val target = Bukkit.getPlayer(targetName)
        if (target == null || !target.isOnline) {
            context.send("<red>El jugador no está en línea.</red>")
            return
        }

        // Arguments from the third on form the reason, so "/jail Steve j1 spam again" gives "spam
        // again".
        val reason = if (context.args.size > 2) context.args.drop(2).joinToString(" ") else "Encarcelado por staff"

        val success = service.jailPlayer(target, jailName, context.sender.name, reason)
        if (success) {
            context.send("<green>Has encarcelado a <gold>$targetName</gold> en <yellow>$jailName</yellow>.</green>")
            context.sendTo(target, "<#F87171>Has sido encarcelado en <yellow>$jailName</yellow>. Razón: <white>$reason</white></#F87171>")
        } else {
            context.send("<red>La cárcel '<gold>$jailName</gold>' no existe.</red>")
        }
    }
}
