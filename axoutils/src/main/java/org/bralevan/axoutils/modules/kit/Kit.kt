/*
 * Holds one kit's settings as a data class: access rules, cooldown and one-time flags, menu
 * placement, contents and display items.
 */
package org.bralevan.axoutils.modules.kit

import org.bukkit.inventory.ItemStack

/**
 * Every field except id and displayName has a default, so a kit built from just those two needs no
 * permission, has no cooldown, and sits in menu "main" with no fixed slot.
 */
data class Kit(
    val id: String,
    val displayName: String,
    val permissionRequired: Boolean = false,
    val permission: String = "axoutils.kit.use",
    val cooldownSeconds: Long = 0L,
    val oneTime: Boolean = false,
    val autoEquip: Boolean = false,
    val clearInventory: Boolean = false,
    val menuId: String? = "main",
    val menuSlot: Int? = null,
    val items: List<ItemStack> = emptyList(),
    val armor: List<ItemStack?> = emptyList(),
    val offHand: ItemStack? = null,
    val displayDefault: ItemStack? = null,
    val displayCooldown: ItemStack? = null,
    val displayNoPermission: ItemStack? = null,
    val displayClaimed: ItemStack? = null,
    val claimSound: KitSound? = null
) {
    /**
     * Alias of `displayName`.
     */
    val name: String
        get() = displayName
}
