/*
 * Prepares the plugin's data folder on startup and serves YAML configurations from a shared cache.
 * initialize first moves old menu files to their new paths and removes the emptied folders. It
 * then copies each missing bundled default and loads config.yml. get, load and reloadAll share one
 * concurrent map keyed by relative path. Existing files are left as they are.
 */
package org.bralevan.axoutils.core.config

import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin

class ConfigManager(private val plugin: Plugin) {
    private val cache = ConcurrentHashMap<String, FileConfiguration>()

    /**
     * Inicializa los archivos de configuración por defecto si no existen.
     */
    fun initialize() {
        // Archivo principal
        saveDefaultResource("config.yml")
        // Migrations run before the defaults below are saved; in the other order the new paths
        // would already hold bundled copies and the user's old files would stay unmoved.
        migrateResource("menus/sell/sell.yml", "menus/economy/sell-menu.yml")
        migrateResource("menus/sell/confirm.yml", "menus/economy/confirm-sell.yml")
        migrateResource("menus/homes/homes.yml", "menus/residences/dashboard.yml")
        migrateResource("menus/homes/homes-target.yml", "menus/residences/destination-list.yml")
        migrateResource("menus/homes/editor.yml", "menus/residences/manage.yml")
        migrateResource("menus/homes/confirm.yml", "menus/residences/removal-confirmation.yml")
        migrateResource("menus/homes/confirm-target.yml", "menus/residences/arrival-confirmation.yml")
        migrateResource("menus/homes/icon-picker.yml", "menus/residences/icon-library.yml")
        migrateResource("menus/invsee/inventory.yml", "menus/inspection/inventory-view.yml")
        migrateResource("menus/invsee/enderchest.yml", "menus/inspection/ender-vault-view.yml")
        // Runs after all moves so a folder they emptied is deleted; a folder still holding any
        // entry is kept.
        deleteDirectoryIfEmpty("menus/sell")
        deleteDirectoryIfEmpty("menus/invsee")

        // Traducciones
        saveDefaultResource("lang/es_ES.yml")
        saveDefaultResource("lang/en_US.yml")
        saveDefaultResource("economy/prices.yml")
        saveDefaultResource("kits/starter.yml")
        saveDefaultResource("kits/tools.yml")

        // Módulos
        val moduleFiles = listOf(
            "afkzone.yml", "broadcasts.yml", "chat.yml", "cooldowns.yml",
            "economy.yml", "home.yml", "kits.yml", "kits-ffa.yml", "moderation.yml",
            "protection.yml", "rtp.yml", "teleport.yml", "trash.yml",
            "utility.yml", "tab-scoreboard.yml"
        )
        // Module files go under "modulos/", so "rtp.yml" becomes "modulos/rtp.yml" in the data
        // folder.
        moduleFiles.forEach { saveDefaultResource("modulos/$it") }

        // Menús
        val menuFiles = listOf(
            "afkzone/confirm.yml", "afkzone/editor.yml", "afkzone/main.yml", "afkzone/reward-content.yml",
            "afkzone/reward-editor.yml", "afkzone/rewards.yml", "afkzone/selector.yml", "afkzone/settings.yml",
            "economy/confirm-pay.yml", "residences/arrival-confirmation.yml", "residences/removal-confirmation.yml", "residences/manage.yml",
            "residences/destination-list.yml", "residences/dashboard.yml", "residences/icon-library.yml", "inspection/ender-vault-view.yml", "inspection/inventory-view.yml",
            "kits/editor.yml", "kits/kits.yml", "kits/main.yml", "kits/position.yml", "kits/premium.yml",
            "kits/preview.yml", "kits/settings.yml", "respawn/selector.yml", "rtp/rtp.yml",
            "economy/confirm-sell.yml", "economy/sell-menu.yml", "trash/trash.yml", "utility/confirm-clear.yml",
            "warps/warps.yml", "warps/admin.yml", "warps/editor.yml", "warps/confirm.yml", "warps/icon-picker.yml"
        )
        menuFiles.forEach { saveDefaultResource("menus/$it") }

        // Otros
        saveDefaultResource("warps.yml")

        // Only config.yml is cached here; other files enter the cache on their first get.
        load("config.yml")
    }

    /**
     * Carga un archivo de configuración y lo almacena en caché.
     */
    fun load(path: String): FileConfiguration {
        val file = File(plugin.dataFolder, path)
        // A missing file is first created from the bundled resource, or left empty, before
        // loadConfiguration reads it.
        if (!file.exists()) saveDefaultResource(path)
        val config = YamlConfiguration.loadConfiguration(file)
        // Replaces any earlier cached instance for this path, so callers holding the old object
        // keep its old values.
        cache[path] = config
        return config
    }

    /**
     * Obtiene un archivo de configuración desde caché o lo carga si no existe.
     */
    fun get(path: String): FileConfiguration {
        // Double-checked lookup: the lock is taken only on a miss, and the second lookup inside it
        // stops two threads from both loading the same path.
        return cache[path] ?: synchronized(cache) {
            cache[path] ?: load(path)
        }
    }

    /**
     * Obtiene la configuración principal (config.yml).
     */
    fun getMain(): FileConfiguration = get("config.yml")

    /**
     * Recarga todos los archivos de configuración.
     */
    fun reloadAll() {
        // Clearing first means every path, not only config.yml, is reread from disk on its next
        // get.
        cache.clear()
        plugin.reloadConfig()
        load("config.yml")
    }

    /**
     * Copia un recurso del JAR a la carpeta de datos si no existe.
     */
    fun saveDefaultResource(path: String) {
        val file = File(plugin.dataFolder, path)
        if (file.exists()) return

        file.parentFile?.let { if (!it.exists()) Files.createDirectories(it.toPath()) }
        // When the JAR has no resource at this path, getResource gives null and an empty file is
        // created instead; use closes the stream after copying.
        plugin.getResource(path)?.use { Files.copy(it, file.toPath()) }
            ?: file.createNewFile()
    }

    /**
     * Mueve un archivo a su nueva ruta si existe y el destino aún no.
     */
    private fun migrateResource(oldPath: String, newPath: String) {
        val oldFile = File(plugin.dataFolder, oldPath)
        val newFile = File(plugin.dataFolder, newPath)

        // Skips when there is nothing to move or the target already exists, so a file at the new
        // path is not replaced.
        if (!oldFile.exists() || newFile.exists()) return

        newFile.parentFile?.let { Files.createDirectories(it.toPath()) }
        Files.move(oldFile.toPath(), newFile.toPath())
        plugin.logger.info("Menú migrado: $oldPath → $newPath")
    }

    /**
     * Elimina la carpeta indicada si está vacía.
     */
    private fun deleteDirectoryIfEmpty(path: String) {
        val directory = File(plugin.dataFolder, path).toPath()
        if (!Files.isDirectory(directory)) return

        // Files.list opens a directory stream, hence use; findAny stops at the first entry instead
        // of listing the whole folder.
        Files.list(directory).use { entries ->
            if (entries.findAny().isEmpty) {
                Files.deleteIfExists(directory)
                plugin.logger.info("Carpeta residual eliminada: $path")
            }
        }
    }
}
