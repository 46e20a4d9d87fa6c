/*
 * Swaps the item in the main hand with the helmet slot, so the held stack becomes a hat.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Material

class HatCommand : BaseCommand(
    name = "hat",
    permission = "axoutils.utility.hat",
    usage = "Ponte el ítem de tu mano en la cabeza como sombrero"
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val item = player.inventory.itemInMainHand
            // An empty hand is rejected before any slot is touched.
            if (item.type == Material.AIR) {
                context.send("<red>Debes sostener un ítem en tu mano principal.</red>")
                return@requirePlayer
            }

            // The old helmet is read before the slot is overwritten, so it can be moved into the
            // main hand. The whole held stack is cloned onto the head.
            val currentHelmet = player.inventory.helmet
            player.inventory.helmet = item.clone()
            player.inventory.setItemInMainHand(currentHelmet)

            context.send("<#86EFAC>¡Te has colocado el objeto en la cabeza como sombrero!</#86EFAC>")
        }
    }
}
