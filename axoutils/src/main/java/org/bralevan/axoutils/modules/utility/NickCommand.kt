/*
 * Sets or clears the caller's nickname, updating both the stored profile and the live display
 * name, then saves the profile.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.core.text.asComponent
import org.bralevan.axoutils.modules.user.UserService

class NickCommand(
    private val userService: UserService
) : BaseCommand(
    name = "nick",
    permission = "axoutils.utility.nick",
    description = "Establece tu apodo personalizado"
) {

    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val newNick = context.getArgOrNull(0)
            val profile = userService.getProfile(player)
            
            // No argument, or "off" or "reset" in any case, clears the nickname. Any other first
            // argument becomes the nickname exactly as typed.
            if (newNick == null || newNick.equals("off", ignoreCase = true) || newNick.equals("reset", ignoreCase = true)) {
                profile.nickname = null
                // The display name falls back to the account name.
                player.displayName(player.name.asComponent())
                context.send("<green>¡Tu apodo ha sido restablecido a tu nombre original!</green>")
            } else {
                profile.nickname = newNick
                player.displayName(newNick.asComponent())
                context.send("<green>¡Tu nuevo apodo es: <gold>$newNick</gold>!</green>")
            }
            
            // This runs after either branch, so both a set and a reset are saved.
            userService.saveProfile(profile, true)
        }
    }
}
