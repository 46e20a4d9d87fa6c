/*
 * Keeps money in the balance field of UserService profiles. It reads balances, formats them and
 * changes them. Deposit, withdraw and transfer follow the same order: reject non-finite or
 * non-positive amounts, load the profiles, check funds, fire an AxoEconomyTransactionEvent through
 * allowed, then change the balances and save. setBalance skips the event, and a missing profile
 * reads as 0.0.
 */
package org.bralevan.axoutils.modules.economy

import org.bralevan.axoutils.api.events.AxoEconomyTransactionEvent
import org.bralevan.axoutils.api.events.AxoEconomyTransactionEvent.Type
import org.bralevan.axoutils.modules.user.UserService
import org.bukkit.Bukkit
import java.text.DecimalFormat
import java.util.UUID

class EconomyService(
    private val userService: UserService
) {

    /**
     * The separators come from the default locale. In an English locale, 1234.5 becomes 1,234.50,
     * rounded to two decimals.
     */
    private val formatter = DecimalFormat("#,##0.00")

    fun getBalance(uuid: UUID): Double {
        return userService.getProfile(uuid)?.balance ?: 0.0
    }

    fun has(uuid: UUID, amount: Double): Boolean {
        // Amounts are not validated here. has(uuid, 0.0) is true even for a player with no
        // profile, because the balance falls back to 0.0.
        return getBalance(uuid) >= amount
    }

    fun deposit(uuid: UUID, amount: Double): Boolean {
        // isFinite is needed because NaN fails every comparison, so amount <= 0 alone would let
        // NaN through.
        if (!amount.isFinite() || amount <= 0) return false
        val profile = userService.getProfile(uuid) ?: return false
        if (!allowed(Type.DEPOSIT, null, uuid, amount, profile.balance)) return false
        profile.balance += amount
        userService.saveProfile(profile, true)
        return true
    }

    fun withdraw(uuid: UUID, amount: Double): Boolean {
        if (!amount.isFinite() || amount <= 0) return false
        val profile = userService.getProfile(uuid) ?: return false
        // Funds are checked before the event fires, so listeners only see withdrawals that can
        // succeed. For example, a balance of 10 asked for 15 returns false with no event.
        if (profile.balance < amount) return false
        if (!allowed(Type.WITHDRAW, uuid, null, amount, profile.balance)) return false
        profile.balance -= amount
        userService.saveProfile(profile, true)
        return true
    }

    /**
     * Pasa [amount] de [from] a [to] en una sola operación; false sin cambios si falta un perfil,
     * el saldo no alcanza o un listener cancela el evento.
     */
    fun transfer(from: UUID, to: UUID, amount: Double): Boolean {
        if (!amount.isFinite() || amount <= 0) return false
        val source = userService.getProfile(from) ?: return false
        val target = userService.getProfile(to) ?: return false
        if (source.balance < amount) return false
        if (!allowed(Type.TRANSFER, from, to, amount, source.balance)) return false
        // Both balances change in memory before either save, so the second save follows the first.
        source.balance -= amount
        target.balance += amount
        userService.saveProfile(source, true)
        userService.saveProfile(target, true)
        return true
    }

    /** Lanza [AxoEconomyTransactionEvent] antes del cambio; false si un listener lo cancela. */
    private fun allowed(type: Type, source: UUID?, target: UUID?, amount: Double, balanceBefore: Double): Boolean {
        val event = AxoEconomyTransactionEvent(type, source, target, amount, balanceBefore)
        Bukkit.getPluginManager().callEvent(event)
        return !event.isCancelled
    }

    fun setBalance(uuid: UUID, amount: Double): Boolean {
        if (!amount.isFinite()) return false
        val profile = userService.getProfile(uuid) ?: return false
        // No event is fired here. setBalance(uuid, -5.0) stores 0.0 and still returns true.
        profile.balance = amount.coerceAtLeast(0.0)
        userService.saveProfile(profile, true)
        return true
    }

    fun format(amount: Double): String {
        // The dollar sign is always prefixed, so format(1234.5) gives $1,234.50.
        return "$${formatter.format(amount)}"
    }
}
