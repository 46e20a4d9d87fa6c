/*
 * Opens a virtual grindstone for the player who runs the command, and operators hold its
 * permission by default.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class GrindstoneCommand : BaseCommand(
    name = "grindstone",
    permission = "axoutils.utility.grindstone",
    usage = "Abre una afiladora virtual",
    defaultPermission = PermissionDefault.OP
) {
    override fun execute(context: CommandContext) {
        // Only player senders get here, and the grindstone opens with no location and the force
        // flag set.
        context.requirePlayer { player ->
            player.openGrindstone(null, true)
        }
    }
}
