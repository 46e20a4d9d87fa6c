package org.bralevan.axoutils

import java.io.File
import org.bukkit.Location
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Teleports, warm-ups, requests and respawn at spawn, as players type them. */
class TeleportTest : ServerTest() {
    override fun prepare(dataFolder: File) {
        File(dataFolder, "modulos").mkdirs()
        File(dataFolder, "modulos/teleport.yml").writeText("warmup:\n  seconds: 2\n")
        File(dataFolder, "modulos/death.yml").writeText("enabled: false\n")
    }

    private fun at(name: String): Location = server.server().getPlayerExact(name)!!.location

    private fun assertAt(name: String, x: Int, z: Int, world: String = "world") {
        val loc = at(name)
        assertEquals(listOf(world, x, z), listOf(loc.world!!.name, loc.blockX, loc.blockZ), "$name at $loc")
    }

    /** /setspawn stores the spot, /spawn and /back wait the configured warm-up. */
    @Test
    fun spawnSetSpawnAndBackWaitTheWarmup() {
        run("join Steve", "perm Steve axoutils.admin.setspawn", "tick 20", "move Steve 30 64 30", "Steve: /setspawn")
        assertSaid(run("move Steve 10 64 10", "Steve: /spawn"), "[Steve]", "teletransportado en 2 segundos")
        run("tick 30")
        assertAt("Steve", 10, 10)
        assertSaid(run("tick 15"), "[Steve]", "Has sido teletransportado")
        assertAt("Steve", 30, 30)
        run("Steve: /back", "tick 45")
        assertAt("Steve", 10, 10)
    }

    /** Moving a block or taking damage cancels the warm-up; the bypass node skips it. */
    @Test
    fun warmupCancelledByMoveAndDamageAndSkippedByBypass() {
        run("join Steve", "tick 20", "move Steve 10 64 10", "Steve: /spawn", "move Steve 10.4 64 10.2")
        assertSaid(run("move Steve 11 64 10"), "[Steve]", "Teletransporte cancelado")
        run("tick 45")
        assertAt("Steve", 11, 10)
        run("Steve: /spawn")
        assertSaid(run("damage Steve 1"), "[Steve]", "Teletransporte cancelado")
        run("tick 45")
        assertAt("Steve", 11, 10)
        run("perm Steve axoutils.bypass.teleport.delay", "Steve: /spawn", "tick 2")
        assertAt("Steve", 0, 0)
    }

    /** A second warm-up replaces the first, so only the newest request goes ahead. */
    @Test
    fun newestWarmupWins() {
        run("join Alex", "join Steve", "op Alex", "tick 20", "move Alex 30 64 30", "Alex: /setwarp plaza")
        run("move Steve 10 64 10", "Steve: /spawn", "tick 30", "Steve: /warp plaza", "tick 70")
        assertAt("Steve", 30, 30)
    }

    /** A change of world during the warm-up counts as moved. */
    @Test
    fun worldChangeDuringWarmupCancels() {
        run("join Steve", "join Alex", "op Alex", "tick 20", "move Alex 0 64 0 world_nether", "Steve: /spawn", "tick 10", "Alex: /tphere Steve")
        assertSaid(run("tick 60"), "[Steve]", "Teletransporte cancelado")
    }

    /** Requests both ways, accept moves the right player after the warm-up, deny refuses. */
    @Test
    fun tpaAndTpahereAcceptedOrDenied() {
        run("join Steve", "join Alex", "tick 20", "move Alex 40 64 40")
        assertSaid(run("Steve: /tpa Alex"), "[Alex]", "Steve", "quiere teletransportarse hacia ti")
        assertSaid(run("Alex: /tpaccept"), "[Steve]", "Alex", "ha aceptado tu solicitud")
        run("tick 45")
        assertAt("Steve", 40, 40)
        run("move Steve 0 64 0", "Steve: /tpahere Alex", "Alex: /tpyes", "tick 45")
        assertAt("Alex", 0, 0)
        run("move Alex 40 64 40", "Steve: /tpa Alex")
        assertSaid(run("Alex: /tpno"), "[Steve]", "Alex", "ha rechazado tu solicitud")
        run("tick 45")
        assertAt("Steve", 0, 0)
        assertSaid(run("Alex: /tpaccept"), "[Alex]", "No tienes solicitudes")
    }

    /** Staff teleports happen at once. */
    @Test
    fun staffTeleportsAreInstant() {
        run("join Steve", "join Alex", "join Bob", "op Steve", "tick 20", "move Alex 40 64 40")
        run("Steve: /tp Alex", "tick 2")
        assertAt("Steve", 40, 40)
        run("Steve: /tp 5 70 -5", "tick 2")
        assertAt("Steve", 5, -5)
        run("Steve: /tp Bob Alex", "tick 2")
        assertAt("Bob", 40, 40)
        run("Steve: /s Alex", "tick 2")
        assertAt("Alex", 5, -5)
        run("move Steve 20 64 20", "Steve: /tpall", "tick 2")
        assertAt("Alex", 20, 20)
        assertAt("Bob", 20, 20)
        assertSaid(run("Alex: /tp Steve"), "[Alex]", "No tienes permiso")
    }

    /** Death stores the /back spot; with the death module off the respawn goes to spawn. */
    @Test
    fun deathSpotForBackAndRespawnAtSpawn() {
        run("join Steve", "perm Steve axoutils.admin.setspawn", "tick 20", "move Steve 30 64 30", "Steve: /setspawn")
        run("move Steve -8 64 12", "kill Steve", "respawn Steve", "tick 2")
        assertAt("Steve", 30, 30)
        run("Steve: /back", "tick 45")
        assertAt("Steve", -8, 12)
    }
}
