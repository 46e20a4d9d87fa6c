/*
 * Wires the home feature into the plugin. On enable it registers HomeCommand, SetHomeCommand and
 * DelHomeCommand with the command registry, and all three share the same HomeService instance.
 * Only HomeCommand also receives the TeleportService.
 */
package org.bralevan.axoutils.modules.home

import org.bralevan.axoutils.core.command.CommandRegistry
import org.bralevan.axoutils.core.module.PluginModule
import org.bralevan.axoutils.modules.teleport.TeleportService

/**
 * Módulo de hogares — gestión de puntos de retorno.
 */
class HomeModule(
    private val service: HomeService,
    private val teleportService: TeleportService,
    private val commandRegistry: CommandRegistry
) : PluginModule("home", "Hogares") {

    override fun onEnable() {
        registerCommand(commandRegistry, HomeCommand(service, teleportService))
        registerCommand(commandRegistry, SetHomeCommand(service))
        registerCommand(commandRegistry, DelHomeCommand(service))
    }
}
