package org.bralevan.axoutils.modules.warp.gui

import org.bralevan.axoutils.modules.warp.Warp
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

/**
 * Holder del menú administrativo principal.
 * Mantiene la página actual y el estado de la navegación.
 */
class WarpAdminHolder(
    var page: Int = 1,
    var movingWarp: Warp? = null,
    var moveModeEnabled: Boolean = false
) : InventoryHolder {

    private var inv: Inventory? = null

    /**
     * Throws NullPointerException until bindInventory has run, so bind the inventory right after
     * creating it.
     */
    override fun getInventory(): Inventory = inv!!

    fun bindInventory(inventory: Inventory) {
        this.inv = inventory
    }
}
