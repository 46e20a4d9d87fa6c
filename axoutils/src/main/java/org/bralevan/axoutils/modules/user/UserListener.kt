/*
 * Ties each player's session to their stored profile. On join it starts preloading homes and
 * requests the profile. When the callback delivers the profile, it applies speed and flight
 * settings on the player's scheduler. On quit the profile is unloaded, and while it is loaded, god
 * mode cancels any damage to that player.
 */
package org.bralevan.axoutils.modules.user

import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.modules.home.HomeService
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent

class UserListener(
    private val userService: UserService,
    private val homeService: HomeService,
    private val scheduler: Scheduler
) : Listener {

    /**
     * LOWEST handlers run first, so loading starts before other join handlers.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    fun onJoin(event: PlayerJoinEvent) {
        val player = event.player
        homeService.preloadHomes(player.uniqueId)
        userService.loadProfile(player.uniqueId, player.name) { profile ->
            scheduler.runAt(player) {
                // The player may quit before the callback fires, so settings are skipped for
                // offline players.
                if (!player.isOnline) return@runAt
                // Profile speeds are multipliers of the default walk (0.2) and fly (0.1) speeds
                player.walkSpeed = (profile.walkSpeed * 0.2f).coerceIn(0f, 1f)
                // For example, a flySpeed of 12 gives 1.2, which is clamped to 1, while a
                // walkSpeed of 1.5 gives 0.3.
                player.flySpeed = (profile.flySpeed * 0.1f).coerceIn(0f, 1f)
                // Flight is only ever switched on here, so a false flyMode leaves the current
                // flight state as it is.
                if (profile.flyMode) {
                    player.allowFlight = true
                    player.isFlying = true
                }
            }
        }
    }

    /**
     * MONITOR runs last, so other quit handlers can still read the profile.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onQuit(event: PlayerQuitEvent) {
        userService.unloadProfile(event.player.uniqueId)
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onDamage(event: EntityDamageEvent) {
        val player = event.entity as? Player ?: return
        // No loaded profile, for example before the join callback fires, means the damage goes
        // through.
        val profile = userService.getProfile(player.uniqueId) ?: return
        if (profile.godMode) event.isCancelled = true
    }
}
