/*
 * Turns an item meta into a callback that adds each flag it receives to that meta.
 */
package org.bralevan.axoutils.modules.kit

import org.bukkit.inventory.ItemFlag
import org.bukkit.inventory.meta.ItemMeta

private class ItemFlagAdder(private val receiver: ItemMeta) : (ItemFlag) -> Unit {
    override fun invoke(flag: ItemFlag) {
        receiver.addItemFlags(flag)
    }
}
