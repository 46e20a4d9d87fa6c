/*
 * Handles /setwarp: it builds a Warp from the player's current position and rotation, named by the
 * first argument with an optional permission from the second, then saves it through the teleport
 * service.
 */
package org.bralevan.axoutils.modules.teleport

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.modules.warp.Warp

class SetWarpCommand(private val service: TeleportService) :
    BaseCommand(
        name = "setwarp",
        permission = "axoutils.admin.setwarp",
        description = "Crea un nuevo warp"
    ) {

    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val name = context.getArgOrNull(0)
            if (name == null) {
                context.send("<red>Uso: /setwarp <nombre> [permiso]</red>")
                // return@requirePlayer leaves only the lambda, so no warp is built or saved
                // without a name.
                return@requirePlayer
            }

            val perm = context.getArgOrNull(1)
            val loc = player.location

            // A location with no world stores the name "world", and perm stays null when no second
            // argument is given.
            val warp = Warp(
                name = name,
                world = loc.world?.name ?: "world",
                x = loc.x,
                y = loc.y,
                z = loc.z,
                yaw = loc.yaw,
                pitch = loc.pitch,
                permission = perm
            )

            service.setWarp(warp)
            context.send("<green>¡Warp '<gold>$name</gold>' guardado exitosamente!</green>")
        }
    }
}
