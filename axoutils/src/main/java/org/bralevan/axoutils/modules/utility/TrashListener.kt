package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.menu.MenuYamlLoader
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryAction
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryDragEvent

class TrashListener : Listener {

    @EventHandler
    fun onClick(event: InventoryClickEvent) {
        val holder = event.inventory.holder as? TrashHolder ?: return
        // Raw slots at or above the top size belong to the player's own inventory, which stays
        // unrestricted, except for the clicks that reach into the top inventory.
        val slot = event.rawSlot

        // El doble clic recoge ítems también del menú (decoración y botones)
        if (event.action == InventoryAction.COLLECT_TO_CURSOR) {
            event.isCancelled = true
            return
        }

        // Solo procesar clicks dentro del inventario superior; el shift-click desde el inventario
        // propio deja el ítem solo en un slot de basura libre
        if (slot !in 0 until event.inventory.size) {
            if (event.action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                event.isCancelled = true
                val free = holder.trashSlots.sorted().firstOrNull { event.inventory.getItem(it) == null } ?: return
                event.inventory.setItem(free, event.currentItem)
                event.currentItem = null
            }
            return
        }

        // Si el slot tiene una acción configurada, ejecutarla
        holder.actionSlots[slot]?.let { section ->
            event.isCancelled = true
            // The click stays cancelled even when the clicker is not a Player.
            val player = event.whoClicked as? Player ?: return
            val actions = MenuYamlLoader.actionsForClick(section, event.click)
            MenuYamlLoader.executeActions(player, actions)
            return
        }

        // Permitir clicks solo en slots de basura, cancelar los demás
        if (slot !in holder.trashSlots) {
            // Non-trash slots without actions, such as decoration, cannot be taken or replaced.
            event.isCancelled = true
        }
    }

    @EventHandler
    fun onDrag(event: InventoryDragEvent) {
        val holder = event.inventory.holder as? TrashHolder ?: return

        // Cancelar drag si alguno de los slots arrastrados está fuera de basura
        val cancel = event.rawSlots.any { slot ->
            slot in 0 until event.inventory.size && slot !in holder.trashSlots
        }

        // Slots at or above the top size are ignored, so a drag that stays in the player's
        // inventory goes through.
        if (cancel) {
            event.isCancelled = true
        }
    }

    @EventHandler
    fun onClose(event: InventoryCloseEvent) {
        // Trash slots are emptied on close, which deletes their items. Other slots are left alone.
        val holder = event.inventory.holder as? TrashHolder ?: return
        // Limpiar todos los slots de basura al cerrar
        holder.trashSlots.forEach { slot ->
            event.inventory.setItem(slot, null)
        }
    }
}
