/*
 * Opens a virtual smithing table for the calling player, with no block location and the force flag
 * set. By default, only operators hold the permission.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class SmithingCommand : BaseCommand(
    name = "smithing",
    permission = "axoutils.utility.smithing",
    description = "Abre una mesa de herrería virtual",
    aliases = listOf("smithingtable"),
    defaultPermission = PermissionDefault.OP
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            player.openSmithingTable(null, true)
        }
    }
}
