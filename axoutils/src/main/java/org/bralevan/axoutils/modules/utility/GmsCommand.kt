/*
 * Sets a game mode to survival for the sender or for the online player named in the first
 * argument. It tells the target, and it also confirms to the sender when the target is someone
 * else.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.GameMode

class GmsCommand : BaseCommand(
    name = "gms",
    permission = "axoutils.utility.gamemode",
    aliases = listOf("gm0"),
    usage = "Cambia tu modo de juego a supervivencia"
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        // A name that matches no online player resolves to the sender, so target is null only when
        // the sender is not a player.
        val target = if (targetName != null) Bukkit.getPlayer(targetName) ?: context.player else context.player

        if (target == null) {
            context.send("<red>Jugador no encontrado.</red>")
            return
        }

        target.gameMode = GameMode.SURVIVAL
        context.sendTo(target, "<#86EFAC>Modo de juego cambiado a <yellow>survival</yellow>.</#86EFAC>")
        if (target != context.player) {
            context.send("<#86EFAC>Modo de juego de <yellow>${target.name}</yellow> cambiado a <yellow>SURVIVAL</yellow>.</#86EFAC>")
        }
    }
}
