/*
 * Opens a typed menu for the command's player, with a title localized for that player.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.core.config.localized
import org.bralevan.axoutils.core.platform.MenuTypeCompat
import org.bukkit.inventory.MenuType

internal fun openWorkstation(
    context: CommandContext,
    menuType: MenuType.Typed<*, *>,
    titleKey: String,
) {
    context.requirePlayer { player ->
        runCatching {
            MenuTypeCompat.open(player, menuType, localized(player, titleKey))
        }.onFailure {
            context.sendLocalized("localized.utility_workstationcommands.m001")
        }
    }
}
