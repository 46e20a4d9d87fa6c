package org.bralevan.axoutils.core.migration

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.logging.Level
import java.util.logging.Logger
import org.bukkit.plugin.Plugin

class BackupManager(
    private val plugin: Plugin,
    private val logger: Logger
) {
    /**
     * The millisecond and nanosecond suffix gives each instance its own backup folder.
     */
    private val backupRoot = File(
        plugin.dataFolder,
        "data/migrations/backups/legacy-axocore-${System.currentTimeMillis()}-${System.nanoTime()}"
    )
    private val copied = mutableSetOf<String>()

    fun backup(file: File): File? {
        // Missing paths and directories are not backed up.
        if (!file.isFile) return null
        val key = try { file.canonicalPath } catch (e: Exception) { file.absolutePath }
        // The sanitized full path is put into the name so that files with the same name from
        // different folders do not collide.
        val safeName = key.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val target = File(backupRoot, "${safeName}_${file.name}")
        // Each canonical path is copied at most once per instance; a repeated call returns the
        // same target the first call wrote.
        if (!copied.add(key)) return target
        return try {
            Files.createDirectories(backupRoot.toPath())
            // Without REPLACE_EXISTING, an existing target makes the copy fail and return null.
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES)
            logger.info("[Migración] Backup creado: ${target.absolutePath}")
            target
        } catch (ex: Exception) {
            logger.log(Level.WARNING, "[Migración] No se pudo crear backup de ${file.absolutePath}", ex)
            // A failed copy does not count as copied, so a later call tries again.
            copied.remove(key)
            null
        }
    }
}
