package org.bralevan.axoutils.modules.afkzone

import org.bralevan.axoutils.core.command.CommandRegistry
import org.bralevan.axoutils.core.module.PluginModule
import org.bralevan.axoutils.modules.teleport.TeleportService

class AfkZoneModule(
    private val service: AfkZoneService,
    private val teleportService: TeleportService,
    private val commandRegistry: CommandRegistry
) : PluginModule("afkzone", "Zona AFK") {

    /**
     * The service is initialized before the command is registered, so the command is never
     * reachable ahead of initialize.
     */
    override fun onEnable() {
        service.initialize()
        registerCommand(commandRegistry, AfkZoneCommand(service, teleportService))
    }

    override fun onDisable() {
        service.shutdown()
    }
}
