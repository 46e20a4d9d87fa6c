/*
 * Handles the /afkzone command for AFK zones: for players it either manages zones or teleports to
 * one, and for tab completion it suggests subcommands and zone names. With no argument, an admin
 * gets the editor and anyone else is teleported to the first zone. pos1, pos2, create and delete
 * check the admin permission and then pass work to AfkZoneService. list and tp are open to anyone
 * holding the base permission. Teleports go through TeleportService with its configured warmup.
 */
package org.bralevan.axoutils.modules.afkzone

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.modules.teleport.TeleportService

/**
 * Root command. With no argument, holders of axoutils.admin.afkzone get the zone editor and
 * everyone else is sent to the first registered zone.
 */
class AfkZoneCommand(
    private val service: AfkZoneService,
    private val teleportService: TeleportService,
    private val editor: AfkZoneEditor
) : BaseCommand(
    name = "afkzone",
    permission = "axoutils.afkzone.use",
    description = "Comando principal para interactuar y administrar Zonas AFK"
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val subCommand = context.getArgOrNull(0)?.lowercase()

            if (subCommand == null) {
                if (player.hasPermission("axoutils.admin.afkzone")) {
                    editor.openMain(player)
                } else {
                    // Jugador normal: teletransportarse directamente al centro de la primera zona registrada
                    val firstZone = service.getZones().firstOrNull()
                    val zoneCenter = firstZone?.getCenter()
                    if (firstZone != null && zoneCenter != null) {
                        teleportService.teleport(player, zoneCenter, teleportService.warmupSeconds)
                        context.send("<#86EFAC>Teletransportándote a la Zona AFK: <yellow>${firstZone.name}</yellow>...</#86EFAC>")
                    } else {
                        context.send("<#F87171>No hay ninguna Zona AFK disponible en este momento.</#F87171>")
                    }
                }
                // Returning here keeps the null subcommand out of the when below, where it would
                // fall to the usage message.
                return@requirePlayer
            }

            // Each admin branch checks axoutils.admin.afkzone on its own, so adding a branch means
            // repeating that check.
            when (subCommand) {
                "pos1" -> {
                    if (!player.hasPermission("axoutils.admin.afkzone")) {
                        context.send("<red>No tienes permiso para administrar zonas AFK.</red>")
                        return@requirePlayer
                    }
                    // The player's position at the moment the command runs becomes the corner;
                    // pos2 below works the same way.
                    service.setPos1(player, player.location)
                }
                "pos2" -> {
                    if (!player.hasPermission("axoutils.admin.afkzone")) {
                        context.send("<red>No tienes permiso para administrar zonas AFK.</red>")
                        return@requirePlayer
                    }
                    service.setPos2(player, player.location)
                }
                "create", "crear" -> {
                    if (!player.hasPermission("axoutils.admin.afkzone")) {
                        context.send("<red>No tienes permiso para administrar zonas AFK.</red>")
                        return@requirePlayer
                    }
                    val name = context.getArgOrNull(1)
                    if (name == null) {
                        context.send("<red>Uso: /afkzone create <nombre> [premio] [intervalo_segundos]</red>")
                        return@requirePlayer
                    }
                    // A missing reward or interval falls back to 15.0 and 60. For example,
                    // "/afkzone create spawn abc 30" gives reward 15.0 and interval 30 if the
                    // getter yields null for "abc".
                    val reward = context.getDoubleOrNull(2) ?: 15.0
                    val interval = context.getIntOrNull(3) ?: 60
                    service.createZone(player, name, reward, interval)
                }
                "delete", "eliminar" -> {
                    if (!player.hasPermission("axoutils.admin.afkzone")) {
                        context.send("<red>No tienes permiso para administrar zonas AFK.</red>")
                        return@requirePlayer
                    }
                    val name = context.getArgOrNull(1)
                    if (name == null) {
                        context.send("<red>Uso: /afkzone delete <nombre></red>")
                        return@requirePlayer
                    }
                    // deleteZone reports whether a zone was removed, and that result picks the
                    // success or not-found message.
                    val deleted = service.deleteZone(name)
                    if (deleted) {
                        context.send("<green>¡Zona AFK '<gold>$name</gold>' eliminada correctamente!</green>")
                    } else {
                        context.send("<red>No se encontró ninguna zona con ese nombre.</red>")
                    }
                }
                "list", "listar" -> {
                    // Listing has no admin check.
                    val zones = service.getZones()
                    if (zones.isEmpty()) {
                        context.send("<yellow>No hay ninguna zona AFK configurada actualmente.</yellow>")
                        return@requirePlayer
                    }
                    context.send("<gradient:#A855F7:#38BDF8:#2DD4BF><b>Zonas AFK activas:</b></gradient>")
                    zones.forEach { z ->
                        context.send(" <dark_gray>•</dark_gray> <gold>${z.name}</gold> <gray>(${z.world}):</gray> <green>$${z.rewardMoney}</green> <gray>cada</gray> <yellow>${z.rewardIntervalSeconds}s</yellow>")
                    }
                }
                "tp" -> {
                    val zoneName = context.getArgOrNull(1)
                    // With a name, that zone is looked up. Without one, the first registered zone
                    // is used, the same as the no-argument path for non-admins.
                    val zone = if (zoneName != null) {
                        service.getZone(zoneName)
                    } else {
                        service.getZones().firstOrNull()
                    }
                    
                    val targetPos = zone?.getCenter()
                    if (zone != null && targetPos != null) {
                        teleportService.teleport(player, targetPos, teleportService.warmupSeconds)
                        context.send("<green>Teletransportándote a la Zona AFK: <gold>${zone.name}</gold>...</green>")
                    } else {
                        context.send("<red>Zona AFK no encontrada.</red>")
                    }
                }
                else -> {
                    // Any unknown subcommand lands here and gets the usage line.
                    context.send("<yellow>Uso: /afkzone <pos1|pos2|create|delete|list|tp></yellow>")
                }
            }
        }
    }

    override fun tabComplete(context: CommandContext): List<String> {
        if (context.args.size == 1) {
            val query = context.args[0].lowercase()
            return listOf("pos1", "pos2", "create", "delete", "list", "tp").filter { it.startsWith(query) }
        }
        // The first argument is matched case-insensitively. Zone names are compared lowercased,
        // but the suggestions keep their stored case. Only the English "delete" and "tp" get zone
        // name suggestions.
        if (context.args.size == 2 && (context.args[0].equals("delete", true) || context.args[0].equals("tp", true))) {
            val query = context.args[1].lowercase()
            return service.getZones().map { it.name }.filter { it.lowercase().startsWith(query) }
        }
        return emptyList()
    }
}
