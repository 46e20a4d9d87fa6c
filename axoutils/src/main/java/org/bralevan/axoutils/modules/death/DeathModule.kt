/*
 * Registers the death-session listener only when the death service reports itself enabled, then
 * tries to hook the AxoGraves grave-spawn event. That event class is loaded by name through the
 * AxoGraves plugin's own class loader, so this code needs no compile-time dependency on it. The
 * result sets the service's grave integration flag: false when the plugin is missing or disabled,
 * or when registration throws, and true once the event is registered.
 */
package org.bralevan.axoutils.modules.death

import org.bralevan.axoutils.core.module.PluginModule
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.plugin.EventExecutor
import org.bukkit.plugin.Plugin

/**
 * Registra el listener cuando el módulo de muerte está habilitado
 * y puentea el evento opcional GraveSpawnEvent de AxoGraves por reflexión.
 */
class DeathModule(private val plugin: Plugin, private val deathService: DeathService, private val scheduler: Scheduler) :
    PluginModule("death", "Muerte y Reaparición") {
    override fun onEnable() {
        if (deathService.isEnabled()) {
            val listener = DeathListener(deathService, scheduler)
            Bukkit.getPluginManager().registerEvents(listener, plugin)
            registerAxoGravesBridge()
        }
    }

    private fun registerAxoGravesBridge() {
        val pm = Bukkit.getPluginManager()
        val graves = pm.getPlugin("AxoGraves")
        if (graves == null || !graves.isEnabled) {
            deathService.setGraveIntegrationActive(false)
            return
        }

        try {
            @Suppress("UNCHECKED_CAST")
            val eventClass = graves.javaClass.classLoader
                .loadClass("org.bralevan.axograves.api.event.GraveSpawnEvent") as Class<out Event>

            val bridge = GraveEventBridge()
            // The player is read by calling getPlayer reflectively on each event, and any result
            // that is not a Player is skipped.
            val executor = EventExecutor { _, event ->
                val player = event.javaClass.getMethod("getPlayer").invoke(event) as? Player
                if (player != null) deathService.onGraveReady(player)
            }

            // Runs at MONITOR priority with ignoreCancelled set, so a cancelled grave spawn never
            // reaches onGraveReady.
            pm.registerEvent(eventClass, bridge, EventPriority.MONITOR, executor, plugin, true)
            deathService.setGraveIntegrationActive(true)
            plugin.logger.info("Integración con AxoGraves activada: se esperará GraveSpawnEvent antes de iniciar la vista de muerte.")
        } catch (error: Throwable) {
            // Any Throwable, such as a missing class or a failed cast, leaves the integration
            // inactive.
            deathService.setGraveIntegrationActive(false)
            plugin.logger.warning("AxoGraves está instalado, pero no se pudo registrar GraveSpawnEvent: ${error.message}")
        }
    }
}
