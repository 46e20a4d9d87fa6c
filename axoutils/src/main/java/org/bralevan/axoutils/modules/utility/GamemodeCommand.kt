/*
 * Sets a game mode from the first argument, accepting a number, short letter or full name, for the
 * sender or a player named in the second argument.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.GameMode

class GamemodeCommand : BaseCommand(
    name = "gamemode",
    permission = "axoutils.utility.gamemode",
    aliases = listOf("gm"),
    description = "Cambia tu modo de juego"
) {
    override fun execute(context: CommandContext) {
        val modeArg = context.getArgOrNull(0)?.lowercase()
        val targetName = context.getArgOrNull(1)

        val target = if (targetName != null) {
            Bukkit.getPlayer(targetName) ?: context.player
        } else {
            context.player
        }

        // A missing mode and a missing target both show the usage line; an unknown name has
        // already fallen back to the sender.
        if (modeArg == null || target == null) {
            context.send("<red>Uso: /gamemode <survival|creative|adventure|spectator> [jugador]</red>")
            return
        }

        // The argument was lowercased, so 'C', 'c', '1' and 'creative' all map to CREATIVE;
        // anything else yields null.
        val mode = when (modeArg) {
            "0", "s", "survival" -> GameMode.SURVIVAL
            "1", "c", "creative" -> GameMode.CREATIVE
            "2", "a", "adventure" -> GameMode.ADVENTURE
            "3", "sp", "spectator" -> GameMode.SPECTATOR
            else -> null
        }

        if (mode == null) {
            context.send("<red>Modo de juego inválido.</red>")
            return
        }

        target.gameMode = mode
        val modeName = mode.name.lowercase()
        context.sendTo(target, "<#86EFAC>Modo de juego cambiado a <yellow>${modeName}</yellow>.</#86EFAC>")
        // The target sees the lowercased name and the sender the enum name, e.g. 'creative' versus
        // 'CREATIVE'.
        if (target != context.player) {
            context.send("<#86EFAC>Modo de juego de <yellow>${target.name}</yellow> cambiado a <yellow>${mode.name}</yellow>.</#86EFAC>")
        }
    }
}
