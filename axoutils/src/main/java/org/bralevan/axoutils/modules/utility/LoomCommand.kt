package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

/**
 * /loom
 * Abre el telar (Loom) instantáneo sin necesidad de bloque de trabajo.
 */
class LoomCommand : BaseCommand(
    name = "loom",
    permission = "axoutils.utility.loom",
    description = "Abre un telar virtual",
    defaultPermission = PermissionDefault.OP
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            player.openLoom(null, true)
        }
    }
}
