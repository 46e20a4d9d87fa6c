/*
 * Merges warps from a legacy warps.yml into the plugin's own warps.yml and lowercases each warp
 * name. sourceFile picks the first non-empty candidate under the source root. It accepts the
 * plugin's own file only while that file still looks legacy, so sourceRoot may be the data folder
 * itself. Existing warps are never overwritten, and the target is written only when at least one
 * warp was added, after a backup.
 */
package org.bralevan.axoutils.core.migration

import java.io.File
import org.bukkit.configuration.file.YamlConfiguration

/** Convierte el `warps.yml` legacy de AxoCore al esquema soportado por AxoUtils. */
class LegacyWarpMigrator : LegacyDataMigrator {
    override val id = "legacy-axocore-warps-v1"

    private fun sourceFile(context: MigrationContext): File? {
        val target = File(context.plugin.dataFolder, "warps.yml")
        return listOf(File(context.sourceRoot, "data/warps.yml"), File(context.sourceRoot, "warps.yml"))
            .firstOrNull { it.isFile && it.length() > 0L && (!sameFileAs(it, target) || it.isLegacy()) }
    }

    /**
     * A warps section without a settings section marks the legacy layout; read errors count as not
     * legacy.
     */
    private fun File.isLegacy(): Boolean = try {
        val yaml = loadYaml(this)
        yaml.isConfigurationSection("warps") && !yaml.isConfigurationSection("settings")
    } catch (_: Exception) { false }

    override fun hasLegacyData(context: MigrationContext) = sourceFile(context) != null

    override fun migrate(context: MigrationContext) {
        val source = sourceFile(context) ?: return
        val target = File(context.plugin.dataFolder, "warps.yml")
        try {
            val legacy = loadYaml(source)
            val section = legacy.getConfigurationSection("warps") ?: run {
                context.error("${source.name}: no contiene una sección warps válida"); return
            }
            // When source and target are one file, conversion starts from an empty document so
            // legacy entries are not carried over, and the original is backed up first.
            val current = if (target.isFile && !sameFileAs(target, source)) loadYaml(target) else YamlConfiguration()
            if (target.isFile && sameFileAs(target, source)) context.backup.backup(target)
            var changed = false
            for (name in section.getKeys(false)) {
                val path = "warps.$name"
                val world = legacy.getString("$path.world")
                if (legacy.getConfigurationSection(path) == null || world.isNullOrBlank()) {
                    context.skipped("Warp $name: ubicación incompleta"); continue
                }
                // Both spellings are checked, so Spawn and spawn in one legacy file give a single
                // spawn warp: the second finds the entry the first has just added.
                if (current.getConfigurationSection("warps.${name.lowercase()}") != null ||
                    current.getConfigurationSection("warps.$name") != null) {
                    context.skipped("Warp $name: ya existe en el formato actual"); continue
                }
                val normalized = name.lowercase()
                current["warps.$normalized.world"] = world
                current["warps.$normalized.x"] = legacy.getDouble("$path.x")
                current["warps.$normalized.y"] = legacy.getDouble("$path.y")
                current["warps.$normalized.z"] = legacy.getDouble("$path.z")
                current["warps.$normalized.yaw"] = legacy.getDouble("$path.yaw").toFloat()
                current["warps.$normalized.pitch"] = legacy.getDouble("$path.pitch").toFloat()
                current["warps.$normalized.icon"] = legacy.getString("$path.icon", "ENDER_PEARL")
                current["warps.$normalized.display-name"] = legacy.getString("$path.display-name")
                current["warps.$normalized.lore"] = legacy.getStringList("$path.lore")
                current["warps.$normalized.slot"] = legacy.getInt("$path.slot", -1)
                // Pages below 1 become 1, and a missing slot stays at -1.
                current["warps.$normalized.page"] = legacy.getInt("$path.page", 1).coerceAtLeast(1)
                current["warps.$normalized.permission"] = legacy.getString("$path.permission")
                context.report.warps++
                changed = true
            }
            if (changed) {
                if (target.isFile && !sameFileAs(target, source)) context.backup.backup(target)
                saveYamlAtomic(target, current)
            }
        } catch (ex: Exception) { context.error("Error al convertir ${source.absolutePath}: ${ex.message}", ex) }
    }
}
