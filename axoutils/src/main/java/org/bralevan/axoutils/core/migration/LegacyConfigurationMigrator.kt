package org.bralevan.axoutils.core.migration

import java.io.File
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin

/**
 * Importa estrictamente archivos YAML legacy evitando sobrescribir cambios actuales.
 */
internal class LegacyConfigurationMigrator : LegacyDataMigrator {
    override val id: String = "legacy-axocore-configuration-v1"

    override fun hasLegacyData(context: MigrationContext): Boolean = false
    override fun migrate(context: MigrationContext) = Unit
    fun prepareBeforeConfigManager(plugin: Plugin, sourceRoot: File = plugin.dataFolder): MigrationReport {
        val report = MigrationReport()
        val log = plugin.logger
        val rootConfig = File(sourceRoot, "config.yml")
        // The root file counts as legacy only when it has config-version and no database section;
        // a file that fails to parse is treated as not legacy.
        val hasLegacyRoot = rootConfig.isFile && try {
            loadYaml(rootConfig).let { it.contains("config-version") && !it.isConfigurationSection("database") }
        } catch (e: Exception) {
            false
        }
        // Without a legacy root nothing else is examined, so module, language and data files stay
        // untouched and the returned report is empty.
        if (!hasLegacyRoot) return report

        val backup = BackupManager(plugin, log)
        try {
            val old = loadYaml(rootConfig)
            val defaults = loadBundledYaml(plugin, "config.yml") ?: YamlConfiguration()
            val target = File(plugin.dataFolder, "config.yml")
            // When the source is the data folder, target is the legacy file itself, so the merge
            // starts from the bundled defaults instead of reloading the old values as if they were
            // current.
            val current = when {
                sameFileAs(sourceRoot, plugin.dataFolder) -> defaults
                target.isFile -> loadYaml(target)
                else -> defaults
            }
            if (sameFileAs(sourceRoot, plugin.dataFolder)) deepCopyInto(current, old) else copyPreferDefaults(current, old, defaults)
            // The old modules.kits is copied to modules.kit when the old file has no modules.kit.
            // modules.kits is kept as well.
            if (!old.contains("modules.kit") && old.contains("modules.kits")) current.set("modules.kit", old.getBoolean("modules.kits"))
            replaceStrings(current)
            // The backup comes before the save; if either step throws, the catch records the
            // error, and the module files are still processed.
            backup.backup(target)
            saveYamlAtomic(target, current)
            report.configurations++
            log.info("[Migración] config.yml convertido conservando las claves legacy")
        } catch (e: Exception) {
            report.errors += "No se pudo convertir config.yml: ${e.message}"
            log.warning("[Migración] No se pudo convertir config.yml: ${e.message}")
        }

        val modules = listOf(
            "afkzone.yml", "chat.yml", "cooldowns.yml", "death.yml", "economy.yml", "home.yml",
            "kits.yml", "moderation.yml", "protection.yml", "rtp.yml", "teleport.yml",
            "trash.yml", "utility.yml"
        )
        modules.forEach { name ->
            val legacy = File(sourceRoot, "modulos/$name")
            // Missing or zero-length legacy module files are skipped without being counted as
            // skipped or as errors.
            if (!legacy.isFile || legacy.length() == 0L) return@forEach
            try {
                val old = loadYaml(legacy)
                val target = File(plugin.dataFolder, "modulos/$name")
                val defaults = loadBundledYaml(plugin, "modulos/$name") ?: YamlConfiguration()
                val current = when {
                    sameFileAs(sourceRoot, plugin.dataFolder) -> defaults
                    target.isFile -> loadYaml(target)
                    else -> defaults
                }
                if (sameFileAs(sourceRoot, plugin.dataFolder)) deepCopyInto(current, old) else copyPreferDefaults(current, old, defaults)
                replaceStrings(current)
                backup.backup(target)
                saveYamlAtomic(target, current)
                report.configurations++
            } catch (error: Exception) {
                report.errors += "No se pudo convertir modulos/$name: ${error.message}"
            }
        }

        // Language files move from lang/messages/ to lang/, and the worth item list becomes
        // economy/prices.yml.
        mergeLegacyFile(plugin, sourceRoot, File(sourceRoot, "lang/messages/es_ES.yml"), File(plugin.dataFolder, "lang/es_ES.yml"), "lang/es_ES.yml", backup, report)
        mergeLegacyFile(plugin, sourceRoot, File(sourceRoot, "lang/messages/en_US.yml"), File(plugin.dataFolder, "lang/en_US.yml"), "lang/en_US.yml", backup, report)
        mergeLegacyFile(plugin, sourceRoot, File(sourceRoot, "data/worth/items.yml"), File(plugin.dataFolder, "economy/prices.yml"), "economy/prices.yml", backup, report)
        migrateLegacyItemsJson(plugin, sourceRoot, backup, report)

        // The next four checks write nothing; they only add one skipped count and a reason for
        // each legacy file or folder that has no current equivalent.
        File(sourceRoot, "data/worth/modifiers.yml").let { modifiers ->
            if (modifiers.isFile && modifiers.length() > 0L) {
                report.skipped++
                report.skippedDetails += "${modifiers.name}: modificadores de precio no tienen equivalente en ItemWorthService"
            }
        }
        File(sourceRoot, "announcements").let { legacy ->
            if (legacy.isDirectory && legacy.listFiles().orEmpty().any { it.isFile }) {
                report.skipped++
                report.skippedDetails += "announcements/: formato de secuencias legacy no compatible con modulos/broadcasts.yml"
            }
        }
        File(sourceRoot, "modulos/system.yml").let { legacy ->
            if (legacy.isFile && legacy.length() > 0L) {
                report.skipped++
                report.skippedDetails += "modulos/system.yml: el módulo system legacy no existe como módulo persistente actual"
            }
        }
        File(sourceRoot, "data/kits.yml").let { legacy ->
            if (legacy.isFile && legacy.length() > 0L) {
                report.skipped++
                report.skippedDetails += "data/kits.yml: archivo legacy sin formato utilizable; se usó kits/*.yml"
            }
        }
        val legacyDeaths = File(sourceRoot, "data/death-system.yml")
        if (legacyDeaths.isFile && legacyDeaths.length() > 0L) {
            val count = try {
                // Counts the direct children of players; an unreadable file still adds one skipped
                // entry, with a count of 0.
                loadYaml(legacyDeaths).getConfigurationSection("players")?.getKeys(false)?.size ?: 0
            } catch (e: Exception) {
                0
            }
            report.skipped++
            report.skippedDetails += "$count preferencias de muerte: no existe almacenamiento equivalente en la versión actual"
            log.info("[Migración] Omitido: $count preferencias de muerte sin destino compatible")
        }
        return report
    }

    private fun mergeLegacyFile(
        plugin: Plugin,
        sourceRoot: File,
        legacy: File,
        target: File,
        resourcePath: String,
        backup: BackupManager,
        report: MigrationReport
    ) {
        if (!legacy.isFile || legacy.length() == 0L) return
        try {
            val old = loadYaml(legacy)
            val defaults = loadBundledYaml(plugin, resourcePath) ?: YamlConfiguration()
            // Unlike the root and module files, this choice depends only on whether the target
            // exists. An existing target is merged so that user edits survive, otherwise the
            // legacy values are copied onto the bundled defaults.
            val current = if (target.isFile) loadYaml(target) else defaults
            if (target.isFile) copyPreferDefaults(current, old, defaults) else deepCopyInto(current, old)
            replaceStrings(current)
            backup.backup(target)
            saveYamlAtomic(target, current)
            // Prices add the number of leaf paths in the legacy file: items.stone and items.dirt
            // under items give 2. Every other merged file adds one language.
            if (resourcePath == "economy/prices.yml") report.economyEntries += old.getKeys(true).count { !old.isConfigurationSection(it) }
            else report.languages++
        } catch (error: Exception) {
            report.errors += "No se pudo convertir ${legacy.absolutePath}: ${error.message}"
        }
    }

    /**
     * Añade únicamente rutas que el usuario no haya personalizado todavía.
     */
    private fun copyPreferDefaults(
        target: YamlConfiguration,
        source: YamlConfiguration,
        defaults: YamlConfiguration
    ) {
        copyPreferDefaultsSection(target, source, defaults)
    }
    private fun migrateLegacyItemsJson(plugin: Plugin, sourceRoot: File, backup: BackupManager, report: MigrationReport) {
        val legacy = File(sourceRoot, "lang/items.json")
        if (!legacy.isFile || legacy.length() == 0L) return
        val target = File(plugin.dataFolder, "lang/items_legacy.yml")
        // An existing items_legacy.yml is never overwritten, so this conversion happens only once
        // and takes no backup.
        if (target.isFile) return
        try {
            val values = YamlConfiguration()
            // Matches "key": "value" pairs without parsing the JSON structure; the key may not
            // contain a quote or backslash, and the value may contain escaped characters.
            val pattern = Regex("\\\"([^\\\"\\\\]+)\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"\\\\])*)\\\"")
            var count = 0
            pattern.findAll(legacy.readText()).forEach { match ->
                val key = match.groupValues[1].replace("block.minecraft:", "", ignoreCase = true).replace("item.minecraft:", "", ignoreCase = true)
                // Only escaped quotes and escaped backslashes are unescaped; any other escape
                // sequence stays as written.
                val value = Regex("\\\\([\"\\\\])").replace(match.groupValues[2], "\$1")
                values.set(key, value)
                count++
            }
            // When nothing matches, an error is reported and no file is written.
            if (count == 0) { report.errors += "No se pudieron leer traducciones desde ${legacy.name}"; return }
            saveYamlAtomic(target, values)
            report.languages += count
        } catch (e: Exception) {
            report.errors += "No se pudo convertir ${legacy.absolutePath}: ${e.message}"
        }
    }

    /**
     * Walks source key by key. Sections are ensured in target and then merged recursively against
     * the matching defaults section, or filled with copyMissingSection when defaults has no such
     * section.
     */
    private fun copyPreferDefaultsSection(target: ConfigurationSection, source: ConfigurationSection, defaults: ConfigurationSection) {
        source.getKeys(false).forEach { key ->
            val oldSection = source.getConfigurationSection(key)
            if (oldSection != null) {
                // A non-section value stored at this key in target is replaced by an empty
                // section.
                val currentSection = target.getConfigurationSection(key) ?: run {
                    target.createSection(key)
                    target.getConfigurationSection(key)!!
                }
                val defaultSection = defaults.getConfigurationSection(key)
                if (defaultSection != null) copyPreferDefaultsSection(currentSection, oldSection, defaultSection)
                else copyMissingSection(currentSection, oldSection)
            } else {
                val currentValue = target.get(key)
                val defaultValue = defaults.get(key)
                // A leaf is overwritten only when target has no value or still holds the default.
                // Example: if the default, the current value and the legacy value are &7, &7 and
                // &a, the result is &a; a current value of &c is kept.
                if (currentValue == null || (defaults.contains(key) && currentValue == defaultValue)) target.set(key, source.get(key))
            }
        }
    }

    /**
     * Fills only the paths that are null in target and never overwrites a value, recursing into
     * nested sections and creating them where target lacks them.
     */
    private fun copyMissingSection(target: ConfigurationSection, source: ConfigurationSection) {
        source.getKeys(false).forEach { key ->
            val sourceSection = source.getConfigurationSection(key)
            if (sourceSection != null) copyMissingSection(target.getConfigurationSection(key) ?: run {
                target.createSection(key)
                target.getConfigurationSection(key)!!
            }, sourceSection)
            else if (target.get(key) == null) target.set(key, source.get(key))
        }
    }

}
