/*
 * Reads each .yml file in the source root's afkzones folder as one AFK zone and inserts it as a
 * row of axoutils_afkzones in the target database. hasLegacyData and migrate use the same file
 * listing, so detection and migration see the same files. Each file is handled in its own try, so
 * a broken file is logged as an error and the loop moves on to the next one.
 */
package org.bralevan.axoutils.core.migration

import java.io.File

/**
 * Migra zonas AFK legacy almacenadas como un archivo YAML por zona.
 */
internal class LegacyAfkZoneMigrator : LegacyDataMigrator {

    override val id = "legacy-axocore-afkzones-v1"

    private fun files(context: MigrationContext): List<File> {
        val directory = File(context.sourceRoot, "afkzones")
        // listFiles returns null when the folder is missing or unreadable, and orEmpty turns that
        // into an empty list, so hasLegacyData is then false.
        return directory.listFiles { _, name -> name.endsWith(".yml", ignoreCase = true) }
            ?.filter { it.isFile }
            .orEmpty()
    }

    override fun hasLegacyData(context: MigrationContext) = files(context).isNotEmpty()

    override fun migrate(context: MigrationContext) {
        files(context).forEach { file ->
            try {
                val yaml = loadYaml(file)
                val pos1 = yaml.getConfigurationSection("pos1")
                    ?: yaml.getConfigurationSection("zone.location1")
                val pos2 = yaml.getConfigurationSection("pos2")
                    ?: yaml.getConfigurationSection("zone.location2")
                // The world comes from pos1, or from pos2 if pos1 has none; the two worlds are
                // never compared.
                val world = pos1?.getString("world") ?: pos2?.getString("world")
                if (pos1 == null || pos2 == null || world.isNullOrBlank()) {
                    context.error("Zona AFK ${file.name}: faltan pos1/pos2/world")
                    return@forEach
                }

                val name = file.nameWithoutExtension
                // Taking the min and max per axis makes the corner order irrelevant: pos1 x=10
                // with pos2 x=-5 gives minX=-5 and maxX=10.
                val minX = minOf(pos1.getDouble("x"), pos2.getDouble("x"))
                val maxX = maxOf(pos1.getDouble("x"), pos2.getDouble("x"))
                val minY = minOf(pos1.getDouble("y"), pos2.getDouble("y"))
                val maxY = maxOf(pos1.getDouble("y"), pos2.getDouble("y"))
                val minZ = minOf(pos1.getDouble("z"), pos2.getDouble("z"))
                val maxZ = maxOf(pos1.getDouble("z"), pos2.getDouble("z"))
                // reward-time-seconds wins when present. Otherwise a reward-interval above 1000 is
                // read as milliseconds, so 60000 gives 60, while 30 stays 30 and a missing key
                // gives 60. Zero or negative results become 1.
                val intervalSeconds = when {
                    yaml.contains("reward-time-seconds") -> yaml.getInt("reward-time-seconds")
                    yaml.getLong("reward-interval", 0L) > 1_000L ->
                        (yaml.getLong("reward-interval") / 1_000L).toInt()
                    else -> yaml.getInt("reward-interval", 60)
                }.coerceAtLeast(1)

                val inserted = context.targetConnection.prepareStatement(
                    insertIgnore(
                        context.isMySQL,
                        "axoutils_afkzones",
                        "name, world, min_x, min_y, min_z, max_x, max_y, max_z, reward_money, reward_interval",
                        "?, ?, ?, ?, ?, ?, ?, ?, ?, ?"
                    )
                ).use { statement ->
                    statement.setString(1, name)
                    statement.setString(2, world)
                    statement.setDouble(3, minX)
                    statement.setDouble(4, minY)
                    statement.setDouble(5, minZ)
                    statement.setDouble(6, maxX)
                    statement.setDouble(7, maxY)
                    statement.setDouble(8, maxZ)
                    // reward_money is written as 0.0 for every zone.
                    statement.setDouble(9, 0.0)
                    statement.setInt(10, intervalSeconds)
                    statement.executeUpdate() > 0
                }
                // A zero update count means no row was added, so the zone is reported as skipped
                // and not counted.
                if (inserted) context.report.afkZones++
                else context.skipped("Zona AFK $name: ya existe")
            } catch (ex: Exception) {
                context.error("Error al migrar zona AFK ${file.absolutePath}: ${ex.message}", ex)
            }
        }
    }
}
