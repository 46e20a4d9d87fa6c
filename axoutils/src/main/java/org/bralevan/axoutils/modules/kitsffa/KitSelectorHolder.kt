/*
 * Marks the kit selector inventory and keeps the layout service; `bind` must run before
 * `getInventory`, because the field is lateinit.
 */
package org.bralevan.axoutils.modules.kitsffa

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

class KitSelectorHolder(val service: KitLayoutService) : InventoryHolder {
    private lateinit var boundInventory: Inventory
    override fun getInventory(): Inventory = boundInventory
    fun bind(inventory: Inventory) {
        this.boundInventory = inventory
    }
}
