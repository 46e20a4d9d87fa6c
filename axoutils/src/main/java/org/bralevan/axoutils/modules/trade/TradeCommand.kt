/*
 * Handles /trade for players: it resolves the single name argument to an online player and passes
 * both to TradeService.sendRequest, which either files a new request or accepts a crossed one,
 * while tab completion offers online names.
 */
package org.bralevan.axoutils.modules.trade

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.permissions.PermissionDefault

class TradeCommand(
    private val service: TradeService
) : BaseCommand(
    name = "trade",
    permission = "axoutils.trade.use",
    description = "Intercambia ítems de forma segura con otro jugador",
    usage = "/trade <jugador>",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val targetName = context.getArgOrNull(0)
            if (targetName == null) {
                context.send("<red>Uso: /trade <jugador></red>")
                return@requirePlayer
            }
            // Bukkit.getPlayer matches names loosely, so a partial name can still resolve to an
            // online player.
            val target = Bukkit.getPlayer(targetName)
            if (target == null || !target.isOnline) {
                context.send("<red>El jugador no está en línea.</red>")
                return@requirePlayer
            }
            service.sendRequest(player, target)
        }
    }

    override fun tabComplete(context: CommandContext): List<String> {
        return if (context.args.size == 1) {
            // Case-insensitive prefix match on the first argument, e.g. "al" offers "Alex"; later
            // arguments get no suggestions.
            Bukkit.getOnlinePlayers().map { it.name }.filter { it.startsWith(context.args[0], ignoreCase = true) }
        } else {
            emptyList()
        }
    }
}
