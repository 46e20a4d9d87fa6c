/*
 * Flips the caller's pmEnabled flag on their profile, saves it with async = true and tells the
 * player whether private messages are now on or off.
 */
package org.bralevan.axoutils.modules.chat

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.modules.user.UserService
import org.bukkit.permissions.PermissionDefault

/**
 * Comando de usuario para activar o desactivar la recepción de mensajes privados de otros jugadores.
 */
class MsgToggleCommand(private val userService: UserService) : BaseCommand(
    name = "msgtoggle",
    permission = "axoutils.chat.msgtoggle",
    description = "Activa o desactiva la recepción de mensajes privados",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val profile = userService.getProfile(player)
            
            profile.pmEnabled = !profile.pmEnabled
            userService.saveProfile(profile, async = true)
            
            // The word is chosen after the flip, so a player who had messages on sees
            // "desactivados".
            val status = if (profile.pmEnabled) "<green>activados</green>" else "<red>desactivados</red>"
            context.send("<yellow>Mensajes privados $status.</yellow>")
        }
    }
}
