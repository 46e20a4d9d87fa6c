/*
 * Defines /chattoggle, which every player holds by default. It flips the player's chatEnabled
 * flag, saves the profile asynchronously and reports the state now in effect. requirePlayer wraps
 * the body, and the status text is built after the flip, so it shows the new value.
 */
package org.bralevan.axoutils.modules.chat

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.modules.user.UserService
import org.bukkit.permissions.PermissionDefault

class ChatToggleCommand(
    private val userService: UserService
) : BaseCommand(
    name = "chattoggle",
    permission = "axoutils.chat.toggle",
    description = "Activa o desactiva la visibilidad del chat general para ti",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val profile = userService.getProfile(player)
            profile.chatEnabled = !profile.chatEnabled
            userService.saveProfile(profile, async = true)

            val status = if (profile.chatEnabled) "<green>activado</green>" else "<red>desactivado</red>"
            context.send("<yellow>Chat general $status.</yellow>")
        }
    }
}
