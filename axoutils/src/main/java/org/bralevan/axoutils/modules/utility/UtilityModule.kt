/*
 * Enables the utility module by building one instance of each utility command, handing the user
 * service or the config manager to the commands whose constructors take them, and then registering
 * each command with the command registry and a single TrashListener with the plugin. Nothing is
 * registered until onEnable runs.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.CommandRegistry
import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.module.PluginModule
import org.bralevan.axoutils.modules.user.UserService
import org.bukkit.plugin.Plugin

class UtilityModule(
    private val plugin: Plugin,
    private val configManager: ConfigManager,
    private val userService: UserService,
    private val commandRegistry: CommandRegistry
) : PluginModule(
    "utility",
    "Utilidades"
) {
    override fun onEnable() {
        // The list is built again on every onEnable call, so each enable creates new command
        // objects. registerCommand receives them in the order written here.
        val commands = listOf(
            FlyCommand(userService),
            GodCommand(userService),
            HealCommand(),
            FeedCommand(),
            SpeedCommand(userService),
            GamemodeCommand(),
            GmcCommand(),
            GmsCommand(),
            GmaCommand(),
            GmspCommand(),
            HatCommand(),
            ClearInventoryCommand(configManager),
            TrashCommand(configManager),
            InvseeCommand(configManager),
            EnderchestCommand(configManager),
            RepairCommand(),
            KillallCommand(),
            TimeCommand(),
            DayCommand(),
            NightCommand(),
            WeatherCommand(),
            NickCommand(userService),
            CraftCommand(),
            AnvilCommand(),
            GrindstoneCommand(),
            StonecutterCommand(),
            LoomCommand(),
            CartographyCommand(),
            SmithingCommand(),
            TopCommand(),
            JumpCommand(),
            SuicideCommand(),
            NearCommand()
        )

        commands.forEach { registerCommand(commandRegistry, it) }
        // TrashListener goes through registerListener with the plugin, not through the command
        // registry, because it is registered as an event listener.
        registerListener(plugin, TrashListener())
    }
}
