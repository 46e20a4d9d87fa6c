/*
 * Tags an inventory as the menu-choice screen for one kit. bind must run before getInventory,
 * which fails until the field is set.
 */
package org.bralevan.axoutils.modules.kit

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

internal class KitMenuSelectionHolder(val kitId: String) : InventoryHolder {
    private lateinit var inventory: Inventory
    override fun getInventory(): Inventory = inventory
    fun bind(inventory: Inventory) { this.inventory = inventory }
}
