package org.bralevan.axoutils.modules.teleport

import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.player.PlayerMoveEvent

class TeleportListener(private val teleportService: TeleportService) : Listener {

    /**
     * MONITOR runs last, so the saved location reflects the event after other handlers have
     * processed it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onDeath(event: PlayerDeathEvent) {
        val player = event.player
        // Al morir, guardamos su ubicación de muerte para poder usar /back
        teleportService.setBackLocation(player, event.player.location)
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onMove(event: PlayerMoveEvent) {
        // Cancelar el teletransporte pendiente si el jugador cambia de bloque
        val from = event.from
        // A null destination skips the check.
        val to = event.to ?: return
        
        // Only block coordinates are compared, so turning the head or moving within the same block
        // keeps the teleport pending.
        if (from.blockX != to.blockX || from.blockY != to.blockY || from.blockZ != to.blockZ) {
            teleportService.cancelPending(event.player)
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onDamage(event: EntityDamageEvent) {
        // Damage already cancelled by earlier handlers is skipped, so blocked hits do not cancel
        // the teleport.
        val player = event.entity as? Player ?: return
        // Cancelar el teletransporte pendiente si el jugador recibe daño (PvP o del entorno)
        teleportService.cancelPending(player)
    }
}
