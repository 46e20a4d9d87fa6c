/*
 * Sends a private message from the calling player to the online player named in the first
 * argument, with every later argument forming the text. Validation runs in order (enough
 * arguments, target online, not self), and each failure replies with a usage or error line.
 * Delivery itself is left to ChatService.sendPrivateMessage.
 */
package org.bralevan.axoutils.modules.chat

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.permissions.PermissionDefault

/**
 * Comando de usuario para enviar un mensaje privado a otro jugador.
 */
class MsgCommand(private val chatService: ChatService) : BaseCommand(
    name = "msg",
    permission = "axoutils.chat.msg",
    aliases = listOf("tell", "w", "whisper"),
    description = "Envía un mensaje privado a otro jugador",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { sender ->
            val targetName = context.getArgOrNull(0)
            // At least two arguments are needed, so a name alone such as "/msg Steve" prints usage
            // instead of sending an empty message.
            if (targetName == null || context.args.size < 2) {
                context.send("<red>Uso: /msg <jugador> <mensaje></red>")
                return@requirePlayer
            }

            val target: Player? = Bukkit.getPlayer(targetName)
            if (target == null || !target.isOnline) {
                context.send("<red>El jugador '<gold>$targetName</gold>' no está en línea.</red>")
                return@requirePlayer
            }

            if (target.uniqueId == sender.uniqueId) {
                context.send("<red>No puedes enviarte mensajes privados a ti mismo.</red>")
                return@requirePlayer
            }

            val message = context.args.drop(1).joinToString(" ")
            chatService.sendPrivateMessage(sender, target, message)
        }
    }
}
