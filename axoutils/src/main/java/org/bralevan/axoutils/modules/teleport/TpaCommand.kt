/*
 * Lets a player ask to travel to another online player. It checks that a name was given, that it
 * resolves to an online player, and that the target is not the sender. Only then does it pass the
 * pair to the service's sendTpaRequest. The command is granted to everyone by default.
 */
package org.bralevan.axoutils.modules.teleport

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.permissions.PermissionDefault

class TpaCommand(private val service: TeleportService) : BaseCommand(
    name = "tpa",
    permission = "axoutils.teleport.tpa",
    description = "Solicita teletransportarte hacia otro jugador",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { sender ->
            val targetName = context.getArgOrNull(0)
            if (targetName == null) {
                context.send("<red>Uso: /tpa <jugador></red>")
                return@requirePlayer
            }
            val target = Bukkit.getPlayer(targetName)
            if (target == null || !target.isOnline) {
                // The error echoes the name as typed, because target is null when the lookup
                // fails.
                context.send("<red>El jugador '<gold>$targetName</gold>' no está en línea.</red>")
                return@requirePlayer
            }
            // Comparing UUIDs catches a request to oneself even when the typed name was only a
            // partial or differently cased match, since getPlayer resolves those too.
            if (target.uniqueId == sender.uniqueId) {
                context.send("<red>No puedes enviarte una solicitud a ti mismo.</red>")
                return@requirePlayer
            }
            // isHere false asks for the sender to travel to the target; /tpahere passes true
            // for the reverse.
            service.sendTpaRequest(sender, target, isHere = false)
        }
    }
}
