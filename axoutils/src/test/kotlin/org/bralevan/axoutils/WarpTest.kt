package org.bralevan.axoutils

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Warp commands, the player and admin menus, anvil prompts and warps.yml. */
class WarpTest : ServerTest() {
    private fun blockAt(name: String) = server.server().getPlayerExact(name)!!.location.let { listOf(it.blockX, it.blockZ) }

    private val warpsFile get() = File(dataFolder, "warps.yml")

    /** Waits for the background save of warps.yml. */
    private fun savedWarps(): String {
        Thread.sleep(300)
        return warpsFile.readText()
    }

    /** /setwarp, /warp checks the warp's permission and waits the warm-up, /delwarp. */
    @Test
    fun setWarpTravelAndDelete() {
        assertNotSaid(listOf(savedWarps()), "spawn:")
        run("join Alex", "join Steve", "op Alex", "tick 20", "move Alex 30 64 30", "Alex: /setwarp Plaza")
        run("move Alex -30 64 30", "Alex: /setwarp vip axoutils.warp.vip")
        assertSaid(listOf(savedWarps()), "plaza:")
        assertSaid(run("Steve: /warp vip"), "[Steve]", "No tienes permiso")
        assertSaid(run("Steve: /warp plaza"), "[Steve]", "teletransportado en 3 segundos")
        run("tick 65")
        assertEquals(listOf(30, 30), blockAt("Steve"))
        run("Alex: /delwarp plaza")
        assertNotSaid(listOf(savedWarps()), "plaza:")
        assertSaid(run("Steve: /warp plaza"), "[Steve]", "no existe")
    }

    /** The player menu shows the warps a player may use at their slot, and a click travels. */
    @Test
    fun playerMenuShowsWarpsAndTravels() {
        run("join Alex", "join Steve", "op Alex", "tick 20", "move Alex 30 64 30", "Alex: /setwarp plaza", "Alex: /setwarp vip axoutils.warp.vip")
        val menu = run("Steve: /warps")
        assertSaid(menu, "[Steve menu", "10: ENDER_PEARL", "plaza", "Clic para viajar")
        assertNotSaid(menu, "vip")
        run("click Steve 10", "tick 65")
        assertEquals(listOf(30, 30), blockAt("Steve"))
    }

    /** The info button of the player menu takes a slots list, as the other buttons do. */
    @Test
    fun infoButtonTakesItsSlotsList() {
        val menu = File(dataFolder, "menus/warps/warps.yml")
        menu.writeText(menu.readText().replace("    slot: 40", "    slots:\n      - 4"))
        run("join Alex", "tick 20", "/axoutils reload")
        val out = run("Alex: /warps")
        assertSaid(out, "[Alex menu", "4: BOOK")
        assertNotSaid(out, "[Alex menu", "40: BOOK")
    }

    /** When page 1 is full, /setwarp takes the next page. */
    @Test
    fun fullPageSendsNewWarpToNextPage() {
        run("join Alex", "op Alex", "tick 20", *(1..22).map { "Alex: /setwarp w%02d".format(it) }.toTypedArray())
        assertSaid(run("Alex: /warps"), "10: ENDER_PEARL", "w01")
        assertSaid(run("click Alex 42"), "10: ENDER_PEARL", "w22")
    }

    /** An empty admin slot asks a name in an anvil; the warp is made there and the editor renames it. */
    @Test
    fun adminMenuCreatesWarpThroughAnvilAndEditorRenames() {
        run("join Alex", "op Alex", "tick 20", "move Alex 12 64 -7")
        assertSaid(run("Alex: /warps admin"), "[Alex menu", "11: LIGHT_GRAY_STAINED_GLASS_PANE")
        run("click Alex 11", "anvil Alex Mercado Norte")
        val out = run("click Alex 2", "tick 2")
        assertSaid(out, "[Alex]", "mercado_norte", "creado")
        assertSaid(out, "[Alex menu", "13: NAME_TAG")
        run("click Alex 13", "anvil Alex Gran Mercado", "click Alex 2", "tick 2")
        assertSaid(run("Alex: /warps"), "11: ENDER_PEARL", "Gran Mercado")
        run("click Alex 11", "tick 65")
        assertEquals(listOf(12, -7), blockAt("Alex"))
        // Cerrar el propio yunque cancela y vuelve al editor
        run("Alex: /warps admin", "click Alex 11", "click Alex 14", "close Alex")
        assertSaid(run("tick 2"), "[Alex menu", "14: WRITABLE_BOOK")
    }

    /** Move mode relocates a warp; right-click asks, 15 cancels and 11 deletes. */
    @Test
    fun adminMenuMovesAndDeletes() {
        run("join Alex", "op Alex", "tick 20", "Alex: /setwarp plaza", "Alex: /warps admin")
        assertSaid(run("click Alex 36", "click Alex 10"), "[Alex menu", "11: LIME_STAINED_GLASS_PANE")
        assertSaid(run("click Alex 20"), "[Alex menu", "20: ENDER_PEARL", "plaza")
        val confirm = run("click Alex 36", "click Alex 20 right")
        assertSaid(confirm, "[Alex menu", "11: LIME_WOOL")
        assertSaid(confirm, "[Alex menu", "15: RED_WOOL")
        assertSaid(run("click Alex 15"), "[Alex menu", "20: BARRIER")
        run("click Alex 20", "click Alex 11")
        assertNotSaid(run("Alex: /warps admin"), "plaza")
    }

    /** The icon picker takes an icon from the grid or the hand; the permission toggles. */
    @Test
    fun iconPickerAndPermissionToggle() {
        run("join Alex", "op Alex", "tick 20", "Alex: /setwarp plaza", "Alex: /warps admin", "click Alex 10")
        assertSaid(run("click Alex 12"), "[Alex menu", "11: COMPASS")
        assertSaid(run("click Alex 11"), "[Alex menu", "10: COMPASS")
        assertSaid(run("hand Alex DIAMOND", "click Alex 12", "click Alex 48"), "[Alex menu", "10: DIAMOND")
        assertSaid(run("click Alex 15"), "[Alex menu", "15: TRIPWIRE_HOOK", "axoutils.warp.plaza")
    }

    /** Hand edits of warps.yml load with /warps reload and through the file watcher. */
    @Test
    fun reloadAndFileWatcher() {
        run("join Alex", "op Alex", "tick 20")
        val entry = "warps:\n  %s:\n    world: world\n    x: 5.5\n    y: 64.0\n    z: 9.5\n    slot: 12\n    page: 1\n"
        // The watcher takes edits made over 500 ms after the file's last known change.
        Thread.sleep(600)
        warpsFile.writeText(warpsFile.readText().substringBefore("warps:") + entry.format("lago"))
        Thread.sleep(3500)
        run("tick 2")
        assertSaid(run("Alex: /warps"), "12: ", "lago")
        warpsFile.writeText(warpsFile.readText().substringBefore("warps:") + entry.format("rio"))
        run("Alex: /warps reload")
        assertSaid(run("Alex: /warps"), "12: ", "rio")
    }
}
