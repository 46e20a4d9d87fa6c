/*
 * Fires Bukkit events straight through the plugin manager and checks whether the protection module
 * cancelled them or emptied an explosion's block list, as modulos/protection.yml directs. The
 * companion helpers build the blocks and events at fixed coordinates. Tests that need other
 * settings rewrite the file and restart, and then check both the global prevent, spawn and
 * transformations flags and the per-world overrides under worlds.
 */
package org.bralevan.axoutils

import java.io.File
import org.bralevan.axoutils.core.module.ModuleManager
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.World
import org.bukkit.entity.*
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.block.BlockBurnEvent
import org.bukkit.event.block.BlockFromToEvent
import org.bukkit.event.block.BlockIgniteEvent
import org.bukkit.event.block.BlockIgniteEvent.IgniteCause
import org.bukkit.event.block.BlockSpreadEvent
import org.bukkit.event.entity.CreatureSpawnEvent
import org.bukkit.event.entity.CreeperPowerEvent
import org.bukkit.event.entity.EntityChangeBlockEvent
import org.bukkit.event.entity.EntityExplodeEvent
import org.bukkit.event.entity.EntityTransformEvent
import org.bukkit.event.entity.EntityTransformEvent.TransformReason
import org.bukkit.event.world.PortalCreateEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The listener cancels each kind of event its flag names. */
class ProtectionTest : ServerTest() {
    companion object {
        fun world(name: String): World = Bukkit.getWorld(name)!!
        /**
         * Always the block at 3, 70, 3, retyped on each call.
         */
        fun block(w: World, type: Material) = w.getBlockAt(3, 70, 3).also { it.type = type }
        /**
         * Bound to events that are also Cancellable, so one helper serves every event kind here.
         */
        fun <E> cancelled(event: E): Boolean where E : Event, E : Cancellable {
            Bukkit.getPluginManager().callEvent(event)
            return event.isCancelled
        }
        /**
         * The event is returned rather than a Boolean because some flags clear blockList instead
         * of cancelling.
         */
        fun explode(entity: Entity): EntityExplodeEvent {
            // One block at 1, 60, 1 is put in the list, so a cleared list shows up as size 0.
            val e = EntityExplodeEvent(entity, entity.location, mutableListOf(entity.world.getBlockAt(1, 60, 1)), 1f)
            Bukkit.getPluginManager().callEvent(e)
            return e
        }
        /**
         * The cast to Entity? selects the constructor overload with a null igniting entity.
         */
        fun fire(w: World, cause: IgniteCause) = cancelled(BlockIgniteEvent(w.getBlockAt(2, 70, 2), cause, null as Entity?))
    }

    /** The shipped modulos/protection.yml: all off, but fire spread on in world_nether. */
    @Test
    fun shippedFilePreventsNothingButNetherFire() {
        val w = world("world")
        val loc = Location(w, 0.0, 70.0, 0.0)
        assertEquals(false, cancelled(BlockBurnEvent(block(w, Material.OAK_PLANKS), null)))
        assertEquals(false, cancelled(BlockFromToEvent(block(w, Material.LAVA), w.getBlockAt(4, 70, 3))))
        assertEquals(false, explode(Creeper(loc)).isCancelled)
        assertEquals(false, cancelled(CreatureSpawnEvent(Creeper(loc), CreatureSpawnEvent.SpawnReason.NATURAL)))
        // The same burn in world_nether is cancelled by the shipped file.
        assertEquals(true, cancelled(BlockBurnEvent(block(world("world_nether"), Material.OAK_PLANKS), null)))
    }

    /** Disabled, the module leaves its events alone; enabled again, it takes the file as it is then. */
    @Test
    fun disabledModuleStopsProtecting() {
        val file = File(dataFolder, "modulos/protection.yml")
        file.writeText("prevent:\n  creeper-explosion: true\n")
        restart()
        // Fetches the live protection module from the plugin's service registry so the test can
        // disable and enable it directly.
        val module = (server.server().pluginManager.getPlugin("AxoUtils") as AxoUtils).bootstrap!!.services.get(ModuleManager::class).getModule("protection")!!
        val loc = Location(world("world"), 0.0, 70.0, 0.0)
        assertEquals(true, explode(Creeper(loc)).isCancelled)
        module.onDisable()
        // While disabled, the module leaves even a flagged creeper explosion alone.
        assertEquals(false, explode(Creeper(loc)).isCancelled)
        file.writeText("prevent:\n  creeper-block-damage: true\n")
        run("/axoutils reload")
        module.onEnable()
        // After the reload and the re-enable, only creeper-block-damage is on: the explosion goes
        // ahead with its block list emptied.
        explode(Creeper(loc)).also { assertEquals(false, it.isCancelled); assertEquals(0, it.blockList().size) }
    }

    @Test
    fun eachFlagCancelsItsEvent() {
        // Every prevent flag is turned on in one file.
        val flags = listOf("lava-flow", "water-flow", "fire-spread", "lava-fire-spread", "lightning-fire-spread", "flint-fire",
            "fireball-fire", "tnt-explosion", "creeper-explosion", "creeper-block-damage", "wither-skull-explosion",
            "wither-block-damage", "ender-dragon-block-damage", "end-crystal-explosion", "fireball-explosion",
            "enderman-pickup", "ravager-block-damage", "sheep-eat-grass", "portal-creation")
        File(dataFolder, "modulos").mkdirs()
        // world_the_end switches creeper-explosion and creeper spawning back off for itself alone.
        File(dataFolder, "modulos/protection.yml").writeText(
            "prevent:\n" + flags.joinToString("") { "  $it: true\n" } +
                "spawn:\n  creeper: true\n" +
                "transformations:\n  charged-creeper: true\n  zombie-villager: true\n  villager-cure: true\n  drowned: true\n" +
                "worlds:\n  world_the_end:\n    prevent:\n      creeper-explosion: false\n    spawn:\n      creeper: false\n")
        restart()
        val w = world("world")
        val loc = Location(w, 0.0, 70.0, 0.0)
        assertEquals(true, cancelled(BlockFromToEvent(block(w, Material.LAVA), w.getBlockAt(4, 70, 3))))
        assertEquals(true, cancelled(BlockFromToEvent(block(w, Material.WATER), w.getBlockAt(4, 70, 3))))
        assertEquals(true, cancelled(BlockBurnEvent(block(w, Material.OAK_PLANKS), null)))
        assertEquals(true, cancelled(BlockSpreadEvent(w.getBlockAt(5, 70, 5), block(w, Material.FIRE))))
        for (cause in listOf(IgniteCause.SPREAD, IgniteCause.LAVA, IgniteCause.LIGHTNING, IgniteCause.FLINT_AND_STEEL, IgniteCause.FIREBALL))
            assertEquals(true, fire(w, cause), "$cause")
        // Each of these explosions must be cancelled outright.
        for (e in listOf(TNTPrimed(loc), Minecart(loc), Creeper(loc), WitherSkull(loc), EnderCrystal(loc), Fireball(loc)))
            assertEquals(true, explode(e).isCancelled, "${e.type}")
        for (e in listOf(Wither(loc), EnderDragon(loc)))
            // For the wither and the dragon only block damage is flagged, so the explosion runs
            // with no blocks.
            explode(e).also { assertEquals(false, it.isCancelled); assertEquals(0, it.blockList().size, "${e.type}") }
        val endCreeper = explode(Creeper(Location(world("world_the_end"), 0.0, 70.0, 0.0)))
        // In world_the_end, creeper-explosion is off but creeper-block-damage still applies, so
        // the blocks are cleared.
        assertEquals(false, endCreeper.isCancelled)
        assertEquals(0, endCreeper.blockList().size)
        for (e in listOf(Enderman(loc), Ravager(loc), Sheep(loc)))
            assertEquals(true, cancelled(EntityChangeBlockEvent(e, block(w, Material.GRASS_BLOCK), Material.AIR)), "${e.type}")
        assertEquals(true, cancelled(PortalCreateEvent(listOf(), w, null, PortalCreateEvent.CreateReason.FIRE)))
        assertEquals(true, cancelled(CreatureSpawnEvent(Creeper(loc), CreatureSpawnEvent.SpawnReason.NATURAL)))
        // spawn lists only creeper, so a sheep still spawns.
        assertEquals(false, cancelled(CreatureSpawnEvent(Sheep(loc), CreatureSpawnEvent.SpawnReason.NATURAL)))
        assertEquals(false, cancelled(CreatureSpawnEvent(Creeper(Location(world("world_the_end"), 0.0, 70.0, 0.0)), CreatureSpawnEvent.SpawnReason.NATURAL)))
        for (reason in listOf(TransformReason.INFECTION, TransformReason.CURED, TransformReason.DROWNED))
            // A creeper stands in as the transforming entity; only the reason decides the outcome.
            assertEquals(true, cancelled(EntityTransformEvent(Creeper(loc), listOf(), reason)), "$reason")
        // SPLIT has no flag, so it passes.
        assertEquals(false, cancelled(EntityTransformEvent(Creeper(loc), listOf(), TransformReason.SPLIT)))
        // charged-creeper: lightning charging a creeper is stopped, a villager struck by lightning still turns into a witch
        assertEquals(true, cancelled(CreeperPowerEvent(Creeper(loc), CreeperPowerEvent.PowerCause.LIGHTNING)))
        // A villager's lightning transform is not blocked by charged-creeper.
        assertEquals(false, cancelled(EntityTransformEvent(object : LivingEntity(EntityType.VILLAGER, loc) {}, listOf(), TransformReason.LIGHTNING)))
    }
}
