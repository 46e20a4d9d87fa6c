/*
 * Defines the afk command, which is granted to everyone by default and passes the calling player
 * to the shared AfkService to flip their AFK state.
 */
package org.bralevan.axoutils.modules.afk

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class AfkCommand(
    private val service: AfkService
) : BaseCommand(
    name = "afk",
    permission = "axoutils.afk.use",
    description = "Alterna tu estado de inactividad (AFK)",
    defaultPermission = PermissionDefault.TRUE
) {
    
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            service.toggleAfk(player)
        }
    }
}
