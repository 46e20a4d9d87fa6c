package org.bralevan.axoutils.modules.warp

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

/**
 * /setwarp <nombre> [permiso] — Crea un warp en tu posición actual.
 */
class SetWarpCommand(private val warpManager: WarpManager) : BaseCommand(
    name = "setwarp",
    permission = "axoutils.warps.admin",
    description = "Crea un nuevo warp en tu posición actual",
    defaultPermission = PermissionDefault.OP
) {

    override fun execute(context: CommandContext) {
        // Restricted to players because the warp is taken from the sender's location.
        context.requirePlayer { player ->
            val name = context.getArgOrNull(0)
                ?: return@requirePlayer context.send("<red>Uso: /setwarp <nombre> [permiso]</red>")

            // Nombre en minúsculas y con espacios sustituidos por guiones bajos
            val cleanName = name.lowercase().replace(' ', '_')

            // Permiso opcional: /setwarp ciudad mi.permiso
            val perm = context.getArgOrNull(1)

            // The name is normalised first, so "Mi Ciudad" is stored as "mi_ciudad". Without a
            // second argument the permission stays null, which makes the warp public.
            val warp = warpManager.createWarp(cleanName, player.location, permission = perm)

            // Shows the stored name, not the typed one.
            context.send("<green>¡Warp '<gold>${warp.name}</gold>' guardado y persistido exitosamente en warps.yml!</green>")
        }
    }
}
