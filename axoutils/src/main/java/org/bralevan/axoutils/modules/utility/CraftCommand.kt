/*
 * Registers an operator-default command that opens a virtual crafting grid for the sending player.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class CraftCommand : BaseCommand(
    name = "craft",
    permission = "axoutils.utility.craft",
    aliases = listOf("workbench", "wb"),
    description = "Abre una mesa de crafteo virtual",
    defaultPermission = PermissionDefault.OP
) {
    override fun execute(context: CommandContext) {
        // Null uses the player's own location, and true opens the grid even with no crafting table
        // there.
        context.requirePlayer { player ->
            player.openWorkbench(null, true)
        }
    }
}
