/*
 * Handles /spawn, granted to everyone by default: it fetches the spawn from the service, warns
 * admins when no custom spawn is set, and teleports the player after the service's warmup delay.
 */
package org.bralevan.axoutils.modules.teleport

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class SpawnCommand(private val service: TeleportService) :
    BaseCommand(
        name = "spawn",
        permission = "axoutils.teleport.spawn",
        description = "Teletranspórtate al punto de spawn del servidor",
        defaultPermission = PermissionDefault.TRUE
    ) {

    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val spawn = service.getSpawn()
            // With a null spawn the player is told to contact an admin and no teleport starts.
            if (spawn == null) {
                context.send("<red>No se encontró el punto de spawn del servidor. Contacta a un administrador.</red>")
                return@requirePlayer
            }

            // The warning goes only to holders of the setspawn permission when no custom spawn
            // exists, and the teleport still goes to the location getSpawn returned.
            if (!service.hasCustomSpawn() && player.hasPermission("axoutils.admin.setspawn")) {
                context.send("<yellow>Aviso: No se ha establecido un spawn global con /setspawn aún. Teletransportando al spawn por defecto del mundo principal.</yellow>")
            }

            service.teleport(player, spawn, delaySeconds = service.warmupSeconds)
        }
    }
}
