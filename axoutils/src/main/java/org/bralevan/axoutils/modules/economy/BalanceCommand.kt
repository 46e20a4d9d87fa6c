/*
 * Handles /balance and its aliases bal and dinero. With no argument it reports the caller's own
 * balance. With a name it first checks the balance.others permission, then looks the name up among
 * online players. Every amount comes from EconomyService.getBalance and is passed through its
 * format before being sent.
 */
package org.bralevan.axoutils.modules.economy

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.permissions.PermissionDefault

class BalanceCommand(
    private val economyService: EconomyService
) : BaseCommand(
    name = "balance",
    permission = "axoutils.economy.balance",
    aliases = listOf("bal", "dinero"),
    description = "Consulta tu saldo actual o el de otro jugador",
    defaultPermission = PermissionDefault.TRUE
) {

    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)

        if (targetName == null) {
            // Check own balance
            context.requirePlayer { player ->
                val balance = economyService.format(economyService.getBalance(player.uniqueId))
                // If the player has no profile, getBalance falls back to 0.0, so the message reads
                // $0.00 rather than an error.
                context.send("<yellow>Tu saldo actual es de: <gold><b>$balance</b></gold></yellow>")
            }
        } else {
            // Check others
            if (!context.hasPermission("axoutils.economy.balance.others")) {
                context.send("<red>No tienes permiso para ver el saldo de otros jugadores.</red>")
                return
            }

            val targetPlayer = Bukkit.getPlayer(targetName)
            if (targetPlayer == null) {
                context.send("<red>El jugador '<gold>$targetName</gold>' no fue encontrado.</red>")
                return
            }

            val balance = economyService.format(economyService.getBalance(targetPlayer.uniqueId))
            context.send("<yellow>El saldo de <gold>${targetPlayer.name}</gold> es de: <gold><b>$balance</b></gold></yellow>")
        }
    }
}
