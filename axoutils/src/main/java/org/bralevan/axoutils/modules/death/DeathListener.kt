package org.bralevan.axoutils.modules.death

import org.bralevan.axoutils.core.menu.MenuHolder
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.entity.EntityPickupItemEvent
import org.bukkit.event.entity.EntityTargetEvent
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.event.inventory.InventoryOpenEvent
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerDropItemEvent
import org.bukkit.event.player.PlayerInteractAtEntityEvent
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerRespawnEvent
import org.bukkit.event.player.PlayerSwapHandItemsEvent

/**
 * Listener global de muerte.
 *
 * Bloquea las acciones del jugador mientras está en sesión de muerte.
 */
class DeathListener(private val deathService: DeathService, private val scheduler: Scheduler) : Listener {
    /**
     * Runs at HIGHEST so the death is recorded and its message handled before MONITOR handlers,
     * including onPlayerDeathProcessed, see the event.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onPlayerDeath(event: PlayerDeathEvent) {
        val player = event.entity
        if (!deathService.isEnabled()) return
        deathService.handleDeath(player)
        deathService.handleDeathMessage(event)
    }

    /**
     * MONITOR runs after every other priority, so this sees the final state of the death event and
     * should only react to it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onPlayerDeathProcessed(event: PlayerDeathEvent) {
        if (!deathService.isEnabled()) return
        deathService.onDeathProcessed(event.entity)
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onPlayerRespawn(event: PlayerRespawnEvent) {
        val player = event.player
        if (!deathService.isEnabled()) return
        // Si hay espectador en el momento del respawn, redirigir al jugador
        deathService.spectatorLocation(player)?.let { loc ->
            event.setRespawnLocation(loc)
        }
        // Deferred one tick because the respawn event fires before the player is placed at the
        // respawn location. The task is scheduled against the player.
        scheduler.runLaterAt(player, 1L) { deathService.startPostRespawnPhase(player) }
    }

    // ---------------- Death Session Lock ----------------
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onDamage(event: EntityDamageEvent) {
        // This also receives EntityDamageByEntityEvent, a subclass, so a player in session takes
        // damage from no source.
        val player = event.entity as? Player ?: return
        if (deathService.isInDeathSession(player)) event.setCancelled(true)
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onInteract(event: PlayerInteractEvent) {
        val player = event.player
        if (deathService.isInDeathSession(player)) event.setCancelled(true)
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onDrop(event: PlayerDropItemEvent) {
        val player = event.player
        if (deathService.isInDeathSession(player)) event.setCancelled(true)
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onPickup(event: EntityPickupItemEvent) {
        val player = event.entity as? Player ?: return
        if (deathService.isInDeathSession(player)) event.setCancelled(true)
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onInventoryClick(event: InventoryClickEvent) {
        val player = event.whoClicked as? Player ?: return
        if (deathService.isInDeathSession(player)) {
            // Clicks inside MenuHolder inventories stay allowed, so the plugin's own menu keeps
            // working during the session.
            if (event.getInventory().holder !is MenuHolder) {
                event.setCancelled(true)
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onInventoryDrag(event: InventoryDragEvent) {
        val player = event.whoClicked as? Player ?: return
        // Unlike clicks, drags are cancelled even inside MenuHolder menus.
        if (deathService.isInDeathSession(player)) event.setCancelled(true)
    }

    /**
     * Quit and join are not gated by isEnabled, unlike the death and respawn handlers.
     */
    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        deathService.handleQuit(event.player)
    }

    @EventHandler
    fun onJoin(event: PlayerJoinEvent) {
        deathService.handleJoin(event.player)
    }

    // ---------------- Mejoras de seguridad ----------------
    /**
     * Bloquea interacciones con entidades (mobs, jugadores, etc.) mientras el jugador está
     * en sesión de muerte.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onInteractEntity(event: PlayerInteractEntityEvent) {
        // LOWEST runs first, so this cancel is visible to every later handler. With
        // ignoreCancelled, events that are already cancelled are skipped.
        val player = event.player
        if (deathService.isInDeathSession(player)) {
            event.isCancelled = true
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onInteractAtEntity(event: PlayerInteractAtEntityEvent) {
        val player = event.player
        if (deathService.isInDeathSession(player)) {
            event.isCancelled = true
        }
    }

    /**
     * Bloquea rotura y colocación de bloques durante la sesión de muerte.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onBreak(event: BlockBreakEvent) {
        val player = event.player
        if (deathService.isInDeathSession(player)) {
            event.isCancelled = true
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onPlace(event: BlockPlaceEvent) {
        val player = event.player
        if (deathService.isInDeathSession(player)) {
            event.isCancelled = true
        }
    }

    /**
     * Previene que jugadores muertos reciban o causen daño a entidades.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onDamageByEntity(event: EntityDamageByEntityEvent) {
        // Only a player who is the direct damager counts. With a projectile the damager is the
        // projectile, so attacker is null.
        val attacker = event.damager as? Player
        val victim = event.entity as? Player

        // Si un jugador en sesión de muerte intenta atacar, o si el objetivo es un jugador en sesión de muerte
        if ((attacker != null && deathService.isInDeathSession(attacker)) ||
            (victim != null && deathService.isInDeathSession(victim))
        ) {
            event.isCancelled = true
        }
    }

    /**
     * Bloquea apertura de inventarios durante la sesión de muerte.
     * Permite únicamente el menú propio del plugin.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onInventoryOpen(event: InventoryOpenEvent) {
        val player = event.player as? Player ?: return
        if (deathService.isInDeathSession(player)) {
            // Permitir únicamente nuestro menú personalizado
            if (event.inventory.holder !is MenuHolder) {
                event.isCancelled = true
            }
        }
    }

    /**
     * Evita intercambio de objetos entre manos durante la sesión de muerte.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onSwapHands(event: PlayerSwapHandItemsEvent) {
        val player = event.player
        if (deathService.isInDeathSession(player)) {
            event.isCancelled = true
        }
    }

    /**
     * Bloquea comandos del jugador muerto.
     * Los jugadores con permiso de bypass quedan exentos.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onCommand(event: PlayerCommandPreprocessEvent) {
        val player = event.player
        if (!deathService.isInDeathSession(player)) return

        // Permitir bypass con permiso
        if (!event.player.hasPermission("axoutils.bypass.death.commands")) {
            event.isCancelled = true
        }
    }

    /**
     * Previene que los mobs tomen como objetivo al jugador muerto.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onEntityTarget(event: EntityTargetEvent) {
        // target is null when a mob clears its target, and the cast then returns early.
        val target = event.target as? Player ?: return
        if (deathService.isInDeathSession(target)) {
            event.isCancelled = true
        }
    }
}
