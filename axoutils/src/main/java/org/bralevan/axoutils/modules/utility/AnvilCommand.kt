/*
 * Defines the anvil command, which is granted to operators by default and opens an anvil window
 * for the sending player; the null location and true force flag mean no real anvil block is
 * needed.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class AnvilCommand : BaseCommand("anvil", "axoutils.utility.anvil",
    description = "Abre un yunque virtual", defaultPermission = PermissionDefault.OP) {

    override fun execute(context: CommandContext) {
        context.requirePlayer { player -> player.openAnvil(null, true) }
    }
}
