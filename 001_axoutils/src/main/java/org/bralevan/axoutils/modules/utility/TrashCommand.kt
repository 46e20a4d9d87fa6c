package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.core.menu.gui
import org.bukkit.permissions.PermissionDefault

class TrashCommand : BaseCommand(
    "trash",
    "axoutils.utility.trash",
    listOf("basura", "disposal"),
    description = "Abre un inventario para desechar ítems",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val menu = gui("<red>Basurero (Los ítems se eliminarán)", 4) {
                // Clicks are not cancelled, so players can place items into this menu. Nothing
                // here keeps its contents after it closes.
                cancelClicks = false
            }
            menu.open(player)
        }
    }
}
