/*
 * Handles /sethome for players: the first argument, or "home" when none is typed, is passed to
 * setHome inside the withHomes callback, and its result picks the reply.
 */
package org.bralevan.axoutils.modules.home

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class SetHomeCommand(private val service: HomeService) : BaseCommand(
    name = "sethome",
    permission = "axoutils.home.set",
    description = "Establece un nuevo hogar en tu posición",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val name = context.getArgOrNull(0) ?: "home"

            service.withHomes(player) { _ ->
                if (service.setHome(player, name)) {
                    context.send("<green>¡Hogar '<gold>$name</gold>' guardado correctamente!</green>")
                } else {
                    // Any false result from setHome is reported as the home limit, so the message
                    // reads getMaxHomes for this player.
                    val maxHomes = service.getMaxHomes(player)
                    context.send("<red>Has alcanzado tu límite máximo de hogares (<gold>$maxHomes</gold>).</red>")
                }
            }
        }
    }
}
