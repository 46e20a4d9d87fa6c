/*
 * Toggles vanish for a named online player and reports the new state to the sender. With no
 * argument it toggles the sender, who must be a player. All visibility changes happen in
 * VanishService; this class only picks the target and sends the sender's message.
 */
package org.bralevan.axoutils.modules.vanish

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.permissions.PermissionDefault

class VanishCommand(
    private val service: VanishService,
) : BaseCommand(
    name = "vanish",
    permission = "axoutils.admin.vanish",
    aliases = listOf("v"),
    description = "Alterna el modo invisible/sigilo para el personal",
    usage = "/vanish [jugador]",
    defaultPermission = PermissionDefault.OP,
) {
    override fun execute(ctx: CommandContext) {
        val targetName = ctx.getArgOrNull(0)
        if (targetName != null) {
            val target = Bukkit.getPlayer(targetName)
            if (target == null || !target.isOnline) {
                ctx.send("<red>El jugador no está en línea.</red>")
                return
            }

            service.toggleVanish(target)
            // This reads the state after toggleVanish, so it reports the resulting state, not the
            // previous one.
            val statusStr = if (service.isVanished(target)) "<green>activado</green>" else "<red>desactivado</red>"
            ctx.send("<yellow>Modo vanish $statusStr para <gold>${target.name}</gold>.</yellow>")
        } else {
            // No extra feedback is sent here, because setVanished already messages the affected
            // player.
            ctx.requirePlayer { player ->
                service.toggleVanish(player)
            }
        }
    }

    override fun tabComplete(ctx: CommandContext): List<String> {
        return if (ctx.args.size == 1) {
            // Suggests online player names whose start matches the typed text, ignoring case.
            Bukkit.getOnlinePlayers().map { it.name }.filter { it.startsWith(ctx.args[0], ignoreCase = true) }
        } else {
            emptyList()
        }
    }
}
