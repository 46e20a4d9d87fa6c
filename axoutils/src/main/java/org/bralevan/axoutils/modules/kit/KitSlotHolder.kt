package org.bralevan.axoutils.modules.kit

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

/** Holder del menú para elegir la posición de un kit. */
class KitSlotHolder(val kitId: String, val menuId: String, val backSlot: Int?) : InventoryHolder {
    private lateinit var inventory: Inventory
    override fun getInventory(): Inventory = inventory
    /**
     * Must run before getInventory. backSlot is null when every slot is a kit slot.
     */
    fun bind(inventory: Inventory) { this.inventory = inventory }
}
