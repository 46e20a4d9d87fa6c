package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

/**
 * /jump (o /j)
 * Teletransporta al jugador al bloque que esté mirando (raytracing directo).
 */
class JumpCommand : BaseCommand(
    name = "jump",
    permission = "axoutils.utility.jump",
    aliases = listOf("j"),
    description = "Teletranspórtate al bloque al que estás mirando",
    defaultPermission = PermissionDefault.OP
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            // Primer bloque sólido en la línea de visión, hasta un máximo de 120 bloques
            val targetBlock = player.getTargetBlockExact(120)
            if (targetBlock == null) {
                context.send("<red>No hay ningún bloque dentro de tu rango visual.</red>")
                return@requirePlayer
            }

            // Adding 0.5 on x and z centres on the block, and adding 1.0 on y puts the feet on its
            // top face.
            val targetLoc = targetBlock.location.add(0.5, 1.0, 0.5)
            // Copying yaw and pitch keeps the player's view direction after the teleport.
            targetLoc.yaw = player.location.yaw
            targetLoc.pitch = player.location.pitch

            player.teleportAsync(targetLoc)
            context.send("<green>¡Teletransportado al bloque objetivo!</green>")
        }
    }
}
