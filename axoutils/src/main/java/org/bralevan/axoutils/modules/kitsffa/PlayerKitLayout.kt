/*
 * Immutable per-player kit layout, mapping slots to items and stamped at creation.
 */
package org.bralevan.axoutils.modules.kitsffa

import org.bukkit.inventory.ItemStack
import java.util.UUID

data class PlayerKitLayout(
    val uuid: UUID,
    val kitId: String,
    val slots: Map<Int, ItemStack>,
    val updatedAt: Long = System.currentTimeMillis(),
)
