/*
 * Copies one legacy global spawn from YAML into the axoutils_spawn table under the id default. It
 * reads the first non-empty file of data/spawn.yml and spawn.yml, and the location may be stored
 * under spawn or spawns.default. If a default row already exists, the YAML is skipped and the row
 * is left as it is.
 */
package org.bralevan.axoutils.core.migration

import java.io.File
import org.bukkit.configuration.file.YamlConfiguration

/** Migra el spawn global de AxoCore, tanto en formato `spawn` como `spawns.default`. */
class LegacySpawnMigrator : LegacyDataMigrator {
    override val id = "legacy-axocore-spawn-v1"

    private fun source(context: MigrationContext): File? = listOf(File(context.sourceRoot, "data/spawn.yml"), File(context.sourceRoot, "spawn.yml")).firstOrNull { it.isFile && it.length() > 0L }

    override fun hasLegacyData(context: MigrationContext) = source(context) != null

    override fun migrate(context: MigrationContext) {
        val file = source(context) ?: return
        try {
            val yaml = YamlConfiguration.loadConfiguration(file)
            // When both layouts are present, spawn is checked first and used.
            val path = when {
                yaml.contains("spawn.world") -> "spawn"
                yaml.contains("spawns.default.world") -> "spawns.default"
                else -> null
            }
            if (path == null) { context.error("${file.name}: no contiene spawn.world válido"); return }
            val world = yaml.getString("$path.world") ?: run { context.error("${file.name}: spawn sin mundo"); return }
            val alreadyExists = context.targetConnection.prepareStatement("SELECT 1 FROM axoutils_spawn WHERE id = 'default' LIMIT 1").use { ps -> ps.executeQuery().use { it.next() } }
            if (alreadyExists) { context.skipped("Spawn: ya existe un spawn válido en la versión actual"); return }
            context.targetConnection.prepareStatement("INSERT INTO axoutils_spawn (id, world, x, y, z, yaw, pitch) VALUES ('default', ?, ?, ?, ?, ?, ?)").use { ps ->
                ps.setString(1, world)
                // Missing coordinates are read as 0.0, and yaw and pitch are narrowed to float for
                // the columns.
                ps.setDouble(2, yaml.getDouble("$path.x"))
                ps.setDouble(3, yaml.getDouble("$path.y"))
                ps.setDouble(4, yaml.getDouble("$path.z"))
                ps.setFloat(5, yaml.getDouble("$path.yaw").toFloat())
                ps.setFloat(6, yaml.getDouble("$path.pitch").toFloat())
                ps.executeUpdate()
            }
            // Set only after the insert has run without an exception.
            context.report.spawn = true
        } catch (ex: Exception) { context.error("Error al migrar spawn ${file.absolutePath}: ${ex.message}", ex) }
    }
}
