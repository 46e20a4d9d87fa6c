/*
 * Guards the shared trade inventory while a session exists for the player behind each click, drag,
 * close, quit or death, looking the session up through TradeService every time. Top-inventory
 * clicks pass ordered checks: the cancel and confirm buttons first, then fixed decorative slots,
 * then whether the slot lies in the clicker's own offer area. Only clicks that clear every check
 * reach session.onItemChange. Drags are held to the same area, shift-clicks from the player's own
 * inventory are blocked, and closing, quitting or dying ends the trade.
 */
package org.bralevan.axoutils.modules.trade

import org.bralevan.axoutils.core.text.sendMsg
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.inventory.InventoryAction
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.event.player.PlayerQuitEvent

class TradeListener(private val service: TradeService) : Listener {

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onClick(event: InventoryClickEvent) {
        // Players without a session return here before anything is cancelled, so ordinary
        // inventories are unaffected.
        val player = event.whoClicked as? Player ?: return
        val session = service.getSession(player) ?: return
        val clickedInv = event.clickedInventory
        val slot = event.slot

        // Recoger al cursor toma ítems de toda la vista, incluidas las ofertas ajenas
        if (event.action == InventoryAction.COLLECT_TO_CURSOR) {
            event.isCancelled = true
            return
        }

        if (clickedInv == session.inventory) {
            // Permite cancelar y confirmar de forma segura
            if (slot == TradeSession.CANCEL_SLOT) {
                event.isCancelled = true
                session.cancelTrade(player)
                return
            }

            if (slot == TradeSession.P1_CONFIRM_SLOT) {
                event.isCancelled = true
                // Each confirm button reacts only to its own player; a click from the other player
                // is cancelled and ignored.
                if (player.uniqueId == session.player1.uniqueId) session.toggleConfirm(player)
                return
            }

            if (slot == TradeSession.P2_CONFIRM_SLOT) {
                event.isCancelled = true
                if (player.uniqueId == session.player2.uniqueId) session.toggleConfirm(player)
                return
            }

            // Bloquea paneles decorativos y separadores
            if (TradeSession.SEPARATOR_SLOTS.contains(slot) ||
                slot == TradeSession.P1_STATUS_SLOT || slot == TradeSession.P2_STATUS_SLOT || slot == TradeSession.INFO_SLOT ||
                slot == 37 || slot == 38 || slot == 39 || slot == 41 || slot == 42 || slot == 43 ||
                slot == 46 || slot == 47 || slot == 48 || slot == 50 || slot == 51 || slot == 52) {
                event.isCancelled = true
                return
            }

            // Validación de cuadrantes de oferta
            if (player.uniqueId == session.player1.uniqueId) {
                if (!TradeSession.P1_SLOTS.contains(slot)) {
                    event.isCancelled = true
                    return
                }
            } else if (player.uniqueId == session.player2.uniqueId) {
                if (!TradeSession.P2_SLOTS.contains(slot)) {
                    event.isCancelled = true
                    return
                }
            }

            // Reached only by clicks in the clicker's own offer slots; the event stays uncancelled
            // so the item really moves.
            session.onItemChange()
        } else if (clickedInv == event.view.bottomInventory) {
            // El jugador interactúa con su inventario propio
            if (event.isShiftClick) {
                event.isCancelled = true
                player.sendMsg("<prefix><#FCA5A5>Arrastra los ítems manualmente a tu cuadrícula de intercambio.</#FCA5A5>")
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onDrag(event: InventoryDragEvent) {
        val player = event.whoClicked as? Player ?: return
        val session = service.getSession(player) ?: return
        val allowedSlots = if (player.uniqueId == session.player1.uniqueId) TradeSession.P1_SLOTS else TradeSession.P2_SLOTS

        // One disallowed slot cancels the whole drag; raw slots from 54 up are not checked, so
        // spreading items across the player's own inventory still works.
        for (rawSlot in event.rawSlots) {
            if (rawSlot < 54) { // Es dentro del GUI
                if (!allowedSlots.contains(rawSlot)) {
                    event.isCancelled = true
                    return
                }
            }
        }
        session.onItemChange()
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onClose(event: InventoryCloseEvent) {
        val player = event.player as? Player ?: return
        val session = service.getSession(player) ?: return
        session.cancelTrade(player)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onQuit(event: PlayerQuitEvent) {
        service.onQuit(event.player)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onDeath(event: PlayerDeathEvent) {
        // Death is handled like leaving: pending requests are dropped and any active trade is
        // cancelled. The death clears the inventory the offer would go back to, so unless it is
        // kept the dying player's offer goes into the drops.
        val session = service.getSession(event.player)
        if (session != null && !event.keepInventory) {
            // Each slot is emptied right after its item joins the drops, so the grid no longer
            // holds it when onQuit cancels the trade below.
            val slots = if (session.player1.uniqueId == event.player.uniqueId) TradeSession.P1_SLOTS else TradeSession.P2_SLOTS
            slots.forEach { slot ->
                session.inventory.getItem(slot)?.let { event.drops.add(it) }
                session.inventory.setItem(slot, null)
            }
        }
        service.onQuit(event.player)
    }
}
