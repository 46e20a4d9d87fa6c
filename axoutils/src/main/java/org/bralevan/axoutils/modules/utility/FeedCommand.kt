/*
 * Sets a player's food level to 20, either the sender's or a named player's, and tells the fed
 * player and, if different, the sender.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit

class FeedCommand : BaseCommand(
    name = "feed",
    permission = "axoutils.utility.feed",
    description = "Satisface el hambre por completo"
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        val target = if (targetName != null) {
            // A name with no online match falls back to the sender, so target is null only when
            // context.player is also null.
            Bukkit.getPlayer(targetName) ?: context.player
        } else {
            context.player
        }

        if (target == null) {
            context.send("<red>Jugador no encontrado.</red>")
            return
        }

        target.foodLevel = 20
        context.sendTo(target, "<#86EFAC>Tu nivel de saturación y comida ha sido saciado.</#86EFAC>")
        if (target != context.player) {
            context.send("<#86EFAC>Has saciado el hambre de <yellow>${target.name}</yellow>.</#86EFAC>")
        }
    }
}
