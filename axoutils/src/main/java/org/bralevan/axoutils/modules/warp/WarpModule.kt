/*
 * Connects the warp feature to the module lifecycle. On enable it registers the menu listener and
 * four commands, all sharing one WarpManager, menu service and teleport service. On disable it
 * runs the base teardown and then shuts down warp storage. Reload re-reads warps and settings from
 * storage.
 */
package org.bralevan.axoutils.modules.warp

import org.bralevan.axoutils.core.command.CommandRegistry
import org.bralevan.axoutils.core.module.PluginModule
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.modules.teleport.TeleportService
import org.bralevan.axoutils.modules.warp.gui.WarpAnvilInput
import org.bralevan.axoutils.modules.warp.gui.WarpMenuListener
import org.bralevan.axoutils.modules.warp.gui.WarpMenuService
import org.bukkit.plugin.Plugin

class WarpModule(
    private val plugin: Plugin,
    private val warpManager: WarpManager,
    private val teleportService: TeleportService,
    private val menuService: WarpMenuService,
    private val anvilInput: WarpAnvilInput,
    private val commandRegistry: CommandRegistry,
    private val scheduler: Scheduler
) : PluginModule("warp", "Warps") {

    override fun onEnable() {
        // The anvil input is registered by CoreBootstrap, as KitModule uses it too.
        val menuListener = WarpMenuListener(menuService, anvilInput, scheduler)
        // The listener gets the scheduler as well as the menu and anvil services.
        registerListener(plugin, menuListener)

        registerCommand(commandRegistry, WarpCommand(warpManager, teleportService, menuService))
        registerCommand(commandRegistry, WarpsCommand(warpManager, menuService))
        registerCommand(commandRegistry, SetWarpCommand(warpManager))
        registerCommand(commandRegistry, DelWarpCommand(warpManager))
    }

    override fun onDisable() {
        // The base class teardown runs before the storage is shut down.
        super.onDisable()
        warpManager.shutdown()
    }

    /**
     * Only the data is reloaded. The listener and commands stay registered, and the watcher is not
     * restarted, because it is started only when WarpManager is constructed.
     */
    override fun onReload() {
        warpManager.reload()
    }
}
