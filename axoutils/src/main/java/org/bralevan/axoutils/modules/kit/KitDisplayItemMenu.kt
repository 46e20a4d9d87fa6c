/*
 * Builds and opens a 27-slot chest for one kit and display state. Slot 13 holds that state's
 * current icon for editing, slot 22 holds the save button, and border panes fill every other slot.
 */
package org.bralevan.axoutils.modules.kit

import org.bralevan.axoutils.core.text.Text
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player

internal object KitDisplayItemMenu {
    /**
     * Slot that stays free of border panes, so the player can place the icon there.
     */
    const val EDITABLE_SLOT = 13

    fun open(player: Player, kit: Kit, state: KitDisplayState) {
        val holder = KitDisplayItemHolder(kit.id, state)
        val inventory = Bukkit.createInventory(holder, 27, Text.parse("<#111827>Icono ${displayStateName(state)} <dark_gray>-</dark_gray> <#FACC15>${kit.displayName}"))
        // The holder must exist before createInventory and can only get the inventory afterwards,
        // so binding happens in two steps.
        holder.bind(inventory)
        val border = button(Material.BLACK_STAINED_GLASS_PANE, " ")
        // Fill every slot except the editable icon slot and the save button slot
        for (slot in 0 until inventory.size) {
            if (slot != EDITABLE_SLOT && slot != 22) inventory.setItem(slot, border)
        }
        // Slot 13 stays empty when the state has no icon; cloning keeps later edits off the kit's
        // own item.
        displayItem(kit, state)?.let { inventory.setItem(EDITABLE_SLOT, it.clone()) }
        inventory.setItem(22, button(Material.ARROW, "<#38BDF8>Guardar y volver"))
        player.openInventory(inventory)
    }
}
