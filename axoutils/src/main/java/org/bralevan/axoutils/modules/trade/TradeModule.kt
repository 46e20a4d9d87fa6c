/*
 * Wires the trade feature on enable: one TradeService is shared by the listener and the command,
 * so requests from the command and sessions guarded by events live in the same maps.
 */
package org.bralevan.axoutils.modules.trade

import org.bralevan.axoutils.core.command.CommandRegistry
import org.bralevan.axoutils.core.module.PluginModule
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bukkit.plugin.Plugin

class TradeModule(
    private val plugin: Plugin,
    private val scheduler: Scheduler,
    private val commandRegistry: CommandRegistry
) : PluginModule("trade", "Intercambio Seguro") {

    override fun onEnable() {
        val service = TradeService(scheduler)
        registerListener(plugin, TradeListener(service))
        registerCommand(commandRegistry, TradeCommand(service))
    }
}
