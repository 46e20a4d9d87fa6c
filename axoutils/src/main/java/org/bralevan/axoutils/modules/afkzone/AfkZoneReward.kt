/*
 * A reward is either an item stack or a command string, and each carries an id that defaults to a
 * new random UUID string.
 */
package org.bralevan.axoutils.modules.afkzone

import java.util.UUID
import org.bukkit.inventory.ItemStack

sealed interface AfkZoneReward {
    val id: String

    data class Item(
        override val id: String = UUID.randomUUID().toString(),
        val stack: ItemStack
    ) : AfkZoneReward

    data class Command(
        override val id: String = UUID.randomUUID().toString(),
        val command: String
    ) : AfkZoneReward
}
