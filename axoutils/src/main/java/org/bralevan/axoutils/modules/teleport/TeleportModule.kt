/*
 * Wires the teleport feature into the plugin when the module is enabled. The shared
 * TeleportService is initialized first. Then the listeners and the spawn, back, request and staff
 * commands are registered, each built around that same service instance.
 */
package org.bralevan.axoutils.modules.teleport

import org.bralevan.axoutils.core.command.CommandRegistry
import org.bralevan.axoutils.core.module.PluginModule
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bukkit.plugin.Plugin

class TeleportModule(
    private val plugin: Plugin,
    private val service: TeleportService,
    private val commandRegistry: CommandRegistry,
    private val scheduler: Scheduler
) : PluginModule(
    id = "teleport",
    name = "Teletransporte"
) {

    /**
     * Only the respawn listener also receives the scheduler, and every other listener and command
     * is built from the service alone.
     */
    override fun onEnable() {
        // This runs before any registration, so listeners and commands are attached only after the
        // service has been set up.
        service.initialize()

        // Registrar listener de muerte, movimiento y daño
        registerListener(plugin, TeleportListener(service))
        // Reaparición en el spawn; el módulo de muerte, a HIGHEST, decide después mientras está activo
        registerListener(plugin, SpawnRespawnListener(service, scheduler))

        // Registrar comandos
        registerCommand(commandRegistry, SpawnCommand(service))
        registerCommand(commandRegistry, SetSpawnCommand(service))
        registerCommand(commandRegistry, BackCommand(service))
        
        // Comandos de TPA / Staff
        registerCommand(commandRegistry, TpaCommand(service))
        registerCommand(commandRegistry, TpaHereCommand(service))
        registerCommand(commandRegistry, TpAcceptCommand(service))
        registerCommand(commandRegistry, TpDenyCommand(service))
        registerCommand(commandRegistry, TpCommand(service))
        registerCommand(commandRegistry, TpHereCommand(service))
        registerCommand(commandRegistry, TpAllCommand(service))
    }
}
