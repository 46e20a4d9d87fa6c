/*
 * Handles /pay <player> <amount> for the sending player. It checks, in order: the arguments, that
 * the target is online and is not the sender, that the target accepts payments unless the sender
 * holds the paytoggle bypass, and that the sender has enough funds. Only then does a single
 * EconomyService.transfer move the money. Each failed check sends one message and leaves the
 * requirePlayer block, so balances are untouched. On success both players are told the formatted
 * amount.
 */
package org.bralevan.axoutils.modules.economy

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.core.text.sendMsg
import org.bralevan.axoutils.modules.user.UserService
import org.bukkit.Bukkit
import org.bukkit.permissions.PermissionDefault

class PayCommand(
    private val economyService: EconomyService,
    private val userService: UserService
) : BaseCommand(
    name = "pay",
    permission = "axoutils.economy.pay",
    description = "Transfiere dinero a otro jugador",
    defaultPermission = PermissionDefault.TRUE
) {

    override fun execute(context: CommandContext) {
        context.requirePlayer { sender ->
            val targetName = context.getArgOrNull(0)
            val amount = context.getDoubleOrNull(1)

            // This rejects a missing name, an unparsed amount, NaN, infinity, zero and negatives.
            // For example, "/pay Bob -5" only shows the usage line.
            if (targetName == null || amount == null || !amount.isFinite() || amount <= 0) {
                context.send("<red>Uso: /pay <jugador> <cantidad></red>")
                return@requirePlayer
            }

            val targetPlayer = Bukkit.getPlayer(targetName)
            if (targetPlayer == null || !targetPlayer.isOnline) {
                context.send("<red>El jugador '<gold>$targetName</gold>' no está conectado.</red>")
                return@requirePlayer
            }

            // Players are compared by UUID, so a self-payment is caught even when the name was
            // typed in different case.
            if (targetPlayer.uniqueId == sender.uniqueId) {
                context.send("<red>No puedes transferirte dinero a ti mismo.</red>")
                return@requirePlayer
            }

            // Verificar si el jugador tiene el pago activado
            val targetProfile = userService.getProfile(targetPlayer.uniqueId)
            // A target whose profile is not loaded is not refused here. transfer then returns
            // false for them and the sender sees the "nothing charged" message.
            if (targetProfile != null && !targetProfile.payEnabled && !sender.hasPermission("axoutils.bypass.paytoggle")) {
                context.send("<red>Este jugador tiene las transferencias de dinero desactivadas.</red>")
                return@requirePlayer
            }

            // If the sender's balance is too low or the sender has no profile, both balances stay
            // untouched.
            if (!economyService.has(sender.uniqueId, amount)) {
                context.send("<red>No tienes suficiente saldo para realizar esta transferencia.</red>")
                return@requirePlayer
            }

            // Una sola transferencia mueve ambos saldos; si falla (perfil no cargado o evento
            // cancelado) no se cobra nada.
            if (!economyService.transfer(sender.uniqueId, targetPlayer.uniqueId, amount)) {
                context.send("<red>No se pudo completar la transferencia; no se te ha cobrado nada.</red>")
                return@requirePlayer
            }
            // The requested amount is formatted once and reused in both messages. For example, 2.5
            // shows as $2.50.
            val formatted = economyService.format(amount)

            context.send("<green>Has enviado <gold>$formatted</gold> a <gold>${targetPlayer.name}</gold>.</green>")
            // The target is messaged directly through the sendMsg extension, since context.send
            // only reaches the sender.
            targetPlayer.sendMsg("<green>Has recibido <gold>$formatted</gold> de parte de <gold>${sender.name}</gold>.</green>")
        }
    }
}
