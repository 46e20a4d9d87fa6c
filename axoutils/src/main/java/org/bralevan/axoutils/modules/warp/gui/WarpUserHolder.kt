/*
 * Inventory holder that carries a mutable page number, starting at 1, and an inventory attached
 * after construction.
 */
package org.bralevan.axoutils.modules.warp.gui

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

class WarpUserHolder(
    var page: Int = 1
) : InventoryHolder {

    private var inv: Inventory? = null

    /**
     * Throws NullPointerException until bindInventory has stored an inventory.
     */
    override fun getInventory(): Inventory =
        inv!!

    fun bindInventory(inventory: Inventory) {
        this.inv = inventory
    }
}
