/*
 * Pulls every online player except the sender to the sender's current location with no delay. Each
 * moved player gets a message, and the sender then gets the total. Everything runs inside
 * requirePlayer's block, which receives the sender as a player.
 */
package org.bralevan.axoutils.modules.teleport

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit

class TpAllCommand(private val service: TeleportService) : BaseCommand(
    name = "tpall",
    permission = "axoutils.admin.tpall",
    description = "Teletransporta a todos los jugadores hacia tu posición",
    usage = "/tpall"
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            var count = 0
            for (target in Bukkit.getOnlinePlayers()) {
                // Comparing UUIDs leaves the sender out of the count, so with five players online,
                // count ends at 4.
                if (target.uniqueId != player.uniqueId) {
                    service.teleport(target, player.location, delaySeconds = 0)
                    context.sendTo(target, "<yellow>Has sido teletransportado hacia el staff <gold>${player.name}</gold>.</yellow>")
                    count++
                }
            }
            context.send("<green>Se han teletransportado <yellow>$count</yellow> jugadores hacia tu ubicación.</green>")
        }
    }
}
