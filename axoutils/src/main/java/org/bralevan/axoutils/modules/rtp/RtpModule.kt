/*
 * Declares the rtp module; enabling it creates one RtpService and registers the rtp command backed
 * by it.
 */
package org.bralevan.axoutils.modules.rtp

import org.bralevan.axoutils.core.command.CommandRegistry
import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.module.PluginModule
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.modules.teleport.TeleportService

class RtpModule(
    private val scheduler: Scheduler,
    private val teleportService: TeleportService,
    private val commandRegistry: CommandRegistry,
    private val configManager: ConfigManager
) : PluginModule("rtp", "RTP") {

    /**
     * The service is built on each enable and shared only with the command registered here.
     */
    override fun onEnable() {
        val rtpService = RtpService(scheduler, teleportService)
        registerCommand(commandRegistry, RtpCommand(rtpService, configManager))
    }
}
