/*
 * Enables the AFK zone feature. It first initializes the zone service, then builds a single editor
 * that works as both an event listener and the command's editor, and finally registers the
 * command. On disable, it shuts the service down before the base module's own disable step runs.
 */
package org.bralevan.axoutils.modules.afkzone

import org.bralevan.axoutils.core.command.CommandRegistry
import org.bralevan.axoutils.core.module.PluginModule
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.modules.teleport.TeleportService
import org.bukkit.plugin.Plugin

class AfkZoneModule(
    private val plugin: Plugin,
    private val service: AfkZoneService,
    private val teleportService: TeleportService,
    private val scheduler: Scheduler,
    private val commandRegistry: CommandRegistry
) : PluginModule("afkzone", "Zona AFK") {

    /**
     * The service is initialized before the command is registered, so the command is never
     * reachable ahead of initialize.
     */
    override fun onEnable() {
        service.initialize()
        // The editor registered as a listener is the same instance passed to the command, so both
        // share its state.
        val editor = AfkZoneEditor(service, scheduler)
        registerListener(plugin, editor)
        registerCommand(commandRegistry, AfkZoneCommand(service, teleportService, editor))
    }

    override fun onDisable() {
        service.shutdown()
        super.onDisable()
    }
}
