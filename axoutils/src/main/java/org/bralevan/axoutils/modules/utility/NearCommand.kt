/*
 * Lists the other players in the caller's own world who are within a radius, nearest first, with
 * each distance in whole blocks. The radius comes from the optional first argument, and only
 * player senders reach the listing.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class NearCommand : BaseCommand(
    name = "near",
    permission = "axoutils.utility.near",
    description = "Muestra una lista de jugadores cercanos y su distancia",
    usage = "/near [radio]",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val radius = (context.getArgOrNull(0)?.toIntOrNull() ?: 100).coerceIn(10, 300)
            // Only players in the same world are checked, and the caller is left out by UUID.
            val nearby = player.world.players
                .filter { it.uniqueId != player.uniqueId && it.location.distance(player.location) <= radius }
                .sortedBy { it.location.distance(player.location) }
            
            if (nearby.isEmpty()) {
                context.send("<gray>No hay ningún jugador cerca en un radio de <yellow>${radius}m</yellow>.</gray>")
            } else {
                val listStr = nearby.joinToString("<gray>, </gray>") { 
                    "<white>${it.name}</white> <gold>(${it.location.distance(player.location).toInt()}m)</gold>"
                }
                context.send("<yellow>Jugadores cercanos (<gold>${radius}m</gold>):</yellow> $listStr")
            }
        }
    }
}
