/*
 * Handles /delwarp: the first argument goes to WarpManager.deleteWarp, whose Boolean result picks
 * between the success message and the not-found message. A missing argument only prints the usage
 * line, and tab completion suggests warp names for the first argument.
 */
package org.bralevan.axoutils.modules.warp

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

/**
 * /delwarp <nombre> — Elimina un warp existente.
 */
class DelWarpCommand(private val warpManager: WarpManager) : BaseCommand(
    name = "delwarp",
    permission = "axoutils.warps.admin",
    description = "Elimina un warp existente",
    defaultPermission = PermissionDefault.OP
) {

    override fun execute(context: CommandContext) {
        val name = context.getArgOrNull(0)
            ?: return context.send("<red>Uso: /delwarp <nombre></red>")

        if (warpManager.deleteWarp(name)) {
            context.send("<green>Warp '<gold>$name</gold>' eliminado correctamente.</green>")
        } else {
            context.send("<red>El warp '<gold>$name</gold>' no existe.</red>")
        }
    }

    override fun tabComplete(context: CommandContext): List<String> {
        if (context.args.size == 1) {
            // Only the typed prefix is lowercased, so "Sp" matches a stored name starting with
            // "sp".
            val query = context.args[0].lowercase()
            return warpManager.getWarpNames().filter { it.startsWith(query) }
        }
        return emptyList()
    }
}
