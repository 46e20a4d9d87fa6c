/*
 * Toggles socialSpyEnabled on the calling player's profile, saves it with async = true and reports
 * the new state. Unlike the other chat toggles, it passes no defaultPermission, so who may use
 * axoutils.admin.socialspy rests on BaseCommand's default.
 */
package org.bralevan.axoutils.modules.chat

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.modules.user.UserService

/**
 * Comando administrativo para activar o desactivar el espionaje de mensajes privados (SocialSpy) del jugador que lo ejecuta.
 */
class SocialSpyCommand(private val userService: UserService) : BaseCommand(
    name = "socialspy",
    permission = "axoutils.admin.socialspy",
    aliases = listOf("spy"),
    description = "Alterna el espionaje de mensajes privados para el staff"
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val profile = userService.getProfile(player)
            
            profile.socialSpyEnabled = !profile.socialSpyEnabled
            userService.saveProfile(profile, async = true)
            
            // The status reflects the flag after the flip, the same value handed to saveProfile.
            val status = if (profile.socialSpyEnabled) "<green>activado</green>" else "<red>desactivado</red>"
            context.send("<yellow>SocialSpy $status.</yellow>")
        }
    }
}
