/*
 * Cancels or trims world events according to a ProtectionConfig, with one handler per kind of
 * event. Each handler turns its event into a config key, usually passing the world name so
 * per-world overrides apply, and cancels the event when that key is set. Handlers run at HIGH
 * priority and skip events that are already cancelled.
 */
package org.bralevan.axoutils.modules.protection

import org.bukkit.Material
import org.bukkit.entity.Creeper
import org.bukkit.entity.EnderCrystal
import org.bukkit.entity.EnderDragon
import org.bukkit.entity.Enderman
import org.bukkit.entity.Fireball
import org.bukkit.entity.Minecart
import org.bukkit.entity.Ravager
import org.bukkit.entity.Sheep
import org.bukkit.entity.TNTPrimed
import org.bukkit.entity.Wither
import org.bukkit.entity.WitherSkull
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockBurnEvent
import org.bukkit.event.block.BlockFromToEvent
import org.bukkit.event.block.BlockIgniteEvent
import org.bukkit.event.block.BlockSpreadEvent
import org.bukkit.event.entity.CreatureSpawnEvent
import org.bukkit.event.entity.CreeperPowerEvent
import org.bukkit.event.entity.EntityChangeBlockEvent
import org.bukkit.event.entity.EntityExplodeEvent
import org.bukkit.event.entity.EntityTransformEvent
import org.bukkit.event.world.PortalCreateEvent

class ProtectionListener(private val config: ProtectionConfig) : Listener {
    
    // ==================== LIQUIDOS ====================
    
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onLiquidFlow(event: BlockFromToEvent) {
        val world = event.block.world.name
        val mat = event.block.type
        
        // Matching by name as well catches any material whose name contains LAVA or WATER, not
        // only the plain LAVA and WATER constants.
        if ((mat == Material.LAVA || mat.name.contains("LAVA")) && config.isPrevented("lava-flow", world)) {
            event.isCancelled = true
        } else if ((mat == Material.WATER || mat.name.contains("WATER")) && config.isPrevented("water-flow", world)) {
            event.isCancelled = true
        }
    }
    
    // ==================== FUEGO ====================
    
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onBlockBurn(event: BlockBurnEvent) {
        val world = event.block.world.name
        // One fire-spread key covers three events: blocks burning away here, fire spreading in
        // onFireSpread, and spread ignition in onBlockIgnite.
        if (config.isPrevented("fire-spread", world)) event.isCancelled = true
    }
    
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onFireSpread(event: BlockSpreadEvent) {
        // BlockSpreadEvent also fires for other spreading blocks, so only spreads whose source is
        // fire or soul fire are checked.
        if (event.source.type == Material.FIRE || event.source.type == Material.SOUL_FIRE) {
            val world = event.block.world.name
            if (config.isPrevented("fire-spread", world)) event.isCancelled = true
        }
    }
    
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onBlockIgnite(event: BlockIgniteEvent) {
        val world = event.block.world.name
        // Each ignition cause has its own key; causes not listed, such as ignition by an
        // explosion, are left alone here.
        when (event.cause) {
            BlockIgniteEvent.IgniteCause.SPREAD -> {
                if (config.isPrevented("fire-spread", world)) event.isCancelled = true
            }
            BlockIgniteEvent.IgniteCause.LAVA -> {
                if (config.isPrevented("lava-fire-spread", world)) event.isCancelled = true
            }
            BlockIgniteEvent.IgniteCause.LIGHTNING -> {
                if (config.isPrevented("lightning-fire-spread", world)) event.isCancelled = true
            }
            BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL -> {
                if (config.isPrevented("flint-fire", world)) event.isCancelled = true
            }
            BlockIgniteEvent.IgniteCause.FIREBALL -> {
                if (config.isPrevented("fireball-fire", world)) event.isCancelled = true
            }
            else -> {}
        }
    }
    
    // ==================== EXPLOSIONES (por entidad) ====================
    
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onEntityExplode(event: EntityExplodeEvent) {
        // The location's world may be null; then only the global prevent key is consulted, since
        // isPrevented skips the world override.
        val worldName = event.location.world?.name
        
        // Cancelling stops the whole explosion, while clearing blockList keeps the blast but
        // leaves every block intact. Entities of other types fall through untouched.
        when (event.entity) {
            is TNTPrimed, is Minecart -> {
                if (config.isPrevented("tnt-explosion", worldName)) event.isCancelled = true
            }
            is Creeper -> {
                // A full cancel takes precedence; creeper-block-damage is only consulted when
                // creeper-explosion is not prevented.
                if (config.isPrevented("creeper-explosion", worldName)) {
                    event.isCancelled = true
                } else if (config.isPrevented("creeper-block-damage", worldName)) {
                    event.blockList().clear()
                }
            }
            is WitherSkull -> {
                if (config.isPrevented("wither-skull-explosion", worldName)) event.isCancelled = true
            }
            is Wither -> {
                if (config.isPrevented("wither-block-damage", worldName)) event.blockList().clear()
            }
            is EnderDragon -> {
                if (config.isPrevented("ender-dragon-block-damage", worldName)) event.blockList().clear()
            }
            is EnderCrystal -> {
                if (config.isPrevented("end-crystal-explosion", worldName)) event.isCancelled = true
            }
            is Fireball -> {
                if (config.isPrevented("fireball-explosion", worldName)) event.isCancelled = true
            }
        }
    }
    
    // ==================== ENTIDAD ROMPE BLOQUE ====================
    
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onEntityChangeBlock(event: EntityChangeBlockEvent) {
        // Only endermen, ravagers and sheep are checked; any other entity changing a block passes.
        val world = event.block.world.name
        val entity = event.entity
        
        when (entity) {
            is Enderman -> {
                if (config.isPrevented("enderman-pickup", world)) event.isCancelled = true
            }
            is Ravager -> {
                if (config.isPrevented("ravager-block-damage", world)) event.isCancelled = true
            }
            is Sheep -> {
                if (config.isPrevented("sheep-eat-grass", world)) event.isCancelled = true
            }
        }
    }
    
    // ==================== PORTALES ====================
    
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onPortalCreate(event: PortalCreateEvent) {
        // The event is cancelled whatever its reason, so one key covers every kind of portal
        // creation in that world.
        val world = event.world.name
        if (config.isPrevented("portal-creation", world)) event.isCancelled = true
    }
    
    // ==================== SPAWNEO DE CRIATURAS ====================
    
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onCreatureSpawn(event: CreatureSpawnEvent) {
        val worldName = event.location.world?.name
        // The key is the lowercased entity type name, e.g. ZOMBIE becomes spawn.zombie, or
        // worlds.<world>.spawn.zombie when that exists; the spawn reason is not looked at.
        val type = event.entityType.name.lowercase()
        
        if (config.isSpawnBlocked(type, worldName)) {
            event.isCancelled = true
        }
    }
    
    // ==================== TRANSFORMACIONES ====================
    
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onEntityTransform(event: EntityTransformEvent) {
        // Transformation keys take no world, so these apply in every world; INFECTION maps to
        // transformations.zombie-villager and DROWNED to transformations.drowned, and other
        // reasons pass.
        when (event.transformReason) {
            EntityTransformEvent.TransformReason.INFECTION -> {
                if (config.isTransformationBlocked("zombie-villager")) event.isCancelled = true
            }
            EntityTransformEvent.TransformReason.CURED -> {
                if (config.isTransformationBlocked("villager-cure")) event.isCancelled = true
            }
            EntityTransformEvent.TransformReason.DROWNED -> {
                if (config.isTransformationBlocked("drowned")) event.isCancelled = true
            }
            else -> {}
        }
    }

    /**
     * Only lightning charging is checked against the transformations section; creepers powered for
     * other causes are left alone.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onCreeperPower(event: CreeperPowerEvent) {
        // A creeper charged by lightning is no transformation: the server fires this event for it.
        if (event.cause == CreeperPowerEvent.PowerCause.LIGHTNING && config.isTransformationBlocked("charged-creeper")) event.isCancelled = true
    }
}
