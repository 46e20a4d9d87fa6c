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

        val menu = Menu(Text.parse(menuTitle(section, "&8Menu", placeholders)), menuSize(section, 3))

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
                // The inventory is already closed when commands run.
                executeActions(player, commands, placeholders)
            }

            // "slot" and "slots" both apply, and the same MenuItem instance fills every listed
            // slot.
            itemSlots(itemSection).forEach { menu.setItem(it, menuItem) }
        }

        return menu
    }

    /**
     * Título (`title`) con los placeholders sustituidos, aún sin parsear.
     */
    fun menuTitle(config: ConfigurationSection, default: String, placeholders: Map<String, String>): String =
        placeholders.entries.fold(config.getString("title", default) ?: default) { acc, (k, v) -> acc.replace(k, v) }

    /**
     * Slots del menú: `rows` limitado a 1..6, por 9; por ejemplo, rows: 8 da 54 slots.
     */
    fun menuSize(config: ConfigurationSection, defaultRows: Int): Int =
        config.getInt("rows", defaultRows).coerceIn(1, 6) * 9

    /**
     * Slots de un ítem: `slot` (si no es negativo) más la lista `slots` (números y rangos "a-b").
     */
    fun itemSlots(section: ConfigurationSection): List<Int> =
        listOfNotNull(section.getInt("slot", -1).takeIf { it >= 0 }) + parseSlots(section.getList("slots"))

    /**
     * Acciones del clic: la lista `<clic>-actions` (p. ej. `right-actions`, `shift_left-actions`) o, si no hay, `actions`.
     */
    fun actionsForClick(section: ConfigurationSection, click: ClickType): List<String> =
        section.getStringList("${click.name.lowercase()}-actions").ifEmpty { section.getStringList("actions") }

    /**
     * Ejecuta acciones `[console] `, `[player] `, `[close]`, `[sound] clave [volumen] [tono]` o un comando
     * del jugador. Otras etiquetas `[...]` se ignoran (las trata quien llama).
     */
    fun executeActions(player: Player, actions: List<String>, placeholders: Map<String, String> = emptyMap()) {
        actions.forEach { raw ->
            // %player% is replaced before the shared placeholders.
            val action = placeholders.entries.fold(raw.replace("%player%", player.name)) { acc, (k, v) -> acc.replace(k, v) }.trim()
            when {
                action.startsWith("[console] ") -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), action.substring("[console] ".length))
                action.startsWith("[player] ") -> player.performCommand(action.substring("[player] ".length))
                action.equals("[close]", true) -> player.closeInventory()
                action.startsWith("[sound]", true) -> {
                    val parts = action.substringAfter(']').trim().split(Regex("\\s+"))
                    player.playSound(player.location, parts[0], parts.getOrNull(1)?.toFloatOrNull() ?: 1f, parts.getOrNull(2)?.toFloatOrNull() ?: 1f)
                }
                action.startsWith("[") || action.isEmpty() -> Unit
                else -> player.performCommand(action)
            }
        }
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
