/*
 * Migration helpers: JDBC extensions that read columns which may be absent, bind nullable numbers
 * and build an insert-or-skip statement in MySQL or the other dialect's syntax, plus YAML helpers
 * that load, merge, rewrite and save configurations. The functions share no state. A caller chains
 * them itself, for example loading a file, merging bundled defaults with copyMissing, running
 * replaceStrings and then writing the result with saveYamlAtomic.
 */
package org.bralevan.axoutils.core.migration

import java.io.File
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin

/**
 * Any SQLException is reported as a missing table. The name is matched through driver metadata, so
 * whether case matters depends on the database.
 */
internal fun Connection.tableExists(table: String): Boolean = try {
    metaData.getTables(null, null, table, null).use { it.next() }
} catch (_: SQLException) {
    false
}

internal fun ResultSet.hasColumn(name: String): Boolean {
    val metadata = metaData
    for (index in 1..metadata.columnCount) {
        // Both the label (alias) and the underlying column name are checked, ignoring case. A
        // column selected as "x AS uuid" therefore matches "uuid" or "x".
        if (metadata.getColumnLabel(index).equals(name, ignoreCase = true) ||
            metadata.getColumnName(index).equals(name, ignoreCase = true)
        ) {
            return true
        }
    }
    return false
}

/**
 * Each of these getters rescans the column metadata through hasColumn. A missing column gives null
 * or the default instead of an SQLException.
 */
internal fun ResultSet.stringOrNull(name: String): String? = if (hasColumn(name)) getString(name) else null

internal fun ResultSet.longOrDefault(name: String, default: Long = 0L): Long = if (hasColumn(name)) getLong(name) else default

internal fun ResultSet.doubleOrDefault(name: String, default: Double = 0.0): Double = if (hasColumn(name)) getDouble(name) else default

internal fun ResultSet.floatOrDefault(name: String, default: Float = 0f): Float = if (hasColumn(name)) getFloat(name) else default

internal fun ResultSet.booleanOrDefault(name: String, default: Boolean = false): Boolean {
    if (!hasColumn(name)) return default
    // SQL NULL comes back from getObject as null and yields the default. Any nonzero number is
    // true. Among strings, only "true" (any case) and "1" count as true, so "yes" is false.
    return when (val value = getObject(name)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.equals("true", ignoreCase = true) || value == "1"
        else -> default
    }
}

// Values below 10^10 are treated as seconds and converted to milliseconds.
internal fun Long.timestampMillis(now: Long = System.currentTimeMillis()): Long = when {
    this <= 0L -> now
    // For example, 1_700_000_000 becomes 1_700_000_000_000, while 1_700_000_000_000 passes through
    // unchanged.
    this < 10_000_000_000L -> this * 1000L
    else -> this
}

internal fun PreparedStatement.setNullableDouble(index: Int, value: Double?) {
    if (value == null) setNull(index, Types.DOUBLE) else setDouble(index, value)
}

internal fun PreparedStatement.setNullableFloat(index: Int, value: Float?) {
    if (value == null) setNull(index, Types.FLOAT) else setFloat(index, value)
}

/**
 * Table, column list and placeholders such as "?, ?, ?" are inserted verbatim, so the caller must
 * supply them already formed.
 */
internal fun insertIgnore(isMySql: Boolean, table: String, columns: String, placeholders: String): String =
    if (isMySql) "INSERT IGNORE INTO $table ($columns) VALUES ($placeholders)"
    else "INSERT OR IGNORE INTO $table ($columns) VALUES ($placeholders)"

internal fun loadYaml(file: File): YamlConfiguration = YamlConfiguration.loadConfiguration(file)

/**
 * Returns null when the plugin jar has no resource at that path.
 */
internal fun loadBundledYaml(plugin: Plugin, path: String): YamlConfiguration? =
    plugin.getResource(path)?.use { stream ->
        YamlConfiguration.loadConfiguration(InputStreamReader(stream, StandardCharsets.UTF_8))
    }

internal fun deepCopyInto(target: YamlConfiguration, source: YamlConfiguration) {
    copySection(target, source, replaceExisting = true)
}

internal fun copyMissing(target: YamlConfiguration, source: YamlConfiguration) {
    copySection(target, source, replaceExisting = false)
}

private fun copySection(
    target: ConfigurationSection,
    source: ConfigurationSection,
    replaceExisting: Boolean,
) {
    // Nested sections are merged key by key, not replaced. Target keys absent from the source
    // survive even when replaceExisting is true.
    for (key in source.getKeys(false)) {
        val sourceValue = source.get(key)
        val targetValue = target.get(key)
        val sourceSection = source.getConfigurationSection(key)
        if (sourceSection != null) {
            val targetSection = target.getConfigurationSection(key) ?: run {
                target.createSection(key)
                // createSection's result is discarded and the section is fetched again by key. A
                // target leaf sitting where the source has a section is replaced by this section
                // in both modes.
                target.getConfigurationSection(key)!!
            }
            copySection(targetSection, sourceSection, replaceExisting)
            continue
        }
        // In copyMissing mode only keys with a null target value are filled.
        if (replaceExisting || targetValue == null) {
            target.set(key, sourceValue)
        }
    }
}

internal fun replaceStrings(configuration: YamlConfiguration) {
    // Deep keys list every path. Sections are skipped because their leaves are visited on their
    // own, and strings inside lists are left untouched.
    for (key in configuration.getKeys(true)) {
        if (configuration.isConfigurationSection(key)) continue
        val value = configuration.get(key)
        if (value is String) configuration.set(key, value.replace("axocore.", "axoutils."))
    }
}

internal fun saveYamlAtomic(file: File, yaml: YamlConfiguration) {
    val parent = file.parentFile ?: File(".")
    if (!parent.exists()) Files.createDirectories(parent.toPath())
    // The temp file sits in the same directory so the move can be atomic, and the nanoTime suffix
    // keeps concurrent saves apart.
    val temp = File(parent, ".${file.name}.migration-${System.nanoTime()}.tmp")
    Files.writeString(temp.toPath(), yaml.saveToString(), StandardCharsets.UTF_8)
    try {
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } catch (_: AtomicMoveNotSupportedException) {
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    } finally {
        // After a successful move the temp file no longer exists. This cleanup only matters when
        // writing or moving failed.
        if (temp.exists()) temp.delete()
    }
}

internal fun sameFileAs(file: File, other: File): Boolean = try {
    // Canonical paths resolve ".." and symlinks. If resolving fails, the plain absolute paths are
    // compared instead.
    file.canonicalFile == other.canonicalFile
} catch (_: Exception) {
    file.absoluteFile == other.absoluteFile
}
