/*
 * Marks an inventory as the icon picker for one Warp, keeping a mutable page number beside it.
 */
package org.bralevan.axoutils.modules.warp.gui

import org.bralevan.axoutils.modules.warp.Warp
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

/**
 * Holder del selector de icono del Warp.
 */
class WarpIconPickerHolder(
    val warp: Warp,
    var page: Int = 1
) : InventoryHolder {

    private var inv: Inventory? = null

    /**
     * Throws NullPointerException until bindInventory has run.
     */
    override fun getInventory(): Inventory = inv!!

    fun bindInventory(inventory: Inventory) {
        this.inv = inventory
    }
}
