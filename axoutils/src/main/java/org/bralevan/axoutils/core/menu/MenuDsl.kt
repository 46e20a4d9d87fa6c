/*
 * Two gui functions run a configuration block on a new MenuBuilder and return its built Menu, one
 * converting a String title with asComponent; parseSlots flattens a raw YAML list into slot
 * numbers.
 */
package org.bralevan.axoutils.core.menu

import net.kyori.adventure.text.Component
import org.bralevan.axoutils.core.text.asComponent

/**
 * DSL helpers for building menus.
 */
fun gui(
    title: String,
    rows: Int = 3,
    builder: MenuBuilder.() -> Unit
): Menu {
    val b = MenuBuilder(title.asComponent(), rows)
    builder(b)
    return b.build()
}

fun gui(
    title: Component,
    rows: Int = 3,
    builder: MenuBuilder.() -> Unit
): Menu {
    val b = MenuBuilder(title, rows)
    builder(b)
    return b.build()
}

/**
 * YAML-driven helpers for custom menus.
 */

fun parseSlots(rawList: List<*>?): List<Int> {
    // Null yields an empty list, and entries that are neither numbers nor strings are skipped.
    if (rawList == null) return emptyList()
    val result = mutableListOf<Int>()
    for (entry in rawList) {
        when (entry) {
            is Number -> result.add(entry.toInt())
            is String -> {
                val str = entry.trim()
                if (str.contains("-")) {
                    // For "10-13" this adds 10 through 13, while "13-10", "a-3" or "-5" (empty
                    // start) add nothing.
                    val parts = str.split("-")
                    val start = parts[0].trim().toIntOrNull()
                    val end = parts.getOrNull(1)?.trim()?.toIntOrNull()
                    if (start != null && end != null && start <= end) {
                        for (i in start..end) result.add(i)
                    }
                } else {
                    str.toIntOrNull()?.let { result.add(it) }
                }
            }
        }
    }
    return result
}
