/*
 * Gathers slot items and a click setting, and build turns them into a Menu sized from rows.
 */
package org.bralevan.axoutils.core.menu

import net.kyori.adventure.text.Component
import org.bukkit.entity.Player
import org.bukkit.event.inventory.ClickType
import org.bukkit.inventory.ItemStack

/**
 * Builder DSL style for creating menus quickly.
 */
class MenuBuilder(
    var title: Component,
    var rows: Int = 3
) {
    private val items: MutableMap<Int, MenuItem> = mutableMapOf()
    var cancelClicks: Boolean = true

    fun slot(index: Int, item: ItemStack, onClick: ((Player, ClickType) -> Unit)? = null) {
        items[index] = MenuItem(item, onClick)
    }

    fun build(): Menu {
        // Rows are clamped to 1..6, so rows 0 gives 9 slots and rows 8 gives 54.
        val size = (rows.coerceIn(1, 6)) * 9
        val menu = Menu(title, size)
        menu.cancelClicks = cancelClicks
        // Menu.setItem drops indices outside the built size, so slot 30 is lost with 3 rows.
        items.forEach { (slot, item) ->
            menu.setItem(slot, item)
        }
        return menu
    }
}
