/*
 * Sends a player to a saved warp after a three-second delay, or lists warp names when no argument
 * is given. The checks run in order: the warp must exist, the player must hold its permission if
 * it has one, and its world must be loaded, because a Location needs a World object. Tab
 * completion filters warp names by the typed prefix.
 */
package org.bralevan.axoutils.modules.teleport

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.permissions.PermissionDefault

class WarpCommand(private val service: TeleportService) : BaseCommand(
    name = "warp",
    permission = "axoutils.teleport.warp",
    description = "Teletranspórtate a un warp guardado",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val name = context.getArgOrNull(0)
            if (name == null) {
                // Each separator closes one gold name and opens the next, while the surrounding
                // message adds the first opening tag and the last closing tag. An empty list shows
                // "Ninguno" instead.
                val list = service.getWarpNames().joinToString("<gray>, </gray><gold>")
                context.send("<yellow>Warps disponibles:</yellow> <gold>${list.ifEmpty { "Ninguno" }}</gold>")
                return@requirePlayer
            }

            val warp = service.getWarp(name)
            if (warp == null) {
                context.send("<red>El warp '<gold>$name</gold>' no existe.</red>")
                return@requirePlayer
            }

            // A warp with no permission set is open to anyone allowed to run /warp.
            warp.permission?.let {
                if (!player.hasPermission(it)) {
                    context.send("<red>No tienes permiso para viajar a este warp.</red>")
                    return@requirePlayer
                }
            }

            val world = Bukkit.getWorld(warp.world)
            if (world == null) {
                context.send("<red>El mundo de este warp no está cargado.</red>")
                return@requirePlayer
            }

            val loc = Location(world, warp.x, warp.y, warp.z, warp.yaw, warp.pitch)
            service.teleport(player, loc, delaySeconds = 3)
        }
    }

    override fun tabComplete(context: CommandContext): List<String> {
        return if (context.args.size == 1) {
            // The typed prefix is lowercased, then compared with a case-sensitive startsWith
            // against the names as the service returns them.
            val query = context.args[0].lowercase()
            service.getWarpNames().filter { it.startsWith(query) }
        } else {
            emptyList()
        }
    }
}
