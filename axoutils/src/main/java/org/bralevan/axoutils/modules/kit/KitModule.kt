/*
 * Wires the kit feature into the plugin. On enable it initializes the service, then registers the
 * editor and join listeners and the kit, create and delete commands, which all share one
 * KitService. Reload only reloads the service and leaves listeners and commands registered.
 */
package org.bralevan.axoutils.modules.kit

import org.bralevan.axoutils.core.command.CommandRegistry
import org.bralevan.axoutils.core.module.PluginModule
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.modules.warp.gui.WarpAnvilInput
import org.bukkit.plugin.Plugin

class KitModule(
    private val plugin: Plugin,
    private val service: KitService,
    private val anvilInput: WarpAnvilInput,
    private val scheduler: Scheduler,
    private val commandRegistry: CommandRegistry
) : PluginModule("kit", "Kits") {

    override fun onEnable() {
        // The service is initialized before any listener or command is registered.
        service.initialize()
        registerListener(plugin, KitEditorListener(service, anvilInput, scheduler))
        registerListener(plugin, KitJoinListener(service, scheduler))
        registerCommand(commandRegistry, KitCommand(service))
        registerCommand(commandRegistry, CreateKitCommand(service))
        registerCommand(commandRegistry, DeleteKitCommand(service))
    }

    override fun onReload() {
        service.reload()
    }
}
