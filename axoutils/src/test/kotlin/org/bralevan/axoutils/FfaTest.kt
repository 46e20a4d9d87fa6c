package org.bralevan.axoutils

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.event.inventory.InventoryDragEvent

/** /ffa and /kiteditor in the FFA world of modulos/kits-ffa.yml, the layout editor and the FFA rules. */
class FfaTest : ServerTest() {
    private fun player(name: String) = server.server().getPlayerExact(name)!!

    private fun slot(name: String, index: Int) = player(name).inventory.getItem(index)?.type

    private val ffaFile get() = File(dataFolder, "modulos/kits-ffa.yml")

    /** /ffa lists and applies the allowed kits in the FFA world only; the kit clears and heals. */
    @Test
    fun listAndApplyOnlyInFfaWorld() {
        run("join Alex", "tick 20", "give Alex DIRT 5", "damage Alex 6")
        assertSaid(run("Alex: /ffa kits"), "[Alex]", "Kits disponibles: Kit Inicial, Kit Herramientas")
        assertSaid(run("Alex: /ffa starter"), "[Alex]", "Has recibido el kit Kit Inicial")
        assertFalse(player("Alex").inventory.contains(Material.DIRT))
        assertEquals(Material.STONE_SWORD, slot("Alex", 0))
        assertEquals(20.0, player("Alex").health)
        run("give Alex DIRT 1")
        assertSaid(run("Alex: /ffa kit"), "[Alex]", "Has recibido el kit Kit Inicial")
        assertFalse(player("Alex").inventory.contains(Material.DIRT))
        run("move Alex 0 64 0 world_nether")
        assertSaid(run("Alex: /ffa kits"), "[Alex]", "Solo puedes usar esto en un mundo FFA")
    }

    /** The selector opens the editor; a moved item is saved, applied, kept over a restart and reset. */
    @Test
    fun layoutEditorSavesAppliesAndResets() {
        run("join Alex", "tick 20")
        assertSaid(run("Alex: /ffa layout"), "[Alex menu \"Seleccionar Kit para Organizar\"]", "0: STONE_SWORD", "Kit Inicial")
        assertSaid(run("click Alex 0"), "[Alex menu \"Distribución: Kit Inicial\"]", "27: STONE_SWORD")
        run("click Alex 27", "click Alex 0")
        assertSaid(run("click Alex 49"), "[Alex]", "Distribución del kit Kit Inicial guardada")
        run("Alex: /ffa starter")
        assertEquals(Material.STONE_SWORD, slot("Alex", 9))
        assertEquals(null, slot("Alex", 0))
        run("tick 5")
        restart()
        run("join Alex", "tick 20", "Alex: /ffa kit")
        assertEquals(Material.STONE_SWORD, slot("Alex", 9))
        assertSaid(run("Alex: /ffa reset starter"), "[Alex]", "restablecida")
        run("Alex: /ffa starter")
        assertEquals(Material.STONE_SWORD, slot("Alex", 0))
        assertSaid(run("Alex: /kiteditor tools"), "[Alex menu \"Distribución: Kit Herramientas\"]", "27: IRON_PICKAXE")
        assertSaid(run("click Alex 51"), "[Alex]", "cancelada")
    }

    /** In the layout editor a drag over the player's own slots or the locked rows is refused. */
    @Test
    fun layoutEditorRefusesDragsOffTheGrid() {
        run("join Alex", "tick 20", "Alex: /ffa layout starter", "click Alex 27")
        val alex = player("Alex")
        for (slot in listOf(60, 40, 49)) {
            val drag = InventoryDragEvent(alex.openInventory, null, alex.itemOnCursor, false, mapOf(slot to alex.itemOnCursor))
            Bukkit.getPluginManager().callEvent(drag)
            assertTrue(drag.isCancelled, "drag over raw slot $slot")
        }
    }

    /** /ffa reload rereads modulos/kits-ffa.yml, for admins only. */
    @Test
    fun reloadRereadsTheFile() {
        run("join Steve", "op Steve", "join Alex", "tick 20")
        assertSaid(run("Alex: /ffa reload"), "[Alex]", "permiso")
        ffaFile.writeText(ffaFile.readText().replace("  - starter\n", ""))
        assertSaid(run("Steve: /ffa reload"), "[Steve]", "recargada")
        val kits = run("Steve: /ffa kits")
        assertSaid(kits, "[Steve]", "Kits disponibles: Kit Herramientas")
        assertNotSaid(kits, "Kit Inicial")
    }

    /** In the FFA world a death drops nothing and the respawn gives the selected kit back. */
    @Test
    fun deathClearsDropsAndRespawnGivesKit() {
        run("join Alex", "tick 20", "Alex: /ffa tools")
        ffaFile.writeText(ffaFile.readText().replace("auto-kit-on-respawn: false", "auto-kit-on-respawn: true"))
        run("/axoutils reload", "tick 2", "kill Alex")
        assertTrue(server.server().getWorld("world")!!.entities.none { it is org.bukkit.entity.Item })
        run("respawn Alex", "tick 2")
        assertEquals(Material.IRON_PICKAXE, slot("Alex", 0))
    }

    /** modulos/kits-ffa.yml is written at start, before anyone plays. */
    @Test
    fun settingsFileWrittenAtStart() = assertTrue(ffaFile.exists())
}
