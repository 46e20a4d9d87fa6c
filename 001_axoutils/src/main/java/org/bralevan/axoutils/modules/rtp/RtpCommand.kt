package org.bralevan.axoutils.modules.rtp

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

/**
 * PermissionDefault.TRUE grants this to every player unless denied elsewhere.
 */
class RtpCommand(private val rtpService: RtpService) : BaseCommand(
    name = "rtp",
    permission = "axoutils.teleport.rtp",
    aliases = listOf("wild", "randomtp"),
    description = "Teletranspórtate a una ubicación aleatoria y segura del mundo",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        // Always uses rtp's default radii of 100 to 2500 blocks.
        context.requirePlayer { player ->
            rtpService.rtp(player)
        }
    }
}
