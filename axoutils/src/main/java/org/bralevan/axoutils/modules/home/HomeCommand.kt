/*
 * Implements /home (alias /homes). With no argument it opens the player's homes menu; otherwise it
 * teleports the player to the named home through TeleportService, using that service's
 * warmupSeconds. Players with the admin permission get one extra path: if the argument names a
 * known player who has homes, that player's homes menu opens instead. An admin's own home with
 * that same name is reached only when that player has no homes.
 */
package org.bralevan.axoutils.modules.home

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.modules.teleport.TeleportService
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.permissions.PermissionDefault

class HomeCommand(
    private val service: HomeService,
    private val teleportService: TeleportService
) : BaseCommand(
    name = "home",
    permission = "axoutils.home.use",
    aliases = listOf("homes"),
    description = "Teletranspórtate a uno de tus hogares o abre el menú de homes",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val name = context.getArgOrNull(0) ?: run {
                service.openHomesGui(player)
                return@requirePlayer
            }

            // Intentar resolver jugador objetivo solo si se solicita un nombre explícito
            if (player.hasPermission("axoutils.home.admin")) {
                @Suppress("DEPRECATION")
                val target = Bukkit.getOfflinePlayer(name)
                if (target.hasPlayedBefore() || target.isOnline) {
                    service.withHomes(player, target.uniqueId) { targetHomes ->
                        if (targetHomes.isNotEmpty()) {
                            service.openTargetHomesGui(player, target)
                        } else {
                            // El objetivo no tiene homes, procedemos con el teletransporte a un hogar propio.
                            teleportToOwnHome(context, player, name)
                        }
                    }
                    // This return skips the own-home teleport below, because the fallback for a
                    // target with no homes is handled inside the withHomes block.
                    return@requirePlayer
                }
            }

            teleportToOwnHome(context, player, name)
        }
    }

    private fun teleportToOwnHome(context: CommandContext, player: org.bukkit.entity.Player, name: String) {
        service.withHomes(player) {
            val home = service.getHome(player.uniqueId, name)
            if (home == null) {
                context.send("<red>No tienes ningún hogar llamado '<gold>$name</gold>'.</red>")
                return@withHomes
            }
            // A home stores only the world name, so a world that isn't loaded produces an error
            // message instead of a teleport.
            val world = Bukkit.getWorld(home.world) ?: run {
                context.send("<red>El mundo de este hogar no está cargado.</red>")
                return@withHomes
            }
            teleportService.teleport(player, Location(world, home.x, home.y, home.z, home.yaw, home.pitch), teleportService.warmupSeconds)
        }
    }

    override fun tabComplete(context: CommandContext): List<String> {
        val player = context.player ?: return emptyList()
        if (context.args.size == 1) {
            val q = context.args[0].lowercase()
            // This is a prefix match against the lowercased argument, so typing "Ca" suggests home
            // names that start with "ca".
            return service.getHomes(player.uniqueId).keys.filter { it.startsWith(q) }
        }
        return emptyList()
    }
}
