/*
 * Handles /warp for players. With no argument it opens the warps menu; with a name it looks the
 * warp up in WarpManager, checks the player's access, resolves the warp's location and hands it to
 * TeleportService with the configured warmup. Tab completion offers matching warp names.
 */
package org.bralevan.axoutils.modules.warp

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.modules.teleport.TeleportService
import org.bralevan.axoutils.modules.warp.gui.WarpMenuService
import org.bukkit.entity.Player
import org.bukkit.permissions.PermissionDefault

/**
 * /warp [nombre] — Teletransporta a un warp guardado o abre el menú de warps.
 */
class WarpCommand(
    private val warpManager: WarpManager,
    private val teleportService: TeleportService,
    private val menuService: WarpMenuService
) : BaseCommand(
    name = "warp",
    permission = "axoutils.teleport.warp",
    description = "Teletranspórtate a un warp guardado o abre el menú interactivo",
    defaultPermission = PermissionDefault.TRUE
) {

    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val name = context.getArgOrNull(0)
            // Without a name, the menu opens only when settings.menusEnabled is true; otherwise
            // the player just gets a notice.
            if (name == null) {
                if (!warpManager.settings.menusEnabled) {
                    return@requirePlayer context.send("<yellow>El menú interno de warps está desactivado. Usa un menú externo o /warp <nombre>.</yellow>")
                }
                menuService.openUserWarpsGui(player)
                return@requirePlayer
            }
            val warp = warpManager.getWarp(name)
                ?: return@requirePlayer context.send("<red>El warp '<gold>$name</gold>' no existe.</red>")

            // Comprobación del permiso propio del warp
            if (!warpManager.hasPermissionForWarp(player, warp)) {
                return@requirePlayer context.send("<red>No tienes permiso para viajar a este warp.</red>")
            }

            // Each failed step ends the command with its own message, in this order: unknown name,
            // missing warp permission, then a world that toLocation cannot find loaded.
            val loc = warp.toLocation()
                ?: return@requirePlayer context.send("<red>El mundo de este warp ('${warp.world}') no está cargado.</red>")

            // Teletransporte mediante TeleportService con la espera de modulos/teleport.yml
            teleportService.teleport(player, loc, delaySeconds = teleportService.warmupSeconds)
        }
    }

    override fun tabComplete(context: CommandContext): List<String> {
        if (context.args.size == 1) {
            val player = context.sender as? Player
            val query = context.args[0].lowercase()
            // Players are offered only warps from getWarpsForPlayer; the console and other
            // non-player senders get every name.
            val availableWarps = if (player != null) {
                warpManager.getWarpsForPlayer(player).map { it.name }
            } else {
                warpManager.getWarpNames().toList()
            }
            // Both sides are lowercased, so typing "Sp" still suggests "Spawn".
            return availableWarps.filter { it.lowercase().startsWith(query) }
        }
        return emptyList()
    }
}
