/*
 * Checks homes by command and through the home menus, with clicks on slots sent as scripted lines.
 * Travel waits a warm-up of 3 seconds, which is 60 ticks at 20 ticks a second, so the tests tick
 * 65 and then read the block position. Shared state is the set of homes a player has saved, which
 * later steps in each test read back.
 */
package org.bralevan.axoutils

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Homes by command, the dashboard, the delete confirmation, the editor, the icon picker and staff views. */
class HomeTest : ServerTest() {
    /**
     * Returns the block X and Z of the named player, which the travel assertions compare with the
     * home at 30, 30.
     */
    private fun blockAt(name: String) = server.server().getPlayerExact(name)!!.location.let { listOf(it.blockX, it.blockZ) }

    /** /sethome up to the limit (overwrite allowed), /home waits the warm-up, /delhome. */
    @Test
    fun setTravelLimitAndDelete() {
        // Three homes reach the default limit of 3.
        run("join Steve", "tick 20", "move Steve 30 64 30", "Steve: /sethome casa", "Steve: /sethome b", "Steve: /sethome c")
        assertSaid(run("Steve: /sethome d"), "[Steve]", "límite máximo de hogares (3)")
        // Saving again under an existing name is allowed even at the limit.
        assertSaid(run("Steve: /sethome c"), "[Steve]", "'c' guardado")
        // The node axoutils.home.multiple.4 raises the limit to 4.
        assertSaid(run("perm Steve axoutils.home.multiple.4", "Steve: /sethome d"), "[Steve]", "'d' guardado")
        assertSaid(run("move Steve 0 64 0", "Steve: /home casa"), "[Steve]", "teletransportado en 3 segundos")
        run("tick 65")
        assertEquals(listOf(30, 30), blockAt("Steve"))
        run("Steve: /delhome casa")
        assertSaid(run("Steve: /home casa"), "[Steve]", "No tienes ningún hogar llamado")
    }

    /** Left-click travels, shift-click asks (cancel goes back, confirm deletes); pages past 12 homes. */
    @Test
    fun dashboardTravelsAsksToDeleteAndPages() {
        run("join Steve", "tick 20", "move Steve 30 64 30", "Steve: /sethome casa", "move Steve 0 64 0")
        val dash = run("Steve: /home")
        assertSaid(dash, "[Steve menu", "10: RED_BED", "casa")
        assertSaid(dash, "[Steve menu", "12: LIME_STAINED_GLASS_PANE")
        run("click Steve 10", "tick 65")
        assertEquals(listOf(30, 30), blockAt("Steve"))
        // Shift-click on the home at slot 10 opens the confirmation, with LIME_WOOL at slot 10.
        assertSaid(run("Steve: /home", "click Steve 10 shift"), "[Steve menu", "10: LIME_WOOL")
        // Slot 16 cancels and goes back to the home list.
        assertSaid(run("click Steve 16"), "[Steve menu", "10: RED_BED", "casa")
        // Shift-click and then slot 10 confirms the delete.
        run("click Steve 10 shift", "click Steve 10")
        assertSaid(run("Steve: /home casa"), "No tienes ningún hogar llamado")
        run("perm Steve axoutils.home.multiple.unlimited")
        // With "casa" deleted, 13 homes are more than the 12 shown on one page, so page 2 holds
        // one home at slot 10.
        for (i in 1..13) run("Steve: /sethome h$i")
        assertSaid(run("Steve: /home"), "[Steve menu", "44: ARROW", "Página siguiente")
        val page2 = run("click Steve 44")
        assertSaid(page2, "[Steve menu", "10: RED_BED")
        assertSaid(page2, "[Steve menu", "36: ARROW", "Página anterior")
    }

    /** Right-click edits; the icon comes from the hand, the picker grid or its reset; the editor travels. */
    @Test
    fun editorAndIconPicker() {
        run("join Steve", "tick 20", "move Steve 30 64 30", "Steve: /sethome casa", "move Steve 0 64 0", "Steve: /home")
        // Right-click opens the editor; slot 12 opens the icon options.
        assertSaid(run("click Steve 10 right"), "[Steve menu", "12: PAINTING")
        // Shift-click on slot 12 takes the diamond held in hand as the icon.
        assertSaid(run("hand Steve DIAMOND", "click Steve 12 shift"), "[Steve menu", "10: DIAMOND")
        assertSaid(run("click Steve 12"), "[Steve menu", "48: DIAMOND")
        assertSaid(run("click Steve 12"), "[Steve menu", "10: CHEST")
        run("click Steve 12", "click Steve 50")
        assertSaid(run("click Steve 22"), "[Steve menu", "10: RED_BED", "casa")
        run("click Steve 10 right", "click Steve 16", "tick 65")
        assertEquals(listOf(30, 30), blockAt("Steve"))
    }

    /** Staff open another player's homes; left-click travels, shift-click deletes at once. */
    @Test
    fun staffSeeAnotherPlayersHomes() {
        run("join Steve", "join Alex", "op Alex", "tick 20", "move Steve 30 64 30", "Steve: /sethome casa")
        assertSaid(run("Alex: /home Steve"), "[Alex menu", "Steve", "10: RED_BED", "casa")
        // Only 25 ticks pass, fewer than the 60 of the warm-up, yet Alex must be at the home.
        run("click Alex 10", "tick 25")
        assertEquals(listOf(30, 30), blockAt("Alex"))
        // Shift-click deletes Steve's home with no confirmation step.
        run("Alex: /home Steve", "click Alex 10 shift")
        assertSaid(run("Steve: /home casa"), "No tienes ningún hogar llamado")
    }
}
