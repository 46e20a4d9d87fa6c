package org.bralevan.axoutils.modules.utility

import org.bukkit.configuration.ConfigurationSection
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

/**
 * Holder para el inventario de basurero que mantiene referencia a slots de basura
 * y acciones de items configurados.
 */
class TrashHolder(
    val trashSlots: Set<Int>,
    val actionSlots: Map<Int, ConfigurationSection>
) : InventoryHolder {
    /**
     * This is set by bind right after the inventory is created. Calling getInventory before bind
     * throws.
     */
    private lateinit var inventory: Inventory

    override fun getInventory(): Inventory {
        return inventory
    }

    fun bind(inventory: Inventory) {
        this.inventory = inventory
    }
}
