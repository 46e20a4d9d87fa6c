/*
 * Connects the tab-scoreboard feature to the plugin's lifecycle. Enabling builds a new service,
 * attaches it to the shared controller, registers it as a listener and then starts it. Disabling
 * detaches and stops it, then runs the base cleanup.
 */
package org.bralevan.axoutils.modules.tabscoreboard

import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.hooks.HookManager
import org.bralevan.axoutils.core.module.PluginModule
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.modules.economy.EconomyService
import org.bralevan.axoutils.modules.user.UserService
import org.bukkit.plugin.Plugin

class TabScoreboardModule(
    private val plugin: Plugin,
    private val configManager: ConfigManager,
    private val hookManager: HookManager,
    private val scheduler: Scheduler,
    private val economyService: EconomyService,
    private val userService: UserService,
    private val controller: TabScoreboardController,
) : PluginModule("tab-scoreboard", "TAB y Scoreboard") {

    /**
     * Null until the first enable; each enable replaces it with a new instance.
     */
    private var service: TabScoreboardService? = null

    override fun onEnable() {
        val started = TabScoreboardService(plugin, configManager, hookManager, scheduler, economyService, userService)
        service = started
        // Attached before start(), so controller calls made during startup already reach this
        // instance.
        controller.attach(started)
        registerListener(plugin, started)
        started.start()
    }

    override fun onDisable() {
        service?.let {
            controller.detach(it)
            it.stop()
        }
        super.onDisable()
    }
}
