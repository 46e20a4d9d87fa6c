/*
 * Handles /back by looking up the player's stored back location in the TeleportService and, if one
 * exists, teleporting them there after the service's warm-up delay.
 */
package org.bralevan.axoutils.modules.teleport

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class BackCommand(private val service: TeleportService) :
    BaseCommand(
        name = "back",
        permission = "axoutils.teleport.back",
        description = "Regresa a tu ubicación previa o punto de muerte",
        defaultPermission = PermissionDefault.TRUE
    ) {

    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val last = service.getBackLocation(player)
            // With no stored location the command only reports this and returns early, so teleport
            // is never called with a null target.
            if (last == null) {
                context.send("<red>No tienes ninguna ubicación anterior guardada.</red>")
                return@requirePlayer
            }

            // Teleport waits the warm-up (warmupSeconds). During that wait, TeleportListener calls cancelPending
            // if the player changes block or takes damage.
            service.teleport(player, last, delaySeconds = service.warmupSeconds)
        }
    }
}
