/*
 * Decides whether a list of kit items would fit into an inventory, and works out how many pages a
 * paged list needs. canFit works on clones of the slots, so the real inventory is never changed.
 * For each incoming stack it first tops up similar stacks, then takes free slots.
 */
package org.bralevan.axoutils.modules.kit

import org.bukkit.Material
import org.bukkit.inventory.ItemStack

internal object KitInventoryPlanner {

    fun canFit(initial: Array<ItemStack?>, incoming: List<ItemStack>): Boolean {
        val simulated = initial.map { it?.clone() }.toTypedArray()

        for (source in incoming) {
            if (source.type == Material.AIR || source.amount <= 0) continue
            var remaining = source.amount

            for (slot in simulated.indices) {
                val stack = simulated[slot] ?: continue
                if (!stack.isSimilar(source)) continue
                val space = (stack.maxStackSize - stack.amount).coerceAtLeast(0)
                val moved = minOf(space, remaining)
                stack.amount += moved
                remaining -= moved
                if (remaining == 0) break
            }

            while (remaining > 0) {
                // A slot is free when it is null, air or has a zero amount. Each new stack is
                // capped at the source's max size, so 70 items of a 64-max type use two slots.
                val slot = simulated.indexOfFirst { it == null || it.type == Material.AIR || it.amount <= 0 }
                if (slot < 0) return false
                val moved = minOf(source.maxStackSize, remaining)
                simulated[slot] = source.clone().apply { amount = moved }
                remaining -= moved
            }
        }

        return true
    }

    fun pageCount(totalItems: Int, capacity: Int): Int {
        if (capacity <= 0) return 1
        val safeTotal = totalItems.coerceAtLeast(0)
        // Rounds up: 10 items with capacity 9 gives (10+8)/9 = 2 pages, and 0 items still gives
        // one page.
        return maxOf(1, (safeTotal + capacity - 1) / capacity)
    }
}
