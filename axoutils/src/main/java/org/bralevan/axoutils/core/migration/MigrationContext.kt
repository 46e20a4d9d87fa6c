/*
 * Bundles what the migrators receive: the plugin, the legacy source root, the target storage and
 * its open connection, a logger, the shared report and the backup manager. Both skipped and error
 * record into the report and log the message, and error attaches the stack trace when it is given
 * a throwable.
 */
package org.bralevan.axoutils.core.migration

import java.io.File
import java.sql.Connection
import java.util.logging.Level
import java.util.logging.Logger
import org.bralevan.axoutils.core.database.StorageService
import org.bukkit.plugin.Plugin

/** Recursos compartidos por todos los conversores. */
class MigrationContext(
    val plugin: Plugin,
    val sourceRoot: File,
    val targetStorage: StorageService,
    val targetConnection: Connection,
    val logger: Logger,
    val report: MigrationReport,
    val backup: BackupManager,
) {
    val isMySQL: Boolean get() = targetStorage.isMySQL

    fun skipped(message: String) { report.skipped++; report.skippedDetails += message; logger.info("[Migración] Omitido: $message") }

    fun error(message: String, throwable: Throwable? = null) {
        report.errors += message
        if (throwable == null) logger.warning("[Migración] $message") else logger.log(Level.WARNING, "[Migración] $message", throwable)
    }
}
