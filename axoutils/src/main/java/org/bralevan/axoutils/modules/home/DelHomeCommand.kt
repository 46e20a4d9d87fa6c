/*
 * Implements /delhome, a player-only command. It takes the home name from the first argument and
 * prints a usage hint if the name is missing. Otherwise it asks the home service to delete that
 * home, and it reports success or "not found" based on the boolean that deleteHome returns.
 */
package org.bralevan.axoutils.modules.home

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class DelHomeCommand(private val service: HomeService) : BaseCommand(
    name = "delhome",
    permission = "axoutils.home.del",
    description = "Elimina un hogar existente",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val name = context.getArgOrNull(0) ?: run {
                context.send("<red>Uso: /delhome <nombre></red>")
                return@requirePlayer
            }

            // deleteHome is called inside the withHomes block, which ignores the list it receives;
            // the name is passed exactly as typed.
            service.withHomes(player) { _ ->
                if (service.deleteHome(player.uniqueId, name)) {
                    context.send("<green>Hogar '<gold>$name</gold>' eliminado correctamente.</green>")
                } else {
                    context.send("<red>No se encontró ningún hogar con el nombre '<gold>$name</gold>'.</red>")
                }
            }
        }
    }
}
