/*
 * Puts the sender or the player named in the first argument into creative mode, then notifies the
 * target and, when they differ, the sender.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.GameMode

class GmcCommand : BaseCommand(
    name = "gmc",
    permission = "axoutils.utility.gamemode",
    aliases = listOf("gmce", "gm1"),
    description = "Cambia tu modo de juego a creativo"
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        val target = if (targetName != null) {
            // With no online match the name is ignored and the sender becomes the target.
            Bukkit.getPlayer(targetName) ?: context.player
        } else {
            context.player
        }

        if (target == null) {
            context.send("<red>Jugador no encontrado.</red>")
            return
        }

        target.gameMode = GameMode.CREATIVE
        context.sendTo(target, "<#86EFAC>Modo de juego cambiado a <yellow>creative</yellow>.</#86EFAC>")
        // Comparing against context.player keeps a self-applied change from producing a second
        // message to the same sender.
        if (target != context.player) {
            context.send("<#86EFAC>Modo de juego de <yellow>${target.name}</yellow> cambiado a <yellow>CREATIVE</yellow>.</#86EFAC>")
        }
    }
}
