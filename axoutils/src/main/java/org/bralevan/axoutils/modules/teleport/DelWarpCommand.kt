/*
 * Handles /delwarp: it reads the warp name from the first argument, asks the teleport service to
 * delete it, and reports success or absence based on the boolean the service returns.
 */
package org.bralevan.axoutils.modules.teleport

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext

class DelWarpCommand(private val service: TeleportService) :
    BaseCommand(
        name = "delwarp",
        permission = "axoutils.admin.delwarp",
        description = "Elimina un warp existente"
    ) {

    override fun execute(context: CommandContext) {
        val name = context.getArgOrNull(0)
        // A missing first argument only sends the usage hint, and nothing is deleted.
        if (name == null) {
            context.send("<red>Uso: /delwarp <nombre></red>")
            return
        }

        val deleted = service.deleteWarp(name)
        if (deleted) {
            context.send("<green>Warp '<gold>$name</gold>' eliminado correctamente.</green>")
        } else {
            context.send("<red>El warp '<gold>$name</gold>' no existe.</red>")
        }
    }
}
