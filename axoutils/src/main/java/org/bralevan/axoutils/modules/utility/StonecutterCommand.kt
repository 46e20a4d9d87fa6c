/*
 * Opens a virtual stonecutter for the calling player, with no block location and the force flag
 * set. The permission defaults to operators only.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class StonecutterCommand : BaseCommand(
    name = "stonecutter",
    permission = "axoutils.utility.stonecutter",
    description = "Abre un cortapiedras virtual",
    defaultPermission = PermissionDefault.OP
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            player.openStonecutter(null, true)
        }
    }
}
