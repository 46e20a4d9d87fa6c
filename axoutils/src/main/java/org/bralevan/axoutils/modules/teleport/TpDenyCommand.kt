/*
 * Lets a player reject a pending teleport request by passing themselves to the service's denyTpa.
 * It takes no arguments, also answers to /tpno, and is granted to everyone by default.
 */
package org.bralevan.axoutils.modules.teleport

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class TpDenyCommand(private val service: TeleportService) : BaseCommand(
    name = "tpdeny",
    permission = "axoutils.teleport.tpdeny",
    aliases = listOf("tpno"),
    description = "Rechaza una solicitud de teletransporte pendiente",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            service.denyTpa(player)
        }
    }
}
