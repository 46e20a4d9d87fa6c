package org.bralevan.axoutils.modules.trade

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

/**
 * Inventory holder linking trade menus to their owning session.
 */
class TradeInventoryHolder : InventoryHolder {
    /**
     * Both must be assigned before the holder is used; getInventory throws otherwise.
     */
    lateinit var backingInventory: Inventory
    lateinit var session: TradeSession

    override fun getInventory(): Inventory = backingInventory
}
