/*
 * Tags an inventory as the layout editor for one kit and carries that session's state: the saved
 * and cancelled flags, plus the player's original cursor item and whether it has been restored.
 */
package org.bralevan.axoutils.modules.kitsffa

import org.bralevan.axoutils.modules.kit.Kit
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.inventory.ItemStack

/**
 * InventoryHolder que marca el gui del editor.
 */
class KitLayoutEditorHolder(
    val kit: Kit,
    val service: KitLayoutService,
    var isSaved: Boolean = false,
    var isCancelled: Boolean = false
) : InventoryHolder {

    var originalCursor: ItemStack? = null
    var cursorRestored: Boolean = false
    private lateinit var inventory: Inventory

    override fun getInventory(): Inventory = inventory

    /**
     * bind must run before getInventory, because reading the unset lateinit field throws
     * UninitializedPropertyAccessException.
     */
    fun bind(inventory: Inventory) {
        this.inventory = inventory
    }
}
