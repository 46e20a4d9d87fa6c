/*
 * Routes /warps by its first argument. "admin" opens the admin menu for players with either admin
 * permission when admin menus are enabled. "reload" re-reads the warps through the manager for any
 * sender with those permissions. Any other input opens the player menu when menus are enabled. Tab
 * completion offers the two subcommands, and only to the same admins.
 */
package org.bralevan.axoutils.modules.warp

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.modules.warp.gui.WarpMenuService
import org.bukkit.permissions.PermissionDefault

/**
 * Everyone can open the menu by default. The admin and reload subcommands need
 * axoutils.warps.admin or axoutils.admin.
 */
class WarpsCommand(
    private val warpManager: WarpManager,
    private val menuService: WarpMenuService
) : BaseCommand(
    name = "warps",
    permission = "axoutils.teleport.warp",
    description = "Menú principal de warps y gestión administrativa",
    defaultPermission = PermissionDefault.TRUE
) {

    override fun execute(context: CommandContext) {
        // Lowercased so subcommands match in any case. With no argument this is null and the user
        // menu opens.
        val subcommand = context.getArgOrNull(0)?.lowercase()

        // The permission check comes before the settings flag, so a non-admin gets the permission
        // message even when the admin menu is disabled.
        if (subcommand == "admin") {
            context.requirePlayer { player ->
                if (!player.hasPermission("axoutils.warps.admin") && !player.hasPermission("axoutils.admin")) {
                    context.send("<red>No tienes permiso para acceder al menú de administración de warps.</red>")
                    return@requirePlayer
                }
                if (!warpManager.settings.adminMenusEnabled) {
                    context.send("<yellow>El menú administrativo interno de warps está desactivado.</yellow>")
                    return@requirePlayer
                }
                menuService.openAdminWarpsGui(player)
            }
        } else if (subcommand == "reload") {
            // The sender is checked directly instead of going through requirePlayer, so a sender
            // that is not a player can also reload if it holds either permission.
            if (!context.sender.hasPermission("axoutils.warps.admin") && !context.sender.hasPermission("axoutils.admin")) {
                context.send("<red>No tienes permiso para recargar los warps.</red>")
                return
            }
            // The success message is sent only after reload() returns.
            warpManager.reload()
            context.send("<green>¡Warps y configuración recargados exitosamente en caliente desde warps.yml!</green>")
        } else {
            // An unknown subcommand such as "/warps foo" falls through to the user menu, the same
            // as no argument.
            context.requirePlayer { player ->
                if (!warpManager.settings.menusEnabled) {
                    context.send("<yellow>El menú interno de warps está desactivado. Usa un menú externo o /warp <nombre>.</yellow>")
                    return@requirePlayer
                }
                menuService.openUserWarpsGui(player)
            }
        }
    }

    /**
     * Suggestions appear only for the first argument and only for admins. Prefix matching is
     * case-insensitive, so "RE" suggests reload.
     */
    override fun tabComplete(context: CommandContext): List<String> {
        if (context.args.size == 1) {
            val suggestions = mutableListOf<String>()
            if (context.sender.hasPermission("axoutils.warps.admin") || context.sender.hasPermission("axoutils.admin")) {
                suggestions.add("admin")
                suggestions.add("reload")
            }
            // An empty first argument matches both subcommands, and "ad" matches only admin. For
            // non-admins the list is empty, so nothing is suggested.
            val input = context.args[0].lowercase()
            return suggestions.filter { it.startsWith(input) }
        }
        return emptyList()
    }
}
