/*
 * Wires the protection listener into the plugin when the module is enabled, using the module's own
 * YAML file.
 */
package org.bralevan.axoutils.modules.protection

import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.module.PluginModule
import org.bukkit.plugin.Plugin

/**
 * Módulo de protección global
 * Previene varios efectos de juego
 * Config: modulos/protection.yml
 */
class ProtectionModule(
    private val plugin: Plugin,
    private val configManager: ConfigManager
) : PluginModule("protection", "Protección") {

    override fun onEnable() {
        val cfg = configManager.get("modulos/protection.yml")
        val protConfig = ProtectionConfig(cfg)
        
        // The enabled flag is read only here, so with it false no listener is registered and no
        // event is touched.
        if (!protConfig.isEnabled()) return
        
        val listener = ProtectionListener(protConfig)
        registerListener(plugin, listener)
    }
}
