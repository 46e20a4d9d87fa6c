/*
 * Moves legacy data into the plugin's storage in three stages: a configuration pass before the
 * config manager loads, a backup of an old SQLite database before storage starts, and data
 * migration through a fixed list of migrators. Every data entry point funnels into runMigration,
 * which opens one storage connection, ensures the migrations table and, for automatic runs, stops
 * early when the marker row exists. Each migrator is probed and run against a shared
 * MigrationContext that gathers counts and errors into one MigrationReport. The automatic marker
 * is written only after legacy data was found with no errors, so a failed run is retried on the
 * next start.
 */
package org.bralevan.axoutils.core.migration

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.util.logging.Logger

import org.bralevan.axoutils.core.database.StorageService
import org.bukkit.plugin.Plugin

object LegacyAxoCoreMigrator {
    /**
     * Row id in axoutils_migrations; once present, automatic runs return an empty report without
     * probing any migrator.
     */
    private const val AUTO_MARKER = "legacy-axocore-auto-v1"

    // El driver SQLite va dentro del plugin: se registra antes de usar DriverManager con archivos legacy.
    init { runCatching { Class.forName("org.sqlite.JDBC") } }

    /**
     * Run in this order by runMigration; a migrator whose hasLegacyData returns false is skipped
     * for that run.
     */
    private val dataMigrators: List<LegacyDataMigrator> = listOf(
        LegacyDatabaseMigrator(),
        LegacyWarpMigrator(),
        LegacyKitMigrator(),
        LegacySpawnMigrator(),
        LegacyAfkZoneMigrator()
    )

    fun prepareConfiguration(plugin: Plugin): MigrationReport {
        val report = LegacyConfigurationMigrator().prepareBeforeConfigManager(plugin)
        // Logs only when something changed, was skipped or failed, so a start with nothing to
        // migrate stays quiet.
        if (report.hasChanges() || report.skipped > 0 || report.errors.isNotEmpty()) {
            plugin.logger.info("[Migración Automática] Configuración detectada: ${report.summary()}")
        }
        return report
    }

    fun backupBeforeStorageInitialization(plugin: Plugin) {
        val candidates = listOf(
            File(plugin.dataFolder, "data/database.db"),
            File(plugin.dataFolder, "database.db")
        )
        // The first non-empty file wins, so data/database.db is preferred over database.db; with
        // neither, no backup is attempted.
        val existingDatabase = candidates.firstOrNull { it.isFile && it.length() > 0 } ?: return
        try {
            DriverManager.getConnection("jdbc:sqlite:${existingDatabase.absolutePath}").use { connection ->
                val knownTables = listOf(
                    "player_records", "player_homes", "player_kits", "player_cooldowns",
                    "player_punishments", "jails", "jailed_players", "player_blocks", "player_inventories"
                )
                // Backs up only if at least one known legacy table exists, so a fresh or unrelated
                // SQLite file is not copied.
                if (knownTables.any { connection.tableExists(it) }) {
                    BackupManager(plugin, plugin.logger).backup(existingDatabase)
                }
            }
        } catch (e: Exception) {
            // Failures are only logged; startup continues without a backup.
            plugin.logger.warning("[Migración] No se pudo comprobar la DB legacy antes del arranque: ${e.message}")
        }
    }

    fun checkAndMigrateAuto(
        plugin: Plugin,
        storage: StorageService
    ): MigrationReport? {
        // Reads from the plugin's own data folder and honours the marker, so repeated starts do
        // not migrate twice.
        return runMigration(plugin, plugin.dataFolder, storage, automatic = true)
    }

    fun migrateLocal(
        storage: StorageService,
        plugin: Plugin
    ): MigrationReport {
        return runMigration(plugin, plugin.dataFolder, storage, automatic = false)
    }

    fun migrateFromExternal(
        sourceFileOrFolder: File,
        targetStorage: StorageService,
        logger: Logger
    ): MigrationReport {
        // Resolved to an absolute path so relative paths do not depend on the working directory
        // later.
        val source = sourceFileOrFolder.absoluteFile
        // Backups and configuration output are tied to the plugin that owns the target storage.
        val targetPlugin = targetStoragePlugin(targetStorage)
        return runMigration(targetPlugin, source, targetStorage, automatic = false, loggerOverride = logger)
    }

    private fun targetStoragePlugin(storage: StorageService): Plugin {
        return storage.pluginForMigration
    }

    private fun runMigration(
        plugin: Plugin,
        sourceRoot: File,
        storage: StorageService,
        automatic: Boolean,
        loggerOverride: Logger? = null
    ): MigrationReport {
        val logger = loggerOverride ?: plugin.logger
        val report = MigrationReport()
        try {
            storage.getConnection().use { connection ->
                ensureMigrationTable(connection)
                // Returning inside use still closes the connection; no summary is logged for a
                // skipped run.
                if (automatic && hasMarker(connection, AUTO_MARKER)) {
                    return report
                }

                val backupManager = BackupManager(plugin, logger)
                val context = MigrationContext(plugin, sourceRoot, storage, connection, logger, report, backupManager)
                var anyLegacyData = false

                // Only manual runs convert configuration here, reading from sourceRoot; automatic
                // runs leave that to prepareConfiguration at startup.
                if (!automatic) {
                    val configReport = LegacyConfigurationMigrator().prepareBeforeConfigManager(plugin, sourceRoot)
                    mergeReports(report, configReport)
                }

                for (migrator in dataMigrators) {
                    try {
                        if (migrator.hasLegacyData(context)) {
                            anyLegacyData = true
                            logger.info("[Migración] Detectado migrador ${migrator.id}")
                            migrator.migrate(context)
                        }
                    } catch (e: Exception) {
                        // One failing migrator does not stop the rest; the error goes through the
                        // context instead of ending the run.
                        context.error("El migrador ${migrator.id} falló y se continuará con el resto: ${e.message}", e)
                    }
                }

                // Example: warps are found and migrated, but a kit error lands in report.errors,
                // so no marker is written and every migrator runs again on the next automatic
                // start.
                if (automatic && anyLegacyData && report.errors.isEmpty()) {
                    markMigration(connection, AUTO_MARKER)
                }
                logSummary(logger, report, automatic)
            }
        } catch (e: Exception) {
            // Reached when the connection or the migrations table cannot be set up; the report
            // returned may hold partial counts.
            report.errors += "No se pudo iniciar la migración: ${e.message}"
            logger.warning("[Migración] ${report.errors.last()}")
        }
        return report
    }

    /**
     * Counts and lists are added together and spawn is OR-ed, so the merged report shows both
     * passes.
     */
    private fun mergeReports(target: MigrationReport, source: MigrationReport) {
        target.players += source.players
        target.homes += source.homes
        target.warps += source.warps
        target.kits += source.kits
        target.kitsClaimed += source.kitsClaimed
        target.cooldowns += source.cooldowns
        target.punishments += source.punishments
        target.jails += source.jails
        target.jailedPlayers += source.jailedPlayers
        target.blocks += source.blocks
        target.afkZones += source.afkZones
        target.spawn = target.spawn || source.spawn
        target.configurations += source.configurations
        target.languages += source.languages
        target.economyEntries += source.economyEntries
        target.skipped += source.skipped
        target.skippedDetails += source.skippedDetails
        target.errors += source.errors
    }

    private fun logSummary(logger: Logger, report: MigrationReport, automatic: Boolean) {
        logger.info("[Migración ${if (automatic) "Automática" else "Manual"}] Resumen: ${report.summary()}")
        logger.info(
            "[Migración] Configuraciones convertidas: ${report.configurations}; idiomas: ${report.languages}; " +
                "economía: ${report.economyEntries}; zonas AFK: ${report.afkZones}"
        )
        if (report.skippedDetails.isNotEmpty()) {
            logger.info("[Migración] Elementos omitidos: ${report.skippedDetails.joinToString(" | ")}")
        }
        if (report.errors.isNotEmpty()) {
            logger.warning("[Migración] Errores encontrados: ${report.errors.size}")
        }
    }

    /**
     * Idempotent, so it can run at the start of every migration before the marker lookup.
     */
    private fun ensureMigrationTable(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS axoutils_migrations (migration_id VARCHAR(128) PRIMARY KEY, migrated_at BIGINT NOT NULL)")
        }
    }

    private fun hasMarker(connection: Connection, id: String): Boolean {
        // Any query failure counts as no marker, so the automatic migration would run again.
        return try {
            connection.prepareStatement("SELECT 1 FROM axoutils_migrations WHERE migration_id = ? LIMIT 1").use { statement ->
                statement.setString(1, id)
                statement.executeQuery().use { it.next() }
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun markMigration(connection: Connection, id: String) {
        // Insert failures, including a duplicate primary key, are swallowed; the run still returns
        // its report.
        try {
            connection.prepareStatement("INSERT INTO axoutils_migrations (migration_id, migrated_at) VALUES (?, ?)").use { statement ->
                statement.setString(1, id)
                statement.setLong(2, System.currentTimeMillis())
                statement.executeUpdate()
            }
        } catch (_: Exception) {
        }
    }
}
