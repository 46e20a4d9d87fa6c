/*
 * Persists warp settings and warps in a YAML file and reloads them when the file is changed on
 * disk from outside this class. load reads the file into a WarpSettings plus a map of warps,
 * filling in defaults and clamping ranges. saveAsync builds the YAML on the caller's thread, then
 * hands the write to a single daemon IO thread, which writes a temp file and moves it over the
 * target. lastFileModified and isSaving are shared by callers, the IO thread and the watcher, so
 * the watcher can skip this class's own writes; watcher checks and saves run on that one thread
 * and never overlap.
 */
package org.bralevan.axoutils.modules.warp

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Level
import java.util.logging.Logger

import org.bralevan.axoutils.core.menu.parseSlots
import org.bukkit.Material
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin

/**
 * With a null plugin, the file defaults to warps.yml in the working directory and logging goes to
 * a named java.util.logging logger.
 */
class WarpStorage(
    private val plugin: Plugin? = null,
    val warpsFile: File = File(plugin?.dataFolder ?: File("."), "warps.yml")
) {
    private val logger = plugin?.logger ?: Logger.getLogger("AxoUtils-WarpStorage")

    /**
     * Having one thread means saves run in the order they were submitted, with watcher checks
     * queued between them. The daemon flag keeps the thread from holding the JVM open if shutdown
     * is never called.
     */
    private val ioExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "AxoUtils-WarpStorage-IO").apply { isDaemon = true }
    }

    /**
     * Set by the IO thread for the length of a save; the watcher skips its check while it is true.
     */
    private val isSaving = AtomicBoolean(false)
    /**
     * Volatile because caller threads and the IO thread both write it, and the watcher reads it.
     */
    @Volatile
    private var lastFileModified = 0L

    /**
     * Invoked on the IO thread, not the caller's thread, when the watcher sees an external change.
     */
    var onExternalReload: (() -> Unit)? = null

    init {
        // Runs before any load, so building the object is enough to create the file.
        ensureFileExists()
    }

    /**
     * Only writes when the file is missing: it copies a bundled warps.yml if the plugin provides
     * one, otherwise it writes built-in defaults. The timestamp is refreshed either way.
     */
    fun ensureFileExists() {
        if (!warpsFile.exists()) {
            if (warpsFile.parentFile?.exists() == false) {
                warpsFile.parentFile?.mkdirs()
            }
            val resource = plugin?.getResource("warps.yml")
            if (resource != null) {
                resource.use { input ->
                    Files.copy(
                        input,
                        warpsFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                    )
                }
            } else {
                createDefaultFile()
            }
        }
        // Baseline the watcher compares against, so an existing file is not reported as changed on
        // the first check.
        lastFileModified = warpsFile.lastModified()
    }

    /**
     * Writes the same keys that load reads, so a fresh file loads without falling back to
     * defaults.
     */
    private fun createDefaultFile() {
        val yaml = YamlConfiguration()

        // 1. Ajustes generales
        yaml.set("settings.permission-format", "axoutils.warp.%warp%")
        yaml.set("settings.menus-enabled", true)
        yaml.set("settings.admin-menus-enabled", true)
        yaml.set("settings.default-rows", 5)
        // The hard-coded fallback in load lists the same slot numbers these ranges name.
        yaml.set("settings.warp-slots", listOf("10-16", "19-25", "28-34"))
        yaml.set("settings.file-watcher-enabled", true)
        yaml.set("settings.file-watcher-interval-seconds", 2)

        // 2. Warp Spawn por Defecto
        yaml.set("warps.spawn.world", "world")
        yaml.set("warps.spawn.x", 0.5)
        yaml.set("warps.spawn.y", 64.0)
        yaml.set("warps.spawn.z", 0.5)
        yaml.set("warps.spawn.yaw", 0.0f)
        yaml.set("warps.spawn.pitch", 0.0f)
        yaml.set("warps.spawn.icon", "BEACON")
        yaml.set("warps.spawn.display-name", "<gradient:#38BDF8:#2DD4BF><bold>Spawn Principal</bold></gradient>")
        yaml.set("warps.spawn.lore", listOf(
            "<#9CA3AF>Punto de inicio del servidor.</#9CA3AF>",
            "<#2DD4BF>Zona principal segura y protegida.</#2DD4BF>"
        ))
        yaml.set("warps.spawn.slot", 10)
        yaml.set("warps.spawn.page", 1)
        // Setting null removes the key in a YamlConfiguration, and load treats a missing
        // permission as null.
        yaml.set("warps.spawn.permission", null)

        // Guardado inmediato y síncrono del archivo por defecto
        saveAtomicDirect(yaml)
    }

    /**
     * Keys in the returned map are lowercased, so lookups ignore case. If two names differ only in
     * case, the one read later replaces the earlier one.
     */
    fun load(): Pair<WarpSettings, Map<String, Warp>> {
        // Recreates the file if it was deleted since construction.
        ensureFileExists()
        val yaml = YamlConfiguration.loadConfiguration(warpsFile)
        // Refreshed so the watcher does not report a file this method has just read.
        lastFileModified = warpsFile.lastModified()

        // Rows are clamped to 1..6 (9 becomes 6, 0 becomes 1), and the watcher interval to at
        // least 1 second (0 becomes 1).
        val settings = WarpSettings(
            permissionFormat = yaml.getString("settings.permission-format", "axoutils.warp.%warp%") ?: "axoutils.warp.%warp%",
            menusEnabled = yaml.getBoolean("settings.menus-enabled", true),
            adminMenusEnabled = yaml.getBoolean("settings.admin-menus-enabled", true),
            defaultRows = yaml.getInt("settings.default-rows", 5).coerceIn(1, 6),
            warpSlots = parseSlots(yaml.getList("settings.warp-slots")).ifEmpty {
                // Used whenever parseSlots yields nothing, for example when the key is missing.
                listOf(10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34)
            },
            fileWatcherEnabled = yaml.getBoolean("settings.file-watcher-enabled", true),
            fileWatcherIntervalSeconds = yaml.getLong("settings.file-watcher-interval-seconds", 2).coerceAtLeast(1)
        )

        val warpsMap = mutableMapOf<String, Warp>()
        val warpsSection = yaml.getConfigurationSection("warps")
        if (warpsSection != null) {
            for (name in warpsSection.getKeys(false)) {
                // Entries under warps that are plain values rather than sections are skipped.
                val sec = warpsSection.getConfigurationSection(name) ?: continue
                val worldStr = sec.getString("world", "world") ?: "world"
                val x = sec.getDouble("x", 0.0)
                val y = sec.getDouble("y", 64.0)
                val z = sec.getDouble("z", 0.0)
                val yaw = sec.getDouble("yaw", 0.0).toFloat()
                val pitch = sec.getDouble("pitch", 0.0).toFloat()
                val iconStr = sec.getString("icon", "ENDER_PEARL") ?: "ENDER_PEARL"
                // An icon name that matches no Material falls back to ENDER_PEARL.
                val icon = Material.matchMaterial(iconStr) ?: Material.ENDER_PEARL
                val displayName = sec.getString("display-name")

                val lore = sec.getStringList("lore")
                val slot = sec.getInt("slot", -1)
                val page = sec.getInt("page", 1).coerceAtLeast(1)
                // A blank permission such as "  " becomes null, just like a missing one.
                val permission = sec.getString("permission")?.takeIf { it.isNotBlank() }

                val warp = Warp(
                    name = name,
                    world = worldStr,
                    x = x,
                    y = y,
                    z = z,
                    yaw = yaw,
                    pitch = pitch,
                    icon = icon,
                    displayName = displayName,
                    lore = lore,
                    slot = slot,
                    page = page,
                    permission = permission
                )
                // Warp.name keeps its original case, and saveAsync writes that case back as the
                // key.
                warpsMap[name.lowercase()] = warp
            }
        }

        return Pair(settings, warpsMap)
    }

    /**
     * The warps are read into the YAML tree before this returns, so later changes to the
     * collection do not reach the file. Only the disk write is deferred.
     */
    fun saveAsync(settings: WarpSettings, warps: Collection<Warp>, onComplete: (() -> Unit)? = null) {
        val yaml = YamlConfiguration()

        // Write settings
        yaml.set("settings.permission-format", settings.permissionFormat)
        yaml.set("settings.menus-enabled", settings.menusEnabled)
        yaml.set("settings.admin-menus-enabled", settings.adminMenusEnabled)
        yaml.set("settings.default-rows", settings.defaultRows)
        yaml.set("settings.warp-slots", settings.warpSlots)
        yaml.set("settings.file-watcher-enabled", settings.fileWatcherEnabled)
        yaml.set("settings.file-watcher-interval-seconds", settings.fileWatcherIntervalSeconds)

        // Write warps
        for (warp in warps) {
            val path = "warps.${warp.name}"
            yaml.set("$path.world", warp.world)
            yaml.set("$path.x", warp.x)
            yaml.set("$path.y", warp.y)
            yaml.set("$path.z", warp.z)
            yaml.set("$path.yaw", warp.yaw)
            yaml.set("$path.pitch", warp.pitch)
            yaml.set("$path.icon", warp.icon.name)
            yaml.set("$path.display-name", warp.displayName)
            yaml.set("$path.lore", warp.lore)
            yaml.set("$path.slot", warp.slot)
            yaml.set("$path.page", warp.page)
            // A null permission removes the key, which load reads back as null.
            yaml.set("$path.permission", warp.permission)
        }

        // Save asynchronously using an atomic write
        ioExecutor.submit {
            try {
                isSaving.set(true)
                saveAtomicDirect(yaml)
            } catch (e: Exception) {
                logger.log(Level.SEVERE, "Error al guardar warps.yml de forma atómica: ${e.message}", e)
            } finally {
                // Short pause, then refresh the known timestamp and clear isSaving
                // so the watcher does not pick up our own write
                try {
                    // Waits 100 ms before taking the timestamp that the watcher compares against.
                    Thread.sleep(100)
                } catch (ignored: InterruptedException) {
                }
                // Runs after both successful and failed writes. onComplete is also called on the
                // IO thread.
                lastFileModified = warpsFile.lastModified()
                isSaving.set(false)
                onComplete?.invoke()
            }
        }
    }

    /**
     * Synchronized so that a direct call from the constructor's thread and a save on the IO thread
     * cannot interleave their writes.
     */
    @Synchronized
    fun saveAtomicDirect(yaml: YamlConfiguration) {
        val parentDir = warpsFile.parentFile ?: File(".")
        if (!parentDir.exists()) parentDir.mkdirs()

        // Create temporary file in same directory
        val tempFile = File(parentDir, "warps.yml.tmp_${System.currentTimeMillis()}")

        // Save to string first
        val ymlData = yaml.saveToString()

        // The writer is only flushed, not closed; flush pushes the encoded text into fos before
        // sync, and use then closes fos.
        FileOutputStream(tempFile).use { fos ->
            val writer = OutputStreamWriter(fos, StandardCharsets.UTF_8)
            writer.write(ymlData)
            writer.flush()
            try {
                // Forces the bytes to disk before the rename. A failure here is ignored and the
                // move still goes ahead.
                fos.getFD().sync()
            } catch (ignored: Exception) {
            }
        }

        // Perform the atomic move
        try {
            // Readers see either the whole old file or the whole new one, never a partial write.
            Files.move(
                tempFile.toPath(),
                warpsFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (e: AtomicMoveNotSupportedException) {
            // Fallback for systems not supporting atomic moves
            Files.move(tempFile.toPath(), warpsFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temp file is gone. This only removes a leftover when the
            // move throws, and that exception still propagates.
            if (tempFile.exists()) {
                tempFile.delete()
            }
        }
        // New baseline, so the watcher does not treat this write as external.
        lastFileModified = warpsFile.lastModified()
    }

    /**
     * intervalSeconds is used both as the first delay and as the gap between runs. It must be
     * positive, or scheduleWithFixedDelay throws; load already clamps the setting to at least 1.
     */
    fun startWatcher(intervalSeconds: Long) {
        ioExecutor.scheduleWithFixedDelay({
            try {
                if (isSaving.get()) return@scheduleWithFixedDelay
                if (!warpsFile.exists()) return@scheduleWithFixedDelay
                val currentModified = warpsFile.lastModified()
                // Check if modification time is significantly later than our last save
                // A difference of more than 500 ms is treated as an external change
                if (currentModified > lastFileModified && (currentModified - lastFileModified) > 500) {
                    logger.info("[AxoUtils] Modificación externa detectada en warps.yml. Recargando en caliente...")
                    // The baseline is moved forward before the callback, so one change fires only
                    // once.
                    lastFileModified = currentModified
                    onExternalReload?.invoke()
                }
            } catch (e: Exception) {
                // Catching here keeps the task scheduled, because an exception escaping it would
                // cancel all later runs.
                logger.log(Level.WARNING, "Error en el watcher de warps.yml: ${e.message}", e)
            }
        }, intervalSeconds, intervalSeconds, TimeUnit.SECONDS)
    }

    /**
     * Waits up to 3 seconds for queued saves, then interrupts the thread, which can cut off a save
     * still in progress.
     */
    fun shutdown() {
        ioExecutor.shutdown()
        try {
            if (!ioExecutor.awaitTermination(3, TimeUnit.SECONDS)) {
                ioExecutor.shutdownNow()
            }
        } catch (ignored: InterruptedException) {
            ioExecutor.shutdownNow()
        }
    }
}
