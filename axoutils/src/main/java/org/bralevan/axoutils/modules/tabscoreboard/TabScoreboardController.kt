/*
 * Reads and stores a player's scoreboard preference in the user profile and tells whichever
 * service is attached. The module attaches a service on enable and detaches it on disable.
 */
package org.bralevan.axoutils.modules.tabscoreboard

import org.bralevan.axoutils.modules.user.UserService
import org.bukkit.entity.Player

class TabScoreboardController(
    private val userService: UserService,
) {
    /**
     * Volatile, so a service attached on one thread is seen by callers on another.
     */
    @Volatile
    private var service: TabScoreboardService? = null

    internal fun attach(service: TabScoreboardService) {
        this.service = service
    }

    internal fun detach(service: TabScoreboardService) {
        // Clears only when this same service is still attached, so an older service cannot detach
        // a newer one.
        if (this.service == service) {
            this.service = null
        }
    }

    fun isEnabled(player: Player): Boolean = userService.getProfile(player).scoreboardEnabled

    fun setEnabled(player: Player, enabled: Boolean) {
        val profile = userService.getProfile(player)
        if (profile.scoreboardEnabled != enabled) {
            profile.scoreboardEnabled = enabled
            userService.saveProfile(profile, true)
        }
        // Runs even when the stored value was unchanged.
        service?.visibilityChanged(player)
    }

    fun runtimeStatus(): String = service?.runtimeStatus() ?: "El módulo tab-scoreboard aún no está activo."
}
