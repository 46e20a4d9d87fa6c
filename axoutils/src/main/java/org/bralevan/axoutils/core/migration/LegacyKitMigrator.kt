/*
 * Finds legacy kit YAML files in the source root's kits folder and rewrites each into a kit file
 * in the plugin's own kits folder. legacyFiles runs every candidate through isLegacy, and both
 * hasLegacyData and migrate call it, so they agree on what counts as legacy. For each source,
 * migrate skips on a name clash, gets items from extractItems, writes the converted YAML
 * atomically, and moves the source into the backups when it sat in the output folder. A failure in
 * one kit is reported through the context and does not stop the others.
 */
package org.bralevan.axoutils.core.migration

import java.io.File
import org.bukkit.configuration.file.YamlConfiguration

/** Migra kits YAML legacy de AxoCore. */
class LegacyKitMigrator : LegacyDataMigrator {
    override val id = "legacy-axocore-kits-v1"

    /**
     * When the kits folder is missing, listFiles returns null, which orEmpty turns into an empty
     * list; the .yml match ignores case.
     */
    private fun legacyFiles(context: MigrationContext): List<File> =
        File(context.sourceRoot, "kits").listFiles { _, name -> name.endsWith(".yml", true) }.orEmpty().filter { it.isLegacy() }

    /**
     * One marker is enough: a true or PlayerKits2 migration.source, a display section, or a
     * serialized-type: line in the raw text. A file that cannot be read or parsed counts as not
     * legacy.
     */
    private fun File.isLegacy(): Boolean {
        return try {
            val yaml = loadYaml(this)
            // Los kits con "format" ya están en el formato de KitService y no se reescriben.
            !yaml.contains("format") && (yaml.getBoolean("migration.source", false) || yaml.getString("migration.source") == "PlayerKits2" ||
                yaml.getConfigurationSection("display") != null || readText().contains("serialized-type:"))
        } catch (_: Exception) { false }
    }

    override fun hasLegacyData(context: MigrationContext) = legacyFiles(context).isNotEmpty()

    override fun migrate(context: MigrationContext) {
        val targetDir = File(context.plugin.dataFolder, "kits")
        if (!targetDir.exists()) targetDir.mkdirs()
        for (source in legacyFiles(context)) {
            // Output names are lowercased, so Warrior.yml becomes warrior.yml.
            val target = File(targetDir, source.nameWithoutExtension.lowercase() + ".yml")
            try {
                val yaml = loadYaml(source)
                // Only a different file that already has the output name causes a skip. When
                // source and target are the same file, it is rewritten in place after the backup
                // below.
                if (target.isFile && !sameFileAs(target, source)) { context.skipped("Kit ${source.nameWithoutExtension}: ya existe en kits/"); continue }
                val items = extractItems(source, yaml)
                if (items.isEmpty()) { context.error("Kit ${source.nameWithoutExtension}: no contiene items convertibles"); continue }
                if (target.isFile) context.backup.backup(target)
                val converted = YamlConfiguration()
                converted.set("name", yaml.getString("name", source.nameWithoutExtension.lowercase()))
                val permission = yaml.getString("permission")?.replace("axocore.", "axoutils.")
                // The permission is kept unless permission-required is explicitly false. In that
                // case null is set, which leaves the key out, and the kit needs no permission.
                val kept = permission?.takeIf { yaml.getBoolean("permission-required", true) }
                converted.set("permission", kept)
                converted.set("permission-required", kept != null)
                converted.set("cooldown", yaml.getLong("cooldown", 0L))
                converted.set("one-time", yaml.getBoolean("one-time", false))
                items.forEachIndexed { index, item ->
                    converted.set("items.$index.material", item.first.uppercase())
                    // Amounts are clamped to one stack: 0 becomes 1 and 100 becomes 64.
                    converted.set("items.$index.amount", item.second.coerceIn(1, 64))
                }
                saveYamlAtomic(target, converted)
                // A source left in kits/ beside its converted file would load under the same id: it moves into the backups.
                if (sameFileAs(source.parentFile, targetDir) && !sameFileAs(source, target) && context.backup.backup(source) != null) source.delete()
                context.report.kits++
                context.logger.info("[Migración] Kit convertido: ${source.name}")
            } catch (ex: Exception) { context.error("Error al convertir kit ${source.absolutePath}: ${ex.message}", ex) }
        }
    }

    /**
     * Reads items in two ways and returns the longer list. The first reads the YAML: each entry
     * under items may nest its fields in an item subsection and use id or material, with count or
     * amount defaulting to 1. The second runs a regex over the raw text between items: and
     * actions:, cutting it into blocks that each start at an indented slot: line. On a tie the
     * YAML list wins; if the YAML yields 1 item and the regex recovers 3, the 3 are returned.
     */
    private fun extractItems(file: File, yaml: YamlConfiguration): List<Pair<String, Int>> {
        val result = ArrayList<Pair<String, Int>>()
        yaml.getConfigurationSection("items")?.getKeys(false)?.forEach { key ->
            val base = "items.$key"
            val itemBase = if (yaml.isConfigurationSection("$base.item")) "$base.item" else base
            val id = (yaml.getString("$itemBase.id") ?: yaml.getString("$itemBase.material"))?.takeIf { it.isNotBlank() } ?: return@forEach
            result += id.removePrefix("minecraft:") to yaml.getInt("$itemBase.count", yaml.getInt("$itemBase.amount", 1))
        }
        // Respaldo: recupera los items leyendo el texto del archivo; se usa la lista que encuentre más items.
        val itemsText = file.readText().substringAfter("items:", "").substringBefore("actions:")
        val blockRegex = Regex("""(?ms)^\s{2,}slot:\s*(-?\d+)\s*\r?\n(?<body>.*?)(?=^\s{2,}slot:|\z)""")
        val recovered = blockRegex.findAll(itemsText).mapNotNull { match ->
            val body = match.groups["body"]?.value ?: return@mapNotNull null
            val id = Regex("""(?m)^\s+id:\s*(?:minecraft:)?([A-Za-z0-9_]+)\s*$""").find(body)?.groupValues?.get(1) ?: return@mapNotNull null
            id to (Regex("""(?m)^\s+count:\s*(\d+)""").find(body)?.groupValues?.get(1)?.toIntOrNull() ?: 1)
        }.toList()
        return if (recovered.size > result.size) recovered else result
    }
}
