/*
 * Teleports the calling player onto the highest block in their current column while keeping the
 * direction they face. The logic runs inside context.requirePlayer, and the command's permission
 * defaults to operators only.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class TopCommand : BaseCommand(
    "top",
    "axoutils.utility.top",
    description = "Teletranspórtate a la superficie más alta sobre tu posición",
    defaultPermission = PermissionDefault.OP
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val world = player.world
            val highestBlock = world.getHighestBlockAt(player.location)

            // Añadir 0.5 en X y Z para centrar al jugador y 1.0 en Y por encima del bloque
            val loc = highestBlock.location.add(0.5, 1.0, 0.5)
            // Block locations carry zero yaw and pitch, so the player's view direction is copied
            // to avoid snapping their camera.
            loc.yaw = player.location.yaw
            loc.pitch = player.location.pitch

            // teleportAsync returns without waiting, so the confirmation can be sent before the
            // teleport completes.
            player.teleportAsync(loc)
            context.send("<green>¡Teletransportado a la superficie más alta!</green>")
        }
    }
}
