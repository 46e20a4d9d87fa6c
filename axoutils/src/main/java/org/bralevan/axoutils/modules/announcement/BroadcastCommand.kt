/*
 * Sends a staff-written message, with an ANUNCIO prefix, to every online player and to the
 * console.
 */
package org.bralevan.axoutils.modules.announcement

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.core.text.sendMsg
import org.bukkit.Bukkit

class BroadcastCommand : BaseCommand(
    name = "broadcast",
    permission = "axoutils.admin.broadcast",
    aliases = listOf("bc", "anuncio"),
    description = "Envía un mensaje de anuncio a todo el servidor"
) {
    override fun execute(context: CommandContext) {
        // With no arguments, only the usage message is sent.
        if (context.args.isEmpty()) {
            context.send("<red>Uso: /broadcast <mensaje></red>")
            return
        }

        // Arguments are joined with single spaces, so runs of spaces typed between words are lost.
        val message = context.args.joinToString(" ")
        for (player in Bukkit.getOnlinePlayers()) {
            player.sendMsg("<dark_gray>[<red><b>ANUNCIO</b></red>] <white>$message</white>")
        }
        // The console gets the same line, so the announcement also shows in the server output.
        Bukkit.getConsoleSender().sendMsg("<dark_gray>[<red><b>ANUNCIO</b></red>] <white>$message</white>")
    }
}
