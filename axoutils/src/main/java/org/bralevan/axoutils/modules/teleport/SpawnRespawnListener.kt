package org.bralevan.axoutils.modules.teleport

import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bukkit.Bukkit
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerRespawnEvent

/**
 * Teletransporta a los jugadores al spawn configurado cuando reaparecen,
 * a menos que esté activado el spawn por cama o por ancla.
 */
class SpawnRespawnListener(
    private val teleportService: TeleportService,
    private val scheduler: Scheduler
) : Listener {

    /**
     * HIGH runs after LOW and NORMAL handlers, so this location replaces theirs, while HIGHEST and
     * MONITOR handlers still run later.
     */
    @EventHandler(priority = EventPriority.HIGH)
    fun onRespawn(event: PlayerRespawnEvent) {
        if (!teleportService.isTeleportOnDeath) return
        // Bed and anchor respawns keep the location the server chose.
        if (event.isBedSpawn || event.isAnchorSpawn) return

        // Sin spawn configurado se usa el spawn del primer mundo cargado
        val spawnLoc = teleportService.getSpawn() ?: run {
            val world = Bukkit.getWorlds().firstOrNull() ?: return
            world.spawnLocation ?: return
        }

        event.respawnLocation = spawnLoc
    }
}
