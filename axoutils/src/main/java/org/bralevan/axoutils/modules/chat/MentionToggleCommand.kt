/*
 * Flips the caller's mentionsEnabled flag on their profile, saves the profile with async = true
 * and reports the new state.
 */
package org.bralevan.axoutils.modules.chat

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.modules.user.UserService
import org.bukkit.permissions.PermissionDefault

/**
 * Comando de usuario para alternar las alertas cuando mencionan al jugador.
 */
class MentionToggleCommand(private val userService: UserService) : BaseCommand(
    name = "mentiontoggle",
    permission = "axoutils.chat.mentiontoggle",
    description = "Activa o desactiva las alertas sonoras al ser mencionado",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val profile = userService.getProfile(player)
            
            profile.mentionsEnabled = !profile.mentionsEnabled
            // The save is requested after the in-memory flip, and the reply below reads that
            // in-memory flag.
            userService.saveProfile(profile, async = true)
            
            // The status shows the value after the flip, so a player who had alerts on reads
            // "desactivadas".
            val status = if (profile.mentionsEnabled) "<green>activadas</green>" else "<red>desactivadas</red>"
            context.send("<yellow>Alertas de menciones $status.</yellow>")
        }
    }
}
