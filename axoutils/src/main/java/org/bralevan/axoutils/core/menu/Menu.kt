package org.bralevan.axoutils.core.menu

import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.event.inventory.ClickType
import org.bukkit.inventory.ItemStack

/**
 * Simple menu abstraction based on top of Bukkit inventories.
 * Responsibility: store items and open them inventory to players.
 */
class Menu(
    val title: Component,
    val size: Int
) {
    private val slots: MutableMap<Int, MenuItem> = mutableMapOf()

    var cancelClicks: Boolean = true

    fun setItem(slot: Int, item: MenuItem) {
        // Out-of-range slots are dropped silently, so a 27-slot menu ignores slot 27 and negative
        // slots.
        if (slot !in 0 until size) return
        slots[slot] = item
    }

    fun setItem(slot: Int, itemStack: ItemStack, onClick: ((Player, ClickType) -> Unit)? = null) {
        setItem(slot, MenuItem(itemStack, onClick))
    }

    fun getItem(slot: Int): MenuItem? = slots[slot]

    /**
     * Rellena con [item] (sin acción) los huecos que aún no tienen ítem.
     */
    fun fillEmpty(item: ItemStack) {
        for (slot in 0 until size) if (slot !in slots) setItem(slot, item)
    }

    fun open(player: Player) {
        // The holder is built first because createInventory needs it. It is bound right after so
        // getInventory never sees null.
        val holder = MenuHolder(this)
        val inv = Bukkit.createInventory(holder, size, title)
        holder.bindInventory(inv)
        // Each open builds a new inventory, so viewers never share item state.
        slots.forEach { (slot, item) ->
            inv.setItem(slot, item.item)
        }
        player.openInventory(inv)
    }
}
