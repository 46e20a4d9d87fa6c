/*
 * Tags a kit display inventory with a kit id and state. getInventory throws until bind sets the
 * lateinit field.
 */
package org.bralevan.axoutils.modules.kit

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

class KitDisplayItemHolder(
    val kitId: String,
    val state: KitDisplayState
) : InventoryHolder {

    private lateinit var inventory: Inventory

    override fun getInventory(): Inventory = inventory

    fun bind(inventory: Inventory) {
        this.inventory = inventory
    }
}
