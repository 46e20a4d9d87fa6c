/*
 * Ties a Bukkit inventory to a zone name and page number, both fixed when the holder is created.
 */
package org.bralevan.axoutils.modules.afkzone

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

/**
 * Holder for afk-command-rewards editor inventories.
 */
internal class AfkCommandRewardsHolder(
    val zoneName: String,
    val page: Int
) : InventoryHolder {
    /**
     * Filled only by bind; getInventory throws until then.
     */
    private lateinit var inventory: Inventory

    override fun getInventory(): Inventory = inventory

    fun bind(value: Inventory) {
        inventory = value
    }
}
