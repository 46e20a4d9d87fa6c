/*
 * Handles /setspawn: inside the requirePlayer block, the sender's current location is given to the
 * teleport service as the spawn, then a confirmation is sent.
 */
package org.bralevan.axoutils.modules.teleport

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext

class SetSpawnCommand(private val service: TeleportService) :
    BaseCommand(
        name = "setspawn",
        permission = "axoutils.admin.setspawn",
        description = "Establece el spawn del servidor"
    ) {

    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            service.setSpawn(player.location)
            context.send("<green>¡Punto de spawn establecido en tu ubicación actual!</green>")
        }
    }
}
