package org.bralevan.axoutils.modules.kit

import org.bralevan.axoutils.core.text.Text
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player

internal object KitEditorMenu {
    const val EDITABLE_SIZE = 45

    fun open(player: Player, kit: Kit) {
        // 54 slots: slots 0-44 hold the kit's items and 45-53 are buttons.
        val holder = KitEditorHolder(kit.id)
        val inventory = Bukkit.createInventory(
            holder,
            54,
            Text.parse("<#111827>Items del kit <dark_gray>-</dark_gray> <#FACC15>${kit.displayName}")
        )
        // Items are cloned so edits in the menu only reach the kit through the save on close.
        holder.bind(inventory)
        kit.items.take(EDITABLE_SIZE).forEachIndexed { index, item -> inventory.setItem(index, item.clone()) }
        inventory.setItem(45, button(Material.ARROW, "<#38BDF8>Guardar y volver"))
        inventory.setItem(49, button(Material.COMPASS, "<#FACC15>Editor de items", listOf("<gray>Los 45 slots superiores se guardan al cerrar.")))
        inventory.setItem(53, button(Material.EMERALD_BLOCK, "<#22C55E>Guardar items"))
        player.openInventory(inventory)
    }
}
