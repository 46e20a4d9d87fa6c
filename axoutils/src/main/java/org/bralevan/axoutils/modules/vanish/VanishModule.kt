/*
 * Starts the service's repeating reminder, then registers the listener and the command. Both share
 * the single VanishService passed in, so they see the same vanished set.
 */
package org.bralevan.axoutils.modules.vanish

import org.bralevan.axoutils.core.command.CommandRegistry
import org.bralevan.axoutils.core.module.PluginModule
import org.bukkit.plugin.Plugin

class VanishModule(
    private val plugin: Plugin,
    private val service: VanishService,
    private val commandRegistry: CommandRegistry,
) : PluginModule(
    "vanish",
    "Sigilo y Vanish Staff",
) {
    override fun onEnable() {
        service.initialize()
        registerListener(plugin, VanishListener(service))
        registerCommand(commandRegistry, VanishCommand(service))
    }
}
