/*
 * Lets a player answer their last private conversation. All arguments are joined into the text and
 * passed to ChatService.reply with only the sender, so picking the recipient is left to that call.
 */
package org.bralevan.axoutils.modules.chat

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

/**
 * Comando de usuario para responder al último mensaje privado recibido.
 */
class ReplyCommand(private val chatService: ChatService) : BaseCommand(
    name = "reply",
    permission = "axoutils.chat.reply",
    aliases = listOf("r"),
    description = "Responde al último mensaje privado recibido",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { sender ->
            if (context.args.isEmpty()) {
                context.send("<red>Uso: /r <mensaje></red>")
                return@requirePlayer
            }

            val message = context.args.joinToString(" ")
            chatService.reply(sender, message)
        }
    }
}
