package org.bralevan.axoutils.modules.kit

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

/** Holder del menú de configuración de un kit. */
class KitSettingsHolder(val kitId: String) : InventoryHolder {
    private lateinit var inventory: Inventory
    override fun getInventory(): Inventory = inventory
    /**
     * Must run before getInventory, which throws while the inventory is unset.
     */
    fun bind(inventory: Inventory) { this.inventory = inventory }
}
