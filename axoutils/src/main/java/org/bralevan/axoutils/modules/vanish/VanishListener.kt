/*
 * Passes server events to VanishService. Joins and quits are forwarded so visibility stays in
 * sync. While a player is vanished, mobs cannot target them and they cannot pick up items.
 */
package org.bralevan.axoutils.modules.vanish

import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityPickupItemEvent
import org.bukkit.event.entity.EntityTargetLivingEntityEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent

class VanishListener(
    private val service: VanishService,
) : Listener {

    @EventHandler(priority = EventPriority.HIGH)
    fun onJoin(event: PlayerJoinEvent) {
        service.onPlayerJoin(event.player)
    }

    @EventHandler(priority = EventPriority.HIGH)
    fun onQuit(event: PlayerQuitEvent) {
        service.onPlayerQuit(event.player)
    }

    /**
     * HIGHEST makes this handler run after lower-priority handlers. ignoreCancelled skips events
     * that another handler has already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onTarget(event: EntityTargetLivingEntityEvent) {
        // Targets that are not players are ignored, as are non-player entities picking up items
        // below.
        val player = event.target as? Player ?: return
        if (service.isVanished(player)) {
            event.isCancelled = true
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onPickup(event: EntityPickupItemEvent) {
        val player = event.entity as? Player ?: return
        if (service.isVanished(player)) {
            event.isCancelled = true
        }
    }
}
