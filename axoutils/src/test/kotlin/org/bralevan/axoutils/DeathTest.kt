package org.bralevan.axoutils

import org.bukkit.GameMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Death message, post-death phase, respawn selector, death lock and /back. */
class DeathTest : ServerTest() {
    /** The message by the last damage cause, and by the killer with his weapon. */
    @Test
    fun fallAndPvpDeathMessages() {
        run("join Steve", "join Alex", "tick 20", "hand Steve DIAMOND_SWORD")
        assertSaid(run("damage Alex 100 ENTITY_ATTACK Steve"), "[broadcast]", "Alex fue asesinado por Steve usando [Diamond Sword]")
        assertSaid(run("damage Steve 100 FALL"), "[broadcast]", "Steve cayó desde muy alto")
    }

    /** With a bed spawn the respawn menu offers the bed, and its button takes the player there. */
    @Test
    fun bedButtonRespawnsAtTheBed() {
        run("join Alex", "tick 20", "bed Alex 40 64 40", "kill Alex", "tick 120")
        run("click Alex 11", "tick 20")
        assertEquals(40, server.server().getPlayerExact("Alex")!!.location.blockX)
    }

    /** AxoGraves reports the grave after the death is handled, so the death view starts without waiting. */
    @Test
    fun graveReadyStartsTheDeathViewAtOnce() {
        assertSaid(run("join Alex", "tick 20", "kill Alex", "tick 5"), "[Alex title] Has muerto")
    }

    @Test
    fun deathRunsTheRespawnFlowToSpawnAndBackReturns() {
        run("join Alex", "tick 20", "move Alex 20 64 20")
        var out = run("kill Alex", "tick 20")
        assertSaid(out, "[broadcast]", "Alex ha muerto")
        assertSaid(out, "[Alex title] Has muerto")
        // Mientras dura la muerte no se usan comandos
        assertNotSaid(run("Alex: /afk"), "AFK")
        out = run("tick 140")
        assertSaid(out, "[Alex menu \"Punto de Reaparición\"] 15: BEACON")
        assertSaid(run("click Alex 15", "tick 20"), "[Alex]", "Has reaparecido")
        val alex = server.server().getPlayerExact("Alex")!!
        assertEquals(listOf(0, 0), listOf(alex.location.blockX, alex.location.blockZ))
        run("Alex: /back", "tick 80")
        assertEquals(listOf(20, 20), listOf(alex.location.blockX, alex.location.blockZ))
    }

    /** A rejoin during the death view ends in the respawn of the online Steve. */
    @Test
    fun rejoinDuringDeathViewRespawnsTheNewPlayer() {
        run("join Steve", "tick 20", "kill Steve", "tick 45", "quit Steve", "join Steve", "tick 450")
        assertEquals(GameMode.SURVIVAL, server.server().getPlayerExact("Steve")!!.gameMode)
    }

    /** The timeout of a menu already answered leaves the next death's view and menu alone. */
    @Test
    fun answeredMenuTimeoutLeavesTheNextDeathAlone() {
        run("join Alex", "tick 20", "kill Alex", "tick 120", "click Alex 15", "tick 130", "kill Alex")
        val out = run("tick 130")
        assertNotSaid(out, "[Alex]", "Se acabó el tiempo")
        assertSaid(out, "[Alex menu \"Punto de Reaparición\"] 15: BEACON")
    }
}
