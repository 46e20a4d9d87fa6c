/*
 * Reacts to clicks and drags in inventories whose holder is a MenuHolder, cancelling them when the
 * menu's cancelClicks is set and passing clicks on the menu's own slots to the stored item's
 * handler.
 */
package org.bralevan.axoutils.core.menu

import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryDragEvent

/**
 * Listener that intercepts inventory clicks for AxoUtils menus.
 */
class MenuListener : Listener {

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onInventoryClick(event: InventoryClickEvent) {
        val holder = event.inventory.holder as? MenuHolder ?: return
        val menu = holder.menu

        if (menu.cancelClicks) {
            event.isCancelled = true
        }

        // rawSlot numbers the top inventory first, so clicks in the player's own inventory fall
        // outside this range and run no handler.
        val slot = event.rawSlot
        if (slot !in 0 until event.inventory.size) return

        val menuItem = menu.getItem(slot)
        val player = event.whoClicked as? Player ?: return

        menuItem?.onClick?.invoke(player, event.click)
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onInventoryDrag(event: InventoryDragEvent) {
        val holder = event.inventory.holder as? MenuHolder ?: return
        if (holder.menu.cancelClicks) {
            event.isCancelled = true
        }
    }
}
