package org.bralevan.axoutils.core.menu

import org.bukkit.entity.Player
import org.bukkit.event.inventory.ClickType
import org.bukkit.inventory.ItemStack

/**
 * Single menu slot. Holds a representing item and optional click handler.
 */
data class MenuItem(
    val item: ItemStack,
    val onClick: ((Player, ClickType) -> Unit)? = null
)
