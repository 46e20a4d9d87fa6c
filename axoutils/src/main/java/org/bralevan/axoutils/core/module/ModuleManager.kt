/*
 * Keeps registered plugin modules in a map keyed by lowercased id and runs their lifecycle in
 * bulk. enableAll reads the main config, calls onEnable on each module whose config flag allows
 * it, marks it enabled and fires a state-change event. disableAll and reloadAll act only on
 * modules already marked enabled. Each module's exceptions are caught and logged, so one failing
 * module does not stop the loop over the rest.
 */
package org.bralevan.axoutils.core.module

import org.bralevan.axoutils.api.events.AxoUtilsModuleStateChangeEvent
import org.bralevan.axoutils.core.config.ConfigManager
import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin

class ModuleManager(private val plugin: Plugin, private val configManager: ConfigManager) {

    /**
     * mutableMapOf keeps insertion order, so modules are enabled, disabled and reloaded in
     * registration order.
     */
    private val modules = mutableMapOf<String, PluginModule>()

    fun register(module: PluginModule) {
        // Lowercasing makes getModule lookups case-insensitive; registering two ids that differ
        // only in case keeps just the later module.
        val key = module.id.lowercase()
        modules[key] = module
    }

    fun enableAll() {
        val mainConfig = configManager.getMain()
        
        modules.forEach { (id, module) ->
            val enabledInConfig = mainConfig.getBoolean("modules.$id", true)
            
            // The config path uses the lowercased key, so id "Homes" reads "modules.homes". A
            // missing path counts as enabled.
            if (enabledInConfig) {
                try {
                    module.onEnable()
                    // isEnabled is set only after onEnable returns. If it throws, the module stays
                    // disabled, gets no event, and is skipped by disableAll and reloadAll.
                    module.isEnabled = true
                    Bukkit.getPluginManager().callEvent(AxoUtilsModuleStateChangeEvent(module.id, module.name, true))
                    plugin.logger.info("Módulo habilitado: ${module.name} ($id)")
                } catch (e: Exception) {
                    plugin.logger.severe("Error al habilitar el módulo ${module.name}: ${e.message}")
                    e.printStackTrace()
                }
            } else {
                plugin.logger.info("Módulo deshabilitado por configuración: ${module.name} ($id)")
            }
        }
    }

    fun disableAll() {
        modules.forEach { (_, module) ->
            if (module.isEnabled) {
                try {
                    module.onDisable()
                    // If onDisable throws, isEnabled stays true and no disable event is fired.
                    module.isEnabled = false
                    Bukkit.getPluginManager().callEvent(AxoUtilsModuleStateChangeEvent(module.id, module.name, false))
                } catch (e: Exception) {
                    plugin.logger.severe("Error al deshabilitar el módulo ${module.name}: ${e.message}")
                }
            }
        }
    }

    fun reloadAll() {
        modules.forEach { (_, module) ->
            if (module.isEnabled) {
                try {
                    // The config flags are not read again here, so a module switched off in config
                    // stays enabled after a reload.
                    module.onReload()
                } catch (e: Exception) {
                    plugin.logger.severe("Error al recargar el módulo ${module.name}: ${e.message}")
                }
            }
        }
    }

    fun getModule(id: String): PluginModule? {
        return modules[id.lowercase()]
    }

    fun getAllModules(): Collection<PluginModule> = modules.values
}
