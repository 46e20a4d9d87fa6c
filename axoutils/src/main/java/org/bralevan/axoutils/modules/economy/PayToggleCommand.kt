/*
 * Flips the payEnabled flag on the caller's own profile and saves it. PayCommand reads this flag
 * to refuse incoming payments.
 */
package org.bralevan.axoutils.modules.economy

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.modules.user.UserService
import org.bukkit.permissions.PermissionDefault

class PayToggleCommand(
    private val userService: UserService
) : BaseCommand(
    name = "paytoggle",
    permission = "axoutils.economy.paytoggle",
    description = "Activa o desactiva la recepción de pagos de otros jugadores",
    defaultPermission = PermissionDefault.TRUE
) {

    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val profile = userService.getProfile(player)
            // The flag simply inverts: enabled becomes disabled and the other way round. Unlike
            // the UUID lookup in PayCommand, getProfile(player) is used here without a null check.
            profile.payEnabled = !profile.payEnabled
            userService.saveProfile(profile, true)

            val status = if (profile.payEnabled) {
                "<green>activado</green>"
            } else {
                "<red>desactivado</red>"
            }

            context.send("<yellow>Recepción de pagos $status.</yellow>")
        }
    }
}
