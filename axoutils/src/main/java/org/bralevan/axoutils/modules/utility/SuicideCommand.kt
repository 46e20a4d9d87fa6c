/*
 * Kills the calling player by setting their health to zero. The permission is granted to everyone
 * by default, and only player senders reach it.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class SuicideCommand : BaseCommand(
    name = "suicide",
    permission = "axoutils.utility.suicide",
    description = "Quítate la vida voluntariamente",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            player.health = 0.0
        }
    }
}
