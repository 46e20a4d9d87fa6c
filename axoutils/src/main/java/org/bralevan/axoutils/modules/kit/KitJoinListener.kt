/*
 * Gives first-time players the first-join kit and clears their stored menu navigation when they
 * quit.
 */
package org.bralevan.axoutils.modules.kit

import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent

class KitJoinListener(
    private val service: KitService,
    private val scheduler: Scheduler
) : Listener {

    @EventHandler
    fun onJoin(event: PlayerJoinEvent) {
        // Entrega el kit de primera entrada un tick después de unirse.
        if (!event.player.hasPlayedBefore()) {
            // The delayed task checks isOnline again because the player may leave before it runs.
            scheduler.runLaterAt(event.player, 1L) {
                if (event.player.isOnline) {
                    service.claimFirstJoinKit(event.player)
                }
            }
        }
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        service.clearNavigation(event.player.uniqueId)
    }
}
