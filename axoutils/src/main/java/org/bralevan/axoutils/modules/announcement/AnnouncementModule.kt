/*
 * Starts timed announcements and registers the manual broadcast and toggle commands when the
 * module is enabled.
 */
package org.bralevan.axoutils.modules.announcement

import org.bralevan.axoutils.core.command.CommandRegistry
import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.module.PluginModule
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.modules.user.UserService

class AnnouncementModule(
    private val scheduler: Scheduler,
    private val configManager: ConfigManager,
    private val userService: UserService,
    private val commandRegistry: CommandRegistry
) : PluginModule("announcement", "Anuncios") {

    override fun onEnable() {
        // The service is only held locally. startBroadcasts has read the config by the time it
        // returns, so reloading the file has no effect until the module is enabled again.
        val service = AnnouncementService(scheduler, configManager, userService)
        service.startBroadcasts()

        // The commands are registered even when broadcasts are disabled in the config, so
        // /broadcast and the toggle still work then.
        registerCommand(commandRegistry, BroadcastCommand())
        registerCommand(commandRegistry, AnnounceToggleCommand(userService))
    }
}
