/*
 * Adds the tpaccept command (alias tpyes), open to all players by default, which hands the player
 * who runs it to TeleportService.acceptTpa.
 */
package org.bralevan.axoutils.modules.teleport

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class TpAcceptCommand(
    private val service: TeleportService,
) : BaseCommand(
    name        = "tpaccept",
    permission  = "axoutils.teleport.tpaccept",
    aliases     = listOf("tpyes"),
    description = "Acepta una solicitud de teletransporte pendiente",
    defaultPermission     = PermissionDefault.TRUE,
) {
    override fun execute(context: CommandContext) {
        // acceptTpa removes the request before checking its expiry. A "here" request moves the
        // accepting player; any other request moves the requester, after the warmup.
        context.requirePlayer { player -> service.acceptTpa(player) }
    }
}
