/*
 * Restores health, hunger and burning for the sender or a named online player. It then notifies
 * the target, and notifies the sender too when they are someone else.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.attribute.Attribute

class HealCommand : BaseCommand(
    name = "heal",
    permission = "axoutils.utility.heal",
    usage = "Cura la salud y el hambre por completo"
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        val target = if (targetName != null) Bukkit.getPlayer(targetName) ?: context.player else context.player

        if (target == null) {
            context.send("<red>Jugador no encontrado.</red>")
            return
        }

        // Full health comes from the MAX_HEALTH attribute, for example 40.0 for a raised maximum,
        // and falls back to 20.0 when the attribute is absent.
        val maxHealth = target.getAttribute(Attribute.MAX_HEALTH)?.value ?: 20.0
        target.health = maxHealth
        // A food level of 20 fills the hunger bar, and saturation is left as it was.
        target.foodLevel = 20
        // Zero fire ticks stops any current burning.
        target.fireTicks = 0

        context.sendTo(target, "<#86EFAC>Tu vida y alimentación han sido completamente restauradas.</#86EFAC>")
        if (target != context.player) {
            context.send("<#86EFAC>Has restaurado la vida y alimentación de <yellow>${target.name}</yellow>.</#86EFAC>")
        }
    }
}
