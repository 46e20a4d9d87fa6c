/*
 * Defines the cartography command, with the alias cartographytable and operators as the default,
 * which opens a cartography table window for the sender without needing a real table.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class CartographyCommand : BaseCommand("cartography", "axoutils.utility.cartography",
    aliases = listOf("cartographytable"), description = "Abre una mesa de cartografía virtual",
    defaultPermission = PermissionDefault.OP) {

    override fun execute(context: CommandContext) {
        context.requirePlayer { player -> player.openCartographyTable(null, true) }
    }
}
