/*
 * Opens an inventory where the player picks a kit's position in a kit menu. Each slot from the
 * service is marked as current, taken by another kit, or free, and every other index is blocked.
 * The holder keeps the kit id, menu id and back slot for click code.
 */
package org.bralevan.axoutils.modules.kit

import org.bralevan.axoutils.core.text.Text
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player

/** Menú para elegir en qué slot de un menú de kits se coloca el kit. */
object KitSlotMenu {
    fun open(player: Player, kit: Kit, service: KitService, menuId: String) {
        val slots = service.getKitMenuSlots(menuId)
        // The row count covers the highest slot and is clamped to 1–6: a highest slot of 30 gives
        // 4 rows (36 slots), and no slots assumes 26, giving 27.
        val size = (((slots.maxOrNull() ?: 26) / 9) + 1).coerceIn(1, 6) * 9
        // The back slot is the highest non-kit index, or null when every index is a kit slot, in
        // which case no arrow is drawn.
        val holder = KitSlotHolder(kit.id, menuId, (0 until size).lastOrNull { it !in slots })
        val inv = Bukkit.createInventory(holder, size, Text.parse("<#111827>${service.getKitMenuTitle(menuId)} <dark_gray>-</dark_gray> posición"))
        holder.bind(inv)
        val blocked = button(Material.BLACK_STAINED_GLASS_PANE, " ")
        (0 until size).filter { it !in slots }.forEach { inv.setItem(it, blocked) }
        slots.forEach { slot ->
            inv.setItem(slot, when {
                // Menu ids match case-insensitively, and a kit with no menu never counts as
                // current.
                kit.menuId.equals(menuId, true) && kit.menuSlot == slot -> button(Material.EMERALD_BLOCK, "<#22C55E>Slot actual: $slot")
                service.getKitIds().mapNotNull(service::getKit).any { it.id != kit.id && it.menuId.equals(menuId, true) && it.menuSlot == slot } ->
                    button(Material.ORANGE_STAINED_GLASS_PANE, "<#FACC15>Ocupado por ${service.getKitIds().mapNotNull(service::getKit).first { it.id != kit.id && it.menuId.equals(menuId, true) && it.menuSlot == slot }.displayName}", listOf("<gray>Clic para reemplazarlo."))
                else -> button(Material.LIME_STAINED_GLASS_PANE, "<#E5E7EB>Slot $slot", listOf("<gray>Clic para colocar el kit aquí."))
            })
        }
        holder.backSlot?.let { inv.setItem(it, button(Material.ARROW, "<#38BDF8>Volver a menús")) }
        player.openInventory(inv)
    }
}
