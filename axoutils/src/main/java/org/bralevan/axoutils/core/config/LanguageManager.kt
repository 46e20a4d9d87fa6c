/*
 * Loads the language YAML named by the main config's "lang" key (default es_ES) and keeps it for
 * message lookups. It also builds a map of item names from that file's "items" section and from
 * the other YAML files under the data folder's lang directory. Messages are MiniMessage strings
 * that get the prefix prepended unless they opt out. Item names without a translation fall back to
 * a title-cased material name. Each constructed instance becomes the companion instance that the
 * top-level localized helpers read, and initialize must run before lookups return translated text.
 */
package org.bralevan.axoutils.core.config

import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import org.bralevan.axoutils.core.text.Text
import org.bukkit.Material
import org.bukkit.command.CommandSender
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.Plugin

/**
 * Gestor de traducciones que carga mensajes desde los YAML bajo la carpeta `lang`.
 */
class LanguageManager(
    private val plugin: Plugin,
    private val configManager: ConfigManager
) {
    /**
     * Stays null until initialize runs; while it is null, raw returns the key unchanged.
     */
    private var langConfig: FileConfiguration? = null
    /**
     * Keys are stored already passed through normalizeKey, so every lookup and registration
     * normalizes its key the same way.
     */
    private val itemTranslations: MutableMap<String, String> = ConcurrentHashMap()

    /**
     * This default is kept when the language file's prefix is missing or blank.
     */
    var prefix: String =
        "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>AxoUtils</bold></gradient> <dark_gray>»</dark_gray> "
        private set

    /**
     * Each new instance replaces the previous one.
     */
    init {
        instance = this
    }

    fun initialize() {
        // Clearing first means a reload also drops entries added through registerItemTranslation.
        itemTranslations.clear()

        val currentLang = configManager.getMain().getString("lang", "es_ES") ?: "es_ES"
        val langPath = "lang/$currentLang.yml"

        // The active file is read with overwrite=true, and the other files only fill gaps through
        // putIfAbsent, so the active language always wins.
        langConfig = configManager.load(langPath).also { cfg ->
            prefix = cfg.getString("prefix").orEmpty().takeIf { it.isNotBlank() } ?: prefix
            loadItemsFromSection(cfg.getConfigurationSection("items"), overwrite = true)
        }

        loadDynamicItemTranslations(currentLang)
    }

    /**
     * Blank values are skipped, so they never hide another file's entry or the formatted material
     * name.
     */
    private fun loadItemsFromSection(section: ConfigurationSection?, overwrite: Boolean) {
        if (section == null) return
        for (key in section.getKeys(false)) {
            val translation = section.getString(key)
            if (translation.isNullOrBlank()) continue
            val normalized = normalizeKey(key)
            if (overwrite) {
                itemTranslations[normalized] = translation
            } else {
                itemTranslations.putIfAbsent(normalized, translation)
            }
        }
    }

    private fun loadDynamicItemTranslations(currentLang: String) {
        val directory = File(plugin.dataFolder, "lang")
        if (!directory.exists() || !directory.isDirectory) return

        // walkTopDown also visits subfolders. The skip matches only "<lang>.yml" ignoring case, so
        // a ".yaml" file with the same base name is still read.
        directory.walkTopDown()
            .filter { it.isFile && (it.extension.equals("yml", true) || it.extension.equals("yaml", true)) }
            .forEach { file ->
                if (file.name.equals("$currentLang.yml", true)) {
                    return@forEach
                }
                try {
                    val config = YamlConfiguration.loadConfiguration(file)
                    // A file with an "items" section uses only that section. Otherwise its
                    // top-level keys count only when the file name contains "item".
                    when {
                        config.isConfigurationSection("items") -> {
                            loadItemsFromSection(config.getConfigurationSection("items"), overwrite = false)
                        }

                        file.name.contains("item", ignoreCase = true) -> {
                            for (key in config.getKeys(false)) {
                                val translation = config.getString(key)
                                if (translation.isNullOrBlank()) continue
                                itemTranslations.putIfAbsent(normalizeKey(key), translation)
                            }
                        }
                    }
                } catch (ex: Exception) {
                    plugin.logger.warning("No se pudo cargar traducciones de items desde ${file.name}: ${ex.message}")
                }
            }
    }

    /**
     * Uppercasing happens before the replace, so "minecraft:diamond_sword" becomes
     * "DIAMOND_SWORD".
     */
    private fun normalizeKey(key: String): String =
        key.uppercase(Locale.ROOT)
            .replace("MINECRAFT:", "")
            .trim()

    /**
     * A missing key returns the key itself, which also surfaces in the composed message.
     */
    fun raw(key: String): String {
        val value = langConfig?.getString(key)
        return value ?: key
    }

    fun component(key: String, vararg resolvers: TagResolver): Component {
        val replaced = raw(key).replace("%prefix%", "<prefix>")
        // The prefix is added unless the key is under "items.", the text already has <prefix>, is
        // blank, or starts with a space, a newline or "<click". For example, "Hola" becomes
        // "<prefix>Hola", while " Hola" is left as it is.
        val finalText =
            if (!key.startsWith("items.") &&
                !replaced.contains("<prefix>") &&
                !replaced.startsWith(" ") &&
                !replaced.startsWith("\n") &&
                !replaced.startsWith("<click") &&
                replaced.isNotBlank()
            ) {
                "<prefix>$replaced"
            } else {
                replaced
            }
        val prefixResolver = Placeholder.parsed("prefix", prefix)
        // The prefix resolver comes first, followed by the caller's resolvers.
        val tagResolver = if (resolvers.isNotEmpty()) {
            TagResolver.resolver(prefixResolver, TagResolver.resolver(*resolvers))
        } else {
            prefixResolver
        }
        return Text.parse(finalText, tagResolver)
    }

    fun componentList(key: String, vararg resolvers: TagResolver): List<Component> {
        // A non-empty YAML list is used line by line. Otherwise the single string, or the key
        // itself when it is missing, is wrapped as a one-element list, and each line gets the same
        // prefix rule as component.
        val raws = langConfig?.getStringList(key)?.takeIf { it.isNotEmpty() } ?: listOf(raw(key))
        val prefixResolver = Placeholder.parsed("prefix", prefix)
        val tagResolver = if (resolvers.isNotEmpty()) {
            TagResolver.resolver(prefixResolver, TagResolver.resolver(*resolvers))
        } else {
            prefixResolver
        }
        return raws.map { raw ->
            val replaced = raw.replace("%prefix%", "<prefix>")
            val finalText =
                if (!key.startsWith("items.") &&
                    !replaced.contains("<prefix>") &&
                    !replaced.startsWith(" ") &&
                    !replaced.startsWith("\n") &&
                    !replaced.startsWith("<click") &&
                    replaced.isNotBlank()
                ) {
                    "<prefix>$replaced"
                } else {
                    replaced
                }
            Text.parse(finalText, tagResolver)
        }
    }

    fun send(audience: Audience?, key: String, vararg resolvers: TagResolver) {
        if (audience == null) return
        audience.sendMessage(component(key, *resolvers))
    }

    fun getItemName(material: Material): String = getItemName(material.name)

    fun getItemName(key: String): String {
        val normalized = normalizeKey(key)
        // With no translation, "OAK_LOG" gives "Oak Log".
        return itemTranslations[normalized] ?: formatMaterialName(normalized)
    }

    fun getItemName(item: ItemStack?): String {
        // Null or air items give the literal "Aire" instead of a material lookup.
        if (item == null || item.type.isAir) return "Aire"
        // A custom display name wins over the translation and is flattened to plain text.
        return item.itemMeta?.takeIf { meta -> meta.hasDisplayName() }
            ?.displayName()
            ?.let(Text::toPlain)
            ?: getItemName(item.type)
    }

    fun getItemComponent(material: Material): Component =
        Text.parse(getItemName(material))

    fun getItemComponent(item: ItemStack?): Component {
        // Here the display name component is returned unchanged, so its styling is kept.
        if (item == null || item.type.isAir) return Text.parse("Aire")
        return item.itemMeta?.takeIf { meta -> meta.hasDisplayName() }
            ?.displayName()
            ?: getItemComponent(item.type)
    }

    fun registerItemTranslation(materialKey: String, translation: String) {
        itemTranslations[normalizeKey(materialKey)] = translation
    }

    /**
     * Returns a copy, so callers cannot change the live map.
     */
    fun getAllItemTranslations(): Map<String, String> = HashMap(itemTranslations)

    /**
     * Lowercases the name, splits it on underscores and capitalizes the first letter of each word.
     */
    private fun formatMaterialName(rawName: String): String =
        rawName.lowercase(Locale.ROOT)
            .split('_')
            .joinToString(" ") { word ->
                word.replaceFirstChar { char ->
                    if (char.isLowerCase()) char.titlecase(Locale.ROOT) else char.toString()
                }
            }

    companion object {
        var instance: LanguageManager? = null
            private set
    }
}

/**
 * Texto MiniMessage de la clave, con cada `<nombre>` sustituido por su valor. No añade el prefijo.
 */
fun localized(viewer: CommandSender?, key: String, vararg placeholders: Pair<String, Any?>): String =
    placeholders.fold(LanguageManager.instance?.raw(key) ?: key) { text, (name, value) ->
        text.replace("<$name>", value?.toString().orEmpty())
    }

/**
 * Can be called on a null Player. It returns the raw MiniMessage string, for example "Total <n>"
 * with "n" to 3 gives "Total 3", and a null value becomes empty.
 */
fun Player?.localized(key: String, vararg placeholders: Pair<String, Any?>): String =
    localized(this, key, *placeholders)
