/*
 * Handles /tp by argument count: one name moves the sender to that player, two names move the
 * first player to the second, three numbers move the sender to coordinates, and a name plus three
 * numbers moves that player to coordinates. Each form calls the teleport service with zero delay.
 * Only the one- and three-argument forms go through requirePlayer, because only they move the
 * sender. Tab completion offers online player names for the first two arguments.
 */
package org.bralevan.axoutils.modules.teleport

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.Location

class TpCommand(private val service: TeleportService) : BaseCommand(
    name = "tp",
    permission = "axoutils.admin.tp",
    description = "Teletranspórtate a un jugador o coordenadas directamente",
    usage = "/tp <jugador> [destino] | /tp <x> <y> <z>"
) {
    override fun execute(context: CommandContext) {
        val args = context.args
        // An empty argument list is caught before the size switch, so the else branch only sees
        // five or more arguments.
        if (args.isEmpty()) {
            context.send("<red>Uso: /tp <jugador> [destino] | /tp <x> <y> <z></red>")
            return
        }

        when (args.size) {
            1 -> {
                // /tp <target>
                context.requirePlayer { player ->
                    val target = Bukkit.getPlayer(args[0])
                    // Bukkit.getPlayer gives null when no online player matches the name, and this
                    // branch then stops with a message.
                    if (target == null || !target.isOnline) {
                        context.send("<red>El jugador no está en línea.</red>")
                        return@requirePlayer
                    }
                    service.teleport(player, target.location, delaySeconds = 0)
                    context.send("<green>Teletransportado hacia <yellow>${target.name}</yellow>.</green>")
                }
            }
            2 -> {
                // /tp <player1> <player2>
                val target1 = Bukkit.getPlayer(args[0])
                val target2 = Bukkit.getPlayer(args[1])

                // Both names must resolve to online players before anything moves; if either
                // fails, neither player is teleported.
                if (target1 == null || !target1.isOnline || target2 == null || !target2.isOnline) {
                    context.send("<red>Uno o ambos jugadores no están en línea.</red>")
                    return
                }

                service.teleport(target1, target2.location, delaySeconds = 0)
                context.send("<green>Teletransportado <yellow>${target1.name}</yellow> hacia <yellow>${target2.name}</yellow>.</green>")
            }
            3 -> {
                // /tp <x> <y> <z>
                context.requirePlayer { player ->
                    val x = args[0].toDoubleOrNull()
                    val y = args[1].toDoubleOrNull()
                    val z = args[2].toDoubleOrNull()
                    if (x == null || y == null || z == null) {
                        context.send("<red>Coordenadas numéricas inválidas.</red>")
                        return@requirePlayer
                    }
                    // The new location keeps the sender's world, yaw and pitch, so only the
                    // position changes: /tp 0 64 0 in the nether lands at 0, 64, 0 of the nether,
                    // facing the same way.
                    val loc = Location(player.world, x, y, z, player.yaw, player.pitch)
                    service.teleport(player, loc, delaySeconds = 0)
                    context.send("<green>Teletransportado a <yellow>$x, $y, $z</yellow>.</green>")
                }
            }
            4 -> {
                // /tp <player> <x> <y> <z>
                val target = Bukkit.getPlayer(args[0])
                if (target == null || !target.isOnline) {
                    context.send("<red>El jugador objetivo no está en línea.</red>")
                    return
                }
                val x = args[1].toDoubleOrNull()
                val y = args[2].toDoubleOrNull()
                val z = args[3].toDoubleOrNull()
                if (x == null || y == null || z == null) {
                    context.send("<red>Coordenadas numéricas inválidas.</red>")
                    return
                }
                // Here the world and facing come from the moved player, not the sender, so the
                // coordinates are read in that player's world.
                val loc = Location(target.world, x, y, z, target.yaw, target.pitch)
                service.teleport(target, loc, delaySeconds = 0)
                context.send("<green>Teletransportado <yellow>${target.name}</yellow> a <yellow>$x, $y, $z</yellow>.</green>")
            }
            else -> context.send("<red>Uso: /tp <jugador> [destino] | /tp <x> <y> <z></red>")
        }
    }

    override fun tabComplete(context: CommandContext): List<String> {
        return if (context.args.size <= 2) {
            // lastOrNull covers an empty argument list; the empty prefix then matches every online
            // name.
            val s = context.args.lastOrNull() ?: ""
            Bukkit.getOnlinePlayers().map { it.name }.filter { it.startsWith(s, ignoreCase = true) }
        } else {
            emptyList()
        }
    }
}
