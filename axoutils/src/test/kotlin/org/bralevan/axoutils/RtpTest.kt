package org.bralevan.axoutils

import java.io.File
import org.bukkit.Material
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** /rtp, its worlds and radii, its menu and the safe-spot search on the stand-in's ground. */
class RtpTest : ServerTest() {
    override fun prepare(dataFolder: File) {
        File(dataFolder, "modulos").mkdirs()
        File(dataFolder, "modulos/rtp.yml").writeText(
            """
            auto-open-gui: false
            worlds:
              mode: BLACKLIST
              list: [world_the_end]
              default-world: world
              custom-worlds:
                world: {min-radius: 1, max-radius: 2}
                nether: {min-radius: 1, max-radius: 2}
            """.trimIndent()
        )
    }

    private fun where(name: String) = server.server().getPlayerExact(name)!!.location.let { listOf(it.world!!.name, it.blockX, it.blockY, it.blockZ) }

    /** /rtp searches the current world within its radii and lands on the ground after the warm-up. */
    @Test
    fun rtpLandsOnTheGroundOfTheCurrentWorld() {
        run("join Steve", "tick 20", "move Steve 100 64 100")
        val out = run("Steve: /rtp", "tick 5")
        assertSaid(out, "[Steve]", "Buscando una ubicación segura")
        assertSaid(out, "[Steve]", "teletransportado en 3 segundos")
        run("tick 65")
        assertEquals(listOf("world", 0, 64, 0), where("Steve"))
    }

    /** Water and lava are refused; the Nether search lands below the roof. */
    @Test
    fun unsafeGroundIsRefusedAndNetherLandsBelowTheRoof() {
        run("join Steve", "tick 20")
        val world = server.server().getWorld("world")!!
        for (x in -1..1) for (z in -1..1) world.getBlockAt(x, 63, z).type = if (x < 0) Material.LAVA else Material.WATER
        assertSaid(run("Steve: /rtp", "tick 60"), "[Steve]", "No se encontró un lugar seguro")
        run("Steve: /wild nether", "tick 70")
        assertEquals(listOf("world_nether", 0, 64, 0), where("Steve"))
    }

    /** /rtp <world> with aliases; the blacklist refuses; an unknown world answers with its message. */
    @Test
    fun worldArgumentAliasesBlacklistAndUnknownWorld() {
        run("join Steve", "tick 20")
        assertSaid(run("Steve: /randomtp end"), "[Steve]", "no está permitido", "world_the_end")
        assertSaid(run("Steve: /rtp unknownworld"), "[Steve]", "El mundo", "unknownworld", "no existe")
        run("Steve: /rtp world_nether", "tick 70")
        assertEquals("world_nether", where("Steve")[0])
    }

    /** /rtp opens the menu with auto-open-gui on (and /rtp gui always); one item per allowed world, a click runs [rtp] <world>. */
    @Test
    fun menuItemsRunRtpForTheirWorld() {
        File(dataFolder, "modulos/rtp.yml").let { it.writeText(it.readText().replace("auto-open-gui: false", "auto-open-gui: true")) }
        restart()
        run("join Steve", "tick 20")
        assertSaid(run("Steve: /rtp gui", "close Steve"), "[Steve menu", "11: GRASS_BLOCK")
        val menu = run("Steve: /rtp")
        assertSaid(menu, "[Steve menu", "11: GRASS_BLOCK")
        assertSaid(menu, "[Steve menu", "13: NETHERRACK")
        assertNotSaid(menu, "15: END_STONE")
        run("click Steve 13", "tick 70")
        assertEquals(listOf("world_nether", 0, 64, 0), where("Steve"))
    }
}
