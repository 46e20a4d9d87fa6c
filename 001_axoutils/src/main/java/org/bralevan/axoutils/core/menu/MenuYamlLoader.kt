package org.bralevan.axoutils.core.menu

import org.bralevan.axoutils.core.text.Text
import org.bralevan.axoutils.core.text.asComponent
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.enchantments.Enchantment
import org.bukkit.entity.Player
import org.bukkit.event.inventory.ClickType
import org.bukkit.inventory.ItemFlag
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.SkullMeta

/**
 * Constructor de inventarios desde YAML.
 *
 * Permite definir menús completos desde YAML con título, filas, ítems con slot/slots,
 * acciones (comandos con [player]/[console]) y placeholders.
 */
object MenuYamlLoader {

    /**
     * Construye un [Menu] completo desde una sección YAML.
     * @param section sección con la configuración del menú
     * @param placeholders placeholders a reemplazar en todo el menú
     * @return menú construido
     */
    fun buildFromSection(
        section: ConfigurationSection?,
        placeholders: Map<String, String> = emptyMap()
    ): Menu {
        // Without a section, an empty 27-slot menu titled "Menu" is returned, so callers never get
        // null.
        if (section == null) return Menu("Menu".asComponent(), 27)

        val titleStr = section.getString("title", "&8Menu") ?: "&8Menu"
        // Placeholders are plain substring replacements applied in map order before parsing, so a
        // replaced value can itself be rewritten by a later key.
        val title = Text.parse(placeholders.entries.fold(titleStr) { acc, (k, v) -> acc.replace(k, v) })
        // Rows are clamped to 1..6, giving 9..54 slots; for example, rows: 8 becomes 54 slots.
        val rows = section.getInt("rows", 3).coerceIn(1, 6)

        val menu = Menu(title, rows * 9)

        val itemsSection = section.getConfigurationSection("items") ?: return menu

        for (key in itemsSection.getKeys(false)) {
            val itemSection = itemsSection.getConfigurationSection(key) ?: continue

            val itemStack = createItemStack(itemSection, placeholders)
            val commands = itemSection.getStringList("commands")
            val closeOnClick = itemSection.getBoolean("close-on-click", false)

            // The command list and close flag are read once here, so later config edits need a
            // rebuild.
            val menuItem = MenuItem(itemStack) { player, _ ->
                if (closeOnClick) player.closeInventory()
                // %player% is replaced before the shared placeholders, and the inventory is
                // already closed when commands run.
                commands.forEach { command ->
                    val parsed = command
                        .replace("%player%", player.name)
                        .run { placeholders.entries.fold(this) { acc, (k, v) -> acc.replace(k, v) } }
                    when {
                        // The prefix includes its trailing space, so "[console]say hi" falls
                        // through to the player branch unchanged.
                        parsed.startsWith("[console] ") -> {
                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed.substring("[console] ".length))
                        }
                        parsed.startsWith("[player] ") -> {
                            player.performCommand(parsed.substring("[player] ".length))
                        }
                        else -> {
                            player.performCommand(parsed)
                        }
                    }
                }
            }

            // Asignar a slot fijo
            val slot = itemSection.getInt("slot", -1)
            // Asignar a múltiples slots
            val slots = parseSlots(itemSection.getList("slots"))
            // "slot" and "slots" both apply, and the same MenuItem instance fills every listed
            // slot; the default -1 means no fixed slot.
            if (slot >= 0) {
                menu.setItem(slot, menuItem)
            }

            for (s in slots) {
                menu.setItem(s, menuItem)
            }
        }

        return menu
    }

    /**
     * Crea un [ItemStack] desde una sección YAML, con soporte para glow y metadata.
     */
    fun createItemStack(
        section: ConfigurationSection,
        placeholders: Map<String, String> = emptyMap(),
        fields: MenuItemFieldNames = MenuItemFieldNames()
    ): ItemStack {
        val materialName = section.getString(fields.material, "STONE") ?: "STONE"
        // Unknown or misspelled material names fall back to STONE instead of failing the menu.
        val material = Material.matchMaterial(materialName) ?: Material.STONE
        val item = ItemStack(material)
        // An item with no meta is returned bare, so name, lore and the other options are dropped.
        val meta = item.itemMeta ?: return item

        // Nombre
        val name = section.getString(fields.displayName) ?: section.getString("name")
        // The configured name field wins over the plain "name" key, and an empty string counts as
        // no name.
        if (!name.isNullOrEmpty()) {
            val parsedName = placeholders.entries.fold(name) { acc, (k, v) -> acc.replace(k, v) }
            meta.displayName(Text.parse(parsedName))
        }

        // Lore
        val loreRaw = section.getStringList(fields.lore)
        if (loreRaw.isNotEmpty()) {
            val lore = loreRaw.map { line ->
                val parsed = placeholders.entries.fold(line) { acc, (k, v) -> acc.replace(k, v) }
                Text.parse(parsed)
            }
            meta.lore(lore)
        }

        // Glow
        if (section.getBoolean(fields.glow, false)) {
            // Glow is a hidden enchantment; the true flag lets the level bypass normal limits.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true)
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS)
        }

        // Hide tooltip
        if (section.getBoolean(fields.hideTooltip, false)) {
            // Every ItemFlag is added, not just the enchant flag.
            meta.addItemFlags(*ItemFlag.values())
        }

        // Skull owner
        val skullOwner = section.getString(fields.skullOwner)
        // The owner is set only when the material's meta is a SkullMeta; on other items it is
        // ignored.
        if (meta is SkullMeta && !skullOwner.isNullOrEmpty()) {
            val parsed = placeholders.entries.fold(skullOwner) { acc, (k, v) -> acc.replace(k, v) }
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(parsed))
        }

        // Custom model data
        val customModelData = section.getInt(fields.customModelData, 0)
        // Zero or negative values leave custom model data unset.
        if (customModelData > 0) {
            meta.setCustomModelData(customModelData)
        }

        // Meta edits take effect only once the meta is written back to the stack.
        item.setItemMeta(meta)
        return item
    }

    /**
     * Crea un [ItemStack] usando los nombres de campos del panel si la sección contiene "icono",
     * o los nombres por defecto en caso contrario.
     */
    fun createPanelItemStack(
        section: ConfigurationSection,
        placeholders: Map<String, String> = emptyMap()
    ): ItemStack {
        // The presence of the "icono" key alone selects the panel field names.
        val fields = if (section.contains("icono")) MenuItemFieldNames.AXOUTILS_PANEL else MenuItemFieldNames.DEFAULT
        return createItemStack(section, placeholders, fields)
    }

}
