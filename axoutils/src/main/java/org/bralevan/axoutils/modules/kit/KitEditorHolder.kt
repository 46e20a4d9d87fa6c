/*
 * Marks an editor inventory with the id of the kit it edits and a flag for returning to settings.
 */
package org.bralevan.axoutils.modules.kit

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

internal class KitEditorHolder(
    val kitId: String,
    var returnToSettings: Boolean = false
) : InventoryHolder {
    /**
     * Stays unset until bind runs, and calling getInventory before then throws.
     */
    private lateinit var inventory: Inventory
    override fun getInventory(): Inventory = inventory
    fun bind(inventory: Inventory) { this.inventory = inventory }
}
