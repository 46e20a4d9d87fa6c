package org.bralevan.axoutils.api

import java.util.UUID

import org.bralevan.axoutils.modules.afkzone.AfkReward
import org.bralevan.axoutils.modules.afkzone.AfkZone
import org.bralevan.axoutils.modules.home.Home
import org.bralevan.axoutils.modules.user.UserProfile
import org.bralevan.axoutils.modules.warp.Warp
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/**
 * API pública de AxoUtils.
 *
 * Accede a través de [AxoUtilsProvider.get].
 */
interface AxoUtilsAPI {

    // ── Perfiles ──────────────────────────────────────────────────────────────
    fun getUserProfile(uuid: UUID): UserProfile?

    // ── Economía ─────────────────────────────────────────────────────────────
    fun getBalance(uuid: UUID): Double
    /**
     * No range check on amount happens at this API layer. Any handling of zero or negative amounts
     * is left to EconomyService, and the Boolean it returns is passed through unchanged.
     */
    fun deposit(uuid: UUID, amount: Double): Boolean
    /**
     * Same as deposit: the amount goes to EconomyService as given, so callers should read the
     * Boolean result rather than assume the balance changed.
     */
    fun withdraw(uuid: UUID, amount: Double): Boolean

    // ── Homes ─────────────────────────────────────────────────────────────────
    fun getHomes(uuid: UUID): Collection<Home>

    // ── Warps ─────────────────────────────────────────────────────────────────
    /**
     * Retorna todos los warps disponibles como objetos [Warp].
     */
    fun getWarps(): Collection<Warp>

    // ── i18n ──────────────────────────────────────────────────────────────────
    /**
     * Resuelve el nombre localizado de un [Material] usando el LanguageManager de AxoUtils.
     */
    fun getItemName(material: Material): String

    /**
     * Resuelve el nombre localizado de un [ItemStack] usando el LanguageManager de AxoUtils.
     */
    fun getItemName(item: ItemStack?): String

    // ── AFK Zone ─────────────────────────────────────────────────────────────
    /**
     * Verifica si el jugador está en una zona AFK.
     */
    fun isInAfkZone(player: Player): Boolean

    /**
     * Obtiene la zona AFK actual del jugador, o null si no está en una.
     */
    fun getAfkZone(player: Player): AfkZone?

    /**
     * Obtiene el tiempo restante hasta la próxima recompensa AFK.
     */
    fun getAfkTimeRemaining(player: Player): Int

    /**
     * Obtiene el tiempo transcurrido en la zona AFK.
     */
    fun getAfkTimeSpent(player: Player): Int

    /**
     * Obtiene la siguiente recompensa AFK para el jugador, o null si no hay.
     */
    fun getNextAfkReward(player: Player): AfkReward?

    /**
     * Obtiene el total de recompensas AFK del jugador.
     */
    fun getTotalAfkRewards(player: Player): Int

    /**
     * Genera una barra de progreso visual para el tiempo AFK.
     * @param totalBars Número total de caracteres en la barra
     */
    fun getAfkProgressBar(player: Player, totalBars: Int = 10): String
}
