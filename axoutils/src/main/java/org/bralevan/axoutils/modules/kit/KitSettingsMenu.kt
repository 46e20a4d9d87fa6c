/*
 * Builds and opens the 45-slot settings inventory for one kit. A KitSettingsHolder carrying the
 * kit id is created first, and the inventory is made with it and bound back to it. A glass frame
 * is drawn, then buttons showing the kit's current values fill rows one to four before the player
 * sees the inventory. Click code can recognise this menu and its kit through the holder.
 */
package org.bralevan.axoutils.modules.kit

import org.bralevan.axoutils.core.text.Text
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory

object KitSettingsMenu {
    fun open(player: Player, kit: Kit) {
        val holder = KitSettingsHolder(kit.id)
        val inv = Bukkit.createInventory(holder, 45, Text.parse("<#111827>Configurar kit <dark_gray>-</dark_gray> <#FACC15>${kit.displayName}"))
        // Must run before anything calls getInventory on the holder, since its lateinit field
        // throws until it is bound.
        holder.bind(inv)
        fillFrame(inv)

        // A null menu id shows "sin asignar" and a null slot shows "automático", so the word null
        // is never printed.
        inv.setItem(10, button(Material.DROPPER, "<#FACC15>Menú y posición", listOf("<gray>Menú:</gray> <white>${kit.menuId ?: "sin asignar"}</white>", "<gray>Slot:</gray> <white>${kit.menuSlot ?: "automático"}</white>", "<gray>Elige el menú y después su posición.")))
        inv.setItem(11, button(Material.CLOCK, "<#FACC15>Cooldown", listOf("<gray>Actual:</gray> <white>${kit.cooldownSeconds}s</white>", "<gray>Clic para escribir un valor.")))
        inv.setItem(12, button(Material.NAME_TAG, "<#FACC15>Nombre visible", listOf("<gray>Actual:</gray> <white>${kit.displayName}</white>")))
        inv.setItem(13, button(Material.PAPER, "<#FACC15>Permiso requerido", listOf(status(kit.permissionRequired), "<gray>Nodo:</gray> <white>${kit.permission}</white>", "<gray>Clic izquierdo: activar/desactivar.", "<gray>Clic derecho: editar nodo.")))

        inv.setItem(20, button(Material.DIAMOND, "<#38BDF8>Objetos del kit", listOf("<gray>Editar los items entregados.")))
        inv.setItem(21, button(Material.IRON_CHESTPLATE, "<#FACC15>Auto-armadura", listOf(status(kit.autoEquip))))
        inv.setItem(22, button(Material.GHAST_TEAR, "<#FACC15>Un solo uso", listOf(status(kit.oneTime))))
        inv.setItem(23, button(Material.BUCKET, "<#FACC15>Limpiar inventario", listOf(status(kit.clearInventory))))
        inv.setItem(24, button(Material.NOTE_BLOCK, "<#38BDF8>Sonido al reclamar", listOf("<gray>Actual:</gray> <white>${formatSound(kit.claimSound)}</white>", "<gray>Formato: SONIDO volumen pitch")))

        inv.setItem(28, button(Material.ITEM_FRAME, "<#FACC15>Iconos del menú", listOf("<gray>Abre un editor para cada estado.")))
        inv.setItem(29, button(Material.CHEST, "<#FACC15>Icono disponible"))
        inv.setItem(30, button(Material.CLOCK, "<#FACC15>Icono en cooldown"))
        inv.setItem(31, button(Material.BARRIER, "<#FACC15>Icono sin permiso"))
        inv.setItem(32, button(Material.MINECART, "<#FACC15>Icono reclamado"))

        // Slot 36 is the only bottom-row cell that the frame leaves free.
        inv.setItem(36, button(Material.ARROW, "<#38BDF8>Volver a los kits"))
        player.openInventory(inv)
    }

    private fun fillFrame(inv: Inventory) {
        val pane = button(Material.BLACK_STAINED_GLASS_PANE, " ")
        // Covers the top row 0–8, the side cells 9/17, 18/26 and 27/35, and the bottom row 37–44,
        // leaving slot 36 for the back arrow.
        listOf(0,1,2,3,4,5,6,7,8,9,17,18,26,27,35,37,38,39,40,41,42,43,44).forEach { inv.setItem(it, pane) }
    }
}
