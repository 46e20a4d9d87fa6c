/*
 * Connects Bukkit player events to KitLayoutService. Join and quit load and unload per-player data
 * keyed by UUID. Death and respawn act only in worlds the service reports as FFA worlds. In those
 * worlds, death can clear the drops, and respawn reapplies the player's selected kit through the
 * scheduler.
 */
package org.bralevan.axoutils.modules.kitsffa

import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerRespawnEvent

class KitsFfaListener(
    private val service: KitLayoutService,
    private val scheduler: Scheduler,
) : Listener {

    @EventHandler(priority = EventPriority.MONITOR)
    fun onJoin(event: PlayerJoinEvent) {
        service.loadPlayerData(event.player.uniqueId)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onQuit(event: PlayerQuitEvent) {
        service.unloadPlayerData(event.player.uniqueId)
    }

    @EventHandler(priority = EventPriority.HIGH)
    fun onDeath(event: PlayerDeathEvent) {
        val player = event.entity
        if (!service.isFfaWorld(player.world.name)) return
        if (service.isClearDropsOnDeath()) {
            event.drops.clear()
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onRespawn(event: PlayerRespawnEvent) {
        val player = event.player
        // The respawn location's world can be null; there is then no world name to check, so the
        // handler returns.
        val world = event.respawnLocation.world ?: return
        if (!service.isFfaWorld(world.name)) return
        if (service.isAutoKitOnRespawn()) {
            val kitId = service.getSelectedKit(player.uniqueId) ?: return
            val kit = service.getKit(kitId) ?: return
            // The kit is applied through the scheduler with a delay of 1 rather than inside the
            // event, and the online check skips a player who leaves before the task runs.
            scheduler.runLaterAt(player, 1L) {
                if (player.isOnline) service.applyKit(player, kit)
            }
        }
    }
}
