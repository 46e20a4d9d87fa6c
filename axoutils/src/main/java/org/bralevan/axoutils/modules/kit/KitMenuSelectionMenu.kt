/*
 * Builds a 54-slot screen listing the kit menus so the player can pick one for this kit. Each menu
 * becomes a button in the top five rows, and slot 49 holds a back button.
 */
package org.bralevan.axoutils.modules.kit

import org.bralevan.axoutils.core.text.Text
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player

internal object KitMenuSelectionMenu {

    fun open(player: Player, kit: Kit, service: KitService) {
        val holder = KitMenuSelectionHolder(kit.id)
        val inventory = Bukkit.createInventory(
            holder,
            54,
            Text.parse("<#111827>Elegir menú <dark_gray>-</dark_gray> <#FACC15>${kit.displayName}")
        )
        // The holder is bound right after creation, before any item is set or the player sees the
        // screen.
        holder.bind(inventory)

        // Only the first 45 ids are shown, in slots 0–44, which leaves the bottom row for
        // controls. The kit's current menu matches without regard to case and shows as a green
        // emerald block.
        service.getKitMenuIds().take(45).forEachIndexed { index, menuId ->
            val selected = kit.menuId.equals(menuId, true)
            inventory.setItem(index, button(
                material = if (selected) Material.EMERALD_BLOCK else Material.CHEST,
                name = if (selected) "<#22C55E>${service.getKitMenuTitle(menuId)}" else "<#FACC15>${service.getKitMenuTitle(menuId)}",
                lore = listOf(
                    "<gray>ID:</gray> <white>$menuId</white>",
                    "<gray>Clic para elegir un slot."
                )
            ))
        }

        inventory.setItem(49, button(Material.ARROW, "<#38BDF8>Volver a configuración"))
        player.openInventory(inventory)
    }
}
