package org.bralevan.axoutils.core.menu

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

/**
 * InventoryHolder that links an inventory to a [Menu].
 */
class MenuHolder(val menu: Menu) : InventoryHolder {
    private var inv: Inventory? = null

    fun bindInventory(inventory: Inventory) {
        inv = inventory
    }

    /**
     * This throws if called before bindInventory; Menu.open binds it before the inventory is
     * shown.
     */
    override fun getInventory(): Inventory {
        return inv!!
    }
}
