/*
 * Loads positive prices from the economy prices config into a concurrent map under normalized
 * names, then values item stacks as unit price times amount, with unknown items worth 0.0. Lookups
 * find nothing until initialize has run.
 */
package org.bralevan.axoutils.modules.economy.sell

import java.util.concurrent.ConcurrentHashMap

import org.bralevan.axoutils.core.config.ConfigManager
import org.bukkit.Material
import org.bukkit.inventory.ItemStack

class ItemWorthService(private val configManager: ConfigManager) {
    private val prices = ConcurrentHashMap<String, Double>()

    /**
     * Clearing first lets a reload replace earlier prices. Zero or negative entries are skipped,
     * so they read back as 0.0.
     */
    fun initialize() {
        prices.clear()
        val cfg = configManager.get("economy/prices.yml")

        for (key in cfg.getKeys(false)) {
            val price = cfg.getDouble(key, 0.0)
            if (price > 0) {
                val normalized = normalizeKey(key)
                prices[normalized] = price
            }
        }
    }

    fun getUnitPrice(material: Material): Double =
        prices[material.name] ?: prices[normalizeKey(material.name)] ?: 0.0

    fun getUnitPrice(key: String): Double =
        prices[normalizeKey(key)] ?: 0.0

    fun getWorth(item: ItemStack?): Double {
        if (item == null || item.type.isAir) return 0.0
        val unit = getUnitPrice(item.type)
        // For example, a unit price of 2.5 with an amount of 16 gives 40.0.
        return unit * item.amount
    }

    fun getWorth(items: Collection<ItemStack?>): Double =
        items.filterNotNull().sumOf { getWorth(it) }

    /**
     * For example, "minecraft:stone " becomes "STONE".
     */
    private fun normalizeKey(key: String): String =
        key.uppercase().replace("MINECRAFT:", "").trim()
}
