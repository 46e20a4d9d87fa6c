/*
 * A command any player may use by default flips their own announcement setting, saves the profile
 * and reports the new state.
 */
package org.bralevan.axoutils.modules.announcement

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.modules.user.UserService
import org.bukkit.permissions.PermissionDefault

class AnnounceToggleCommand(private val userService: UserService) : BaseCommand(
    name = "announcetoggle",
    permission = "axoutils.announcement.toggle",
    description = "Activa o desactiva la recepción de anuncios periódicos",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val profile = userService.getProfile(player)
            // Toggling rather than setting means each call reverses the last one. Two runs in a
            // row put the player back where they started.
            profile.announcementsEnabled = !profile.announcementsEnabled
            userService.saveProfile(profile, true)
            // The message is built from the flag after the flip, so it shows the new state.
            val status = if (profile.announcementsEnabled) "<green>activados</green>" else "<red>desactivados</red>"
            context.send("<yellow>Anuncios automáticos $status.</yellow>")
        }
    }
}
