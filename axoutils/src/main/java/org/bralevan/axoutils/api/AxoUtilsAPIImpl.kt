/*
 * Implements the public API by forwarding each call to the services passed in at construction,
 * keeping no state beyond those references. Profile, economy, home and item-name calls go straight
 * to their service. Warps come from the warp manager when one is supplied; otherwise each name
 * from the teleport service is looked up and names that do not resolve are dropped. The AFK
 * service is optional, and without it the AFK methods return false, null, 0 or an empty string
 * instead of failing.
 */
package org.bralevan.axoutils.api

import java.util.UUID

import org.bralevan.axoutils.core.config.LanguageManager
import org.bralevan.axoutils.modules.afkzone.AfkReward
import org.bralevan.axoutils.modules.afkzone.AfkZone
import org.bralevan.axoutils.modules.afkzone.AfkZoneService
import org.bralevan.axoutils.modules.economy.EconomyService
import org.bralevan.axoutils.modules.home.Home
import org.bralevan.axoutils.modules.home.HomeService
import org.bralevan.axoutils.modules.teleport.TeleportService
import org.bralevan.axoutils.modules.user.UserProfile
import org.bralevan.axoutils.modules.user.UserService
import org.bralevan.axoutils.modules.warp.Warp
import org.bralevan.axoutils.modules.warp.WarpManager
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/**
 * Implementación concreta de [AxoUtilsAPI].
 *
 * Recibe los servicios ya construidos y expone solo la interfaz limpia.
 */
class AxoUtilsAPIImpl(
    private val userService: UserService,
    private val economyService: EconomyService,
    private val homeService: HomeService,
    private val teleportService: TeleportService,
    private val languageManager: LanguageManager,
    private val afkZoneService: AfkZoneService? = null,
    private val warpManager: WarpManager? = null
) : AxoUtilsAPI {

    // ── Perfiles ──────────────────────────────────────────────────────────────
    override fun getUserProfile(uuid: UUID): UserProfile? = userService.getProfile(uuid)

    // ── Economía ─────────────────────────────────────────────────────────────
    override fun getBalance(uuid: UUID): Double = economyService.getBalance(uuid)

    /**
     * The Boolean result comes unchanged from the economy service, and the amount is not checked
     * here, so zero or negative values reach the service as given.
     */
    override fun deposit(uuid: UUID, amount: Double): Boolean =
        economyService.deposit(uuid, amount)

    override fun withdraw(uuid: UUID, amount: Double): Boolean =
        economyService.withdraw(uuid, amount)

    // ── Homes ─────────────────────────────────────────────────────────────────
    override fun getHomes(uuid: UUID): Collection<Home> =
        homeService.getHomes(uuid).values

    // ── Warps ─────────────────────────────────────────────────────────────────
    override fun getWarps(): Collection<Warp> =
        warpManager?.getWarps() ?: run {
            // Sin WarpManager: se resuelven los warps a partir de sus nombres
            teleportService.getWarpNames()
                .mapNotNull { teleportService.getWarp(it) }
        }

    // ── i18n ──────────────────────────────────────────────────────────────────
    override fun getItemName(material: Material): String =
        languageManager.getItemName(material)

    /**
     * A null item is passed through as is; the name produced for it is decided by the language
     * manager.
     */
    override fun getItemName(item: ItemStack?): String =
        languageManager.getItemName(item)

    // ── AFK Zone ─────────────────────────────────────────────────────────────
    override fun isInAfkZone(player: Player): Boolean =
        afkZoneService?.isInZone(player) ?: false

    override fun getAfkZone(player: Player): AfkZone? =
        afkZoneService?.getCurrentZone(player)

    /**
     * Zero is returned both when the service reports zero and when no AFK service exists, so
     * callers cannot tell these cases apart.
     */
    override fun getAfkTimeRemaining(player: Player): Int =
        afkZoneService?.getTimeRemaining(player) ?: 0

    override fun getAfkTimeSpent(player: Player): Int =
        afkZoneService?.getTimeSpent(player) ?: 0

    override fun getNextAfkReward(player: Player): AfkReward? =
        afkZoneService?.getNextReward(player)

    override fun getTotalAfkRewards(player: Player): Int =
        afkZoneService?.getTotalRewards(player) ?: 0

    /**
     * No default is written here because a Kotlin override inherits the default of 10 from the
     * interface declaration.
     */
    override fun getAfkProgressBar(player: Player, totalBars: Int): String {
        val service = afkZoneService ?: return ""
        // The bar is built from the seconds already spent and the player's reward interval, both
        // read from the service, then drawn by the service into totalBars characters.
        val timeSpent = service.getTimeSpent(player)
        val intervalSeconds = service.getRewardInterval(player)
        return service.getProgressBar(timeSpent, intervalSeconds, totalBars)
    }
}
