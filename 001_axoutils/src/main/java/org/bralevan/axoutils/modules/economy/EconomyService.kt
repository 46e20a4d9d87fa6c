package org.bralevan.axoutils.modules.economy

import org.bralevan.axoutils.modules.user.UserService
import java.text.DecimalFormat
import java.util.UUID

class EconomyService(
    private val userService: UserService
) {

    /**
     * Two decimals with grouping: 1234.5 becomes "1,234.50", and format() prefixes "$", giving
     * "$1,234.50".
     */
    private val formatter = DecimalFormat("#,##0.00")

    fun getBalance(uuid: UUID): Double {
        // A missing profile reads as 0.0, so has() is false for any positive amount.
        return userService.getProfile(uuid)?.balance ?: 0.0
    }

    fun has(uuid: UUID, amount: Double): Boolean {
        return getBalance(uuid) >= amount
    }

    /**
     * Returns false and changes nothing for non-finite or non-positive amounts, or an unknown
     * profile.
     */
    fun deposit(uuid: UUID, amount: Double): Boolean {
        if (!amount.isFinite() || amount <= 0) return false
        val profile = userService.getProfile(uuid) ?: return false
        profile.balance += amount
        userService.saveProfile(profile, true)
        return true
    }

    fun withdraw(uuid: UUID, amount: Double): Boolean {
        if (!amount.isFinite() || amount <= 0) return false
        val profile = userService.getProfile(uuid) ?: return false
        // Withdraw never overdraws: a balance of 5.0 refuses a withdrawal of 10.0.
        if (profile.balance < amount) return false
        profile.balance -= amount
        userService.saveProfile(profile, true)
        return true
    }

    fun setBalance(uuid: UUID, amount: Double) {
        if (!amount.isFinite()) return
        val profile = userService.getProfile(uuid) ?: return
        // Negative values are clamped, so setBalance(-3.0) stores 0.0.
        profile.balance = amount.coerceAtLeast(0.0)
        userService.saveProfile(profile, true)
    }

    fun format(amount: Double): String {
        return "$${formatter.format(amount)}"
    }
}
