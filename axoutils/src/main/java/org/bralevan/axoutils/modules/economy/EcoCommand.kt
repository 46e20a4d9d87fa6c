/*
 * Runs the admin /eco command: it reads an action, a player name and an optional amount, then
 * sends set, give, take or reset to EconomyService for an online player. Checks run in order and
 * each failure returns early with a message: first a missing action or name, then an offline
 * target, then the amount rules for that action. Each service call returns a boolean, where false
 * gives an error and true a confirmation using the service's currency format. Give and take go
 * through deposit and withdraw, which can be vetoed by a transaction event, while set and reset
 * write the balance directly.
 */
package org.bralevan.axoutils.modules.economy

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit

class EcoCommand(
    private val economyService: EconomyService
) : BaseCommand(
    name = "eco",
    permission = "axoutils.admin.eco",
    description = "Administra el balance económico de los jugadores"
) {

    /**
     * Action and player are required for every action. The amount is parsed up front but only set,
     * give and take read it, so reset ignores any third argument.
     */
    override fun execute(context: CommandContext) {
        // Lowercasing lets "GIVE" or "Give" match the branches below.
        val action = context.getArgOrNull(0)?.lowercase()
        val targetName = context.getArgOrNull(1)
        // Null when the third argument is absent, so reset needs no amount.
        val amount = context.getDoubleOrNull(2)

        if (action == null || targetName == null) {
            context.send("<red>Uso: /eco <give|take|set|reset> <jugador> [cantidad]</red>")
            return
        }

        // The target must be online. Offline players cannot be adjusted through this command.
        val target = Bukkit.getPlayer(targetName)
        if (target == null) {
            context.send("<red>El jugador '<gold>$targetName</gold>' no está en línea.</red>")
            return
        }

        when (action) {
            "set" -> {
                // Set accepts zero, unlike give and take. NaN and infinities are rejected here
                // before reaching the service.
                if (amount == null || !amount.isFinite() || amount < 0) {
                    context.send("<red>Especifica una cantidad válida.</red>")
                    return
                }
                // The amount is already finite and non-negative here, so a false result can only
                // mean the profile was not found.
                if (!economyService.setBalance(target.uniqueId, amount)) {
                    context.send("<red>No se pudo cambiar el saldo de <gold>${target.name}</gold> (perfil no cargado).</red>")
                    return
                }
                context.send("<green>El saldo de <gold>${target.name}</gold> se ha establecido en <gold>${economyService.format(amount)}</gold>.</green>")
            }
            "give" -> {
                if (amount == null || !amount.isFinite() || amount <= 0) {
                    context.send("<red>Especifica una cantidad válida.</red>")
                    return
                }
                // Deposit also returns false when a listener cancels the transaction event.
                if (!economyService.deposit(target.uniqueId, amount)) {
                    context.send("<red>No se pudo cambiar el saldo de <gold>${target.name}</gold> (perfil no cargado).</red>")
                    return
                }
                context.send("<green>Se han añadido <gold>${economyService.format(amount)}</gold> a <gold>${target.name}</gold>.</green>")
            }
            "take" -> {
                if (amount == null || !amount.isFinite() || amount <= 0) {
                    context.send("<red>Especifica una cantidad válida.</red>")
                    return
                }
                // False covers an unknown profile, a cancelled event or too little money; a
                // balance of 5.0 refuses take 10.0 instead of going negative.
                if (!economyService.withdraw(target.uniqueId, amount)) {
                    context.send("<red>No se pudo retirar <gold>${economyService.format(amount)}</gold> de <gold>${target.name}</gold> (saldo insuficiente o perfil no cargado).</red>")
                    return
                }
                context.send("<green>Se han retirado <gold>${economyService.format(amount)}</gold> de <gold>${target.name}</gold>.</green>")
            }
            "reset" -> {
                // Writes 0.0 directly, the same result as "set <player> 0".
                if (!economyService.setBalance(target.uniqueId, 0.0)) {
                    context.send("<red>No se pudo cambiar el saldo de <gold>${target.name}</gold> (perfil no cargado).</red>")
                    return
                }
                // The fixed text matches what format(0.0) would produce, "$0.00".
                context.send("<green>El saldo de <gold>${target.name}</gold> ha sido reiniciado a \$0.00.</green>")
            }
            else -> {
                // Reached only once a valid online target exists, so an unknown action with an
                // offline player gets the offline message instead.
                context.send("<red>Acción desconocida. Usa give, take, set o reset.</red>")
            }
        }
    }
}
