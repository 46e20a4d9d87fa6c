/*
 * Defines the slot ranges for the AFK-zone reward menus and a helper that builds a menu button,
 * whose name and lore are parsed through Text.parse.
 */
package org.bralevan.axoutils.modules.afkzone

import org.bralevan.axoutils.core.text.Text
import org.bralevan.axoutils.core.text.setCustomDisplayName
import org.bralevan.axoutils.core.text.setCustomLore
import org.bukkit.Material
import org.bukkit.inventory.ItemStack

// Las rewards físicas usan toda el área útil del grid (9x4).
internal val PHYSICAL_REWARD_SLOTS = (0..35).toSet()

/**
 * Slots 0 to 44, which make five rows of nine, kept as an ordered list so that positions follow
 * the slot order.
 */
internal val COMMAND_LIST_SLOTS = (0..44).toList()

internal fun button(material: Material, name: String, lore: List<String> = emptyList()): ItemStack {
    val item = ItemStack(material)
    // If itemMeta is null, the also block does not run, so no name or lore is set.
    item.itemMeta = item.itemMeta?.also {
        it.setCustomDisplayName(Text.parse(name))
        // The lore is only replaced when it is given, so the default empty list leaves the item's
        // lore as it was.
        if (lore.isNotEmpty()) {
            it.setCustomLore(lore.map(Text::parse))
        }
    }
    return item
}
