/*
 * Lets a player ask another online player to come to them. It checks the argument and the target's
 * online state before passing both players to sendTpaRequest in the "here" direction. The command
 * is granted to everyone by default.
 */
package org.bralevan.axoutils.modules.teleport

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.permissions.PermissionDefault

class TpaHereCommand(private val service: TeleportService) : BaseCommand(
    name = "tpahere",
    permission = "axoutils.teleport.tpahere",
    description = "Solicita a otro jugador que se teletransporte hacia ti",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { sender ->
            val targetName = context.getArgOrNull(0)
            if (targetName == null) {
                context.send("<red>Uso: /tpahere <jugador></red>")
                return@requirePlayer
            }
            val target = Bukkit.getPlayer(targetName)
            // An unknown or offline name ends here with a message, so this call never hands the
            // service a null or offline target.
            if (target == null || !target.isOnline) {
                context.send("<red>El jugador no está en línea.</red>")
                return@requirePlayer
            }
            // isHere true asks the target to come to the sender, the reverse of /tpa.
            service.sendTpaRequest(sender, target, isHere = true)
        }
    }
}
