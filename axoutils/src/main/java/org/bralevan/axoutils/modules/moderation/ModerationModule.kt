/*
 * Sets up the moderation feature on enable. One ModerationService is built over the shared
 * storage, initialized, and then handed to the listener and to all eight commands. Bans, mutes and
 * jails set by the commands are therefore the same state the listener checks.
 */
package org.bralevan.axoutils.modules.moderation

import org.bralevan.axoutils.core.command.CommandRegistry
import org.bralevan.axoutils.core.database.StorageService
import org.bralevan.axoutils.core.module.PluginModule
import org.bukkit.plugin.Plugin

class ModerationModule(
    private val plugin: Plugin,
    private val storage: StorageService,
    private val commandRegistry: CommandRegistry
) : PluginModule(
    id = "moderation",
    name = "Moderación"
) {
    override fun onEnable() {
        val service = ModerationService(storage)
        // initialize runs before the listener and commands are registered, so none of them can
        // reach the service earlier.
        service.initialize()

        // Listener
        registerListener(plugin, ModerationListener(service))

        // Registrar comandos
        registerCommand(commandRegistry, BanCommand(service))
        registerCommand(commandRegistry, TempBanCommand(service))
        registerCommand(commandRegistry, UnbanCommand(service))
        registerCommand(commandRegistry, MuteCommand(service))
        registerCommand(commandRegistry, TempMuteCommand(service))
        registerCommand(commandRegistry, UnmuteCommand(service))
        registerCommand(commandRegistry, JailCommand(service))
        registerCommand(commandRegistry, UnjailCommand(service))
    }
}
