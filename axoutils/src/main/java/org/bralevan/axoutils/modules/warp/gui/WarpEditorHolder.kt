package org.bralevan.axoutils.modules.warp.gui

import org.bralevan.axoutils.modules.warp.Warp
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

/**
 * Holder del panel de edición de atributos de un Warp.
 */
class WarpEditorHolder(val warp: Warp) : InventoryHolder {

    private var inv: Inventory? = null

    /**
     * Throws NullPointerException until bindInventory has run.
     */
    override fun getInventory(): Inventory = inv!!

    fun bindInventory(inventory: Inventory) {
        this.inv = inventory
    }
}
