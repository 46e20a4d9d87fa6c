/*
 * Creates one AfkService on each enable, starts its repeating idle check, and registers that same
 * instance both as the event listener and behind the afk command.
 */
package org.bralevan.axoutils.modules.afk

import org.bralevan.axoutils.core.command.CommandRegistry
import org.bralevan.axoutils.core.module.PluginModule
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.modules.economy.EconomyService
import org.bukkit.plugin.Plugin

class AfkModule(
    private val plugin: Plugin,
    private val scheduler: Scheduler,
    private val economyService: EconomyService,
    private val commandRegistry: CommandRegistry
) : PluginModule("afk", "AFK") {
    
    override fun onEnable() {
        // Sharing a single instance means the listener, the timer and the command all read and
        // write the same AFK set and activity clock.
        val service = AfkService(scheduler, economyService)
        service.startTasks()
        registerListener(plugin, service)
        registerCommand(commandRegistry, AfkCommand(service))
    }
}
