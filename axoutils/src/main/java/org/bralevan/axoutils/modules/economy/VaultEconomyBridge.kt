/*
 * Exposes EconomyService to Vault by implementing the Economy interface, keyed by player UUID.
 * Name-based overloads turn the name into an OfflinePlayer through Bukkit, and world-taking
 * overloads ignore the world, so each family of overloads ends in one OfflinePlayer method.
 * Withdrawals and deposits map the service's boolean result to a SUCCESS or FAILURE response, and
 * the balance is read after the call. Every bank operation answers NOT_IMPLEMENTED, and account
 * creation always reports false.
 */
package org.bralevan.axoutils.modules.economy

import net.milkbowl.vault.economy.Economy
import net.milkbowl.vault.economy.EconomyResponse
import net.milkbowl.vault.economy.EconomyResponse.ResponseType
import org.bukkit.Bukkit
import org.bukkit.OfflinePlayer

/**
 * Proveedor de Vault sobre [EconomyService]. Una sola cuenta por jugador (sin mundos ni bancos);
 * los saldos solo existen para perfiles cargados, como en EconomyService.
 */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
class VaultEconomyBridge(private val service: EconomyService) : Economy {

    /**
     * Every name-based overload resolves its name here. This uses the name-based Bukkit lookup,
     * which is deprecated and covered by the class-level suppression.
     */
    private fun player(name: String): OfflinePlayer = Bukkit.getOfflinePlayer(name)

    /**
     * Reports zero amount and zero balance with NOT_IMPLEMENTED. This lets Vault callers tell an
     * unsupported bank call apart from a failed transaction.
     */
    private fun noBanks() = EconomyResponse(0.0, 0.0, ResponseType.NOT_IMPLEMENTED, "AxoUtils no soporta bancos.")

    override fun isEnabled(): Boolean = true
    override fun getName(): String = "AxoUtils"
    override fun hasBankSupport(): Boolean = false
    /**
     * This only tells Vault clients how many decimals to expect. The text shown for an amount
     * comes entirely from the service's format.
     */
    override fun fractionalDigits(): Int = 2
    override fun format(amount: Double): String = service.format(amount)
    override fun currencyNamePlural(): String = "Monedas"
    override fun currencyNameSingular(): String = "Moneda"

    /**
     * An account counts as existing for any player who is online or has played before. This check
     * never asks the service whether a profile is actually loaded.
     */
    override fun hasAccount(player: OfflinePlayer): Boolean = player.isOnline || player.hasPlayedBefore()
    override fun hasAccount(playerName: String): Boolean = hasAccount(player(playerName))
    override fun hasAccount(playerName: String, worldName: String?): Boolean = hasAccount(player(playerName))
    override fun hasAccount(player: OfflinePlayer, worldName: String?): Boolean = hasAccount(player)

    /**
     * All four getBalance overloads end here and read the balance from the service by UUID.
     */
    override fun getBalance(player: OfflinePlayer): Double = service.getBalance(player.uniqueId)
    override fun getBalance(playerName: String): Double = getBalance(player(playerName))
    override fun getBalance(playerName: String, world: String?): Double = getBalance(player(playerName))
    override fun getBalance(player: OfflinePlayer, world: String?): Double = getBalance(player)

    override fun has(player: OfflinePlayer, amount: Double): Boolean = service.has(player.uniqueId, amount)
    override fun has(playerName: String, amount: Double): Boolean = has(player(playerName), amount)
    override fun has(playerName: String, worldName: String?, amount: Double): Boolean = has(player(playerName), amount)
    override fun has(player: OfflinePlayer, worldName: String?, amount: Double): Boolean = has(player, amount)

    /**
     * On success, the response carries the requested amount and the balance read after the
     * withdrawal. On failure, it carries 0.0, the balance as it stands, and one message covering
     * all three possible causes.
     */
    override fun withdrawPlayer(player: OfflinePlayer, amount: Double): EconomyResponse =
        if (service.withdraw(player.uniqueId, amount)) EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null)
        else EconomyResponse(0.0, getBalance(player), ResponseType.FAILURE, "Fondos insuficientes, cantidad inválida o perfil no cargado.")
    override fun withdrawPlayer(playerName: String, amount: Double): EconomyResponse = withdrawPlayer(player(playerName), amount)
    override fun withdrawPlayer(playerName: String, worldName: String?, amount: Double): EconomyResponse = withdrawPlayer(player(playerName), amount)
    override fun withdrawPlayer(player: OfflinePlayer, worldName: String?, amount: Double): EconomyResponse = withdrawPlayer(player, amount)

    /**
     * Deposits follow the same response shape as withdrawals, with a failure message that leaves
     * out insufficient funds.
     */
    override fun depositPlayer(player: OfflinePlayer, amount: Double): EconomyResponse =
        if (service.deposit(player.uniqueId, amount)) EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null)
        else EconomyResponse(0.0, getBalance(player), ResponseType.FAILURE, "Cantidad inválida o perfil no cargado.")
    override fun depositPlayer(playerName: String, amount: Double): EconomyResponse = depositPlayer(player(playerName), amount)
    override fun depositPlayer(playerName: String, worldName: String?, amount: Double): EconomyResponse = depositPlayer(player(playerName), amount)
    override fun depositPlayer(player: OfflinePlayer, worldName: String?, amount: Double): EconomyResponse = depositPlayer(player, amount)

    override fun createBank(name: String, player: String): EconomyResponse = noBanks()
    override fun createBank(name: String, player: OfflinePlayer): EconomyResponse = noBanks()
    override fun deleteBank(name: String): EconomyResponse = noBanks()
    override fun bankBalance(name: String): EconomyResponse = noBanks()
    override fun bankHas(name: String, amount: Double): EconomyResponse = noBanks()
    override fun bankWithdraw(name: String, amount: Double): EconomyResponse = noBanks()
    override fun bankDeposit(name: String, amount: Double): EconomyResponse = noBanks()
    override fun isBankOwner(name: String, playerName: String): EconomyResponse = noBanks()
    override fun isBankOwner(name: String, player: OfflinePlayer): EconomyResponse = noBanks()
    override fun isBankMember(name: String, playerName: String): EconomyResponse = noBanks()
    override fun isBankMember(name: String, player: OfflinePlayer): EconomyResponse = noBanks()
    /**
     * Returns an empty list, which matches hasBankSupport returning false.
     */
    override fun getBanks(): List<String> = emptyList()

    // Las cuentas las crea AxoUtils al entrar el jugador; aquí no se crea ninguna.
    override fun createPlayerAccount(player: OfflinePlayer): Boolean = false
    override fun createPlayerAccount(playerName: String): Boolean = false
    override fun createPlayerAccount(playerName: String, worldName: String?): Boolean = false
    override fun createPlayerAccount(player: OfflinePlayer, worldName: String?): Boolean = false
}
