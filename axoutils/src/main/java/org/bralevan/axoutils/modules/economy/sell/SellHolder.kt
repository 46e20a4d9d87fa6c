package org.bralevan.axoutils.modules.economy.sell

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

/**
 * Holder del menú de venta: guarda los slots de depósito, los botones de venta y liquidación, y el
 * primer slot de la fila de controles.
 */
class SellHolder(
    val depositSlots: List<Int>,
    val saleSlots: List<Int>,
    val liquidationSlots: List<Int>,
    val controlStart: Int
) : InventoryHolder {
    private lateinit var inventory: Inventory

    override fun getInventory(): Inventory = inventory

    fun bind(inventory: Inventory) {
        this.inventory = inventory
    }
}
