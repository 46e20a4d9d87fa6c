/*
 * Pulls one named online player to the sender's current location at once, then tells both the
 * sender and the moved player. Tab completion suggests online names for its single argument.
 */
package org.bralevan.axoutils.modules.teleport

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit

class TpHereCommand(private val service: TeleportService) : BaseCommand(
    name = "tphere",
    permission = "axoutils.admin.tphere",
    aliases = listOf("s"),
    description = "Teletransporta a un jugador hacia tu posición inmediatamente",
    usage = "/tphere <jugador>"
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val targetName = context.getArgOrNull(0)
            // With no name argument, the command stops at the usage line before any lookup.
            if (targetName == null) {
                context.send("<red>Uso: /tphere <jugador></red>")
                return@requirePlayer
            }
            val target = Bukkit.getPlayer(targetName)
            // A name with no online match ends here, so nothing is moved and the target gets no
            // message.
            if (target == null || !target.isOnline) {
                context.send("<red>El jugador no está en línea.</red>")
                return@requirePlayer
            }
            // Instant teleport, no delay
            service.teleport(target, player.location, delaySeconds = 0)
            context.send("<green>Has teletransportado a <yellow>${target.name}</yellow> hacia ti.</green>")
            context.sendTo(target, "<yellow>Has sido teletransportado hacia el staff <gold>${player.name}</gold>.</yellow>")
        }
    }

    override fun tabComplete(context: CommandContext): List<String> {
        return if (context.args.size == 1) {
            // Matching ignores case, so typing "ab" also suggests a player named "AbC".
            Bukkit.getOnlinePlayers().map { it.name }.filter { it.startsWith(context.args[0], ignoreCase = true) }
        } else {
            emptyList()
        }
    }
}
