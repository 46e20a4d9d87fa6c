package org.bralevan.axoutils

import org.bukkit.GameMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** DEATH-1..7: death message, post-death phase, respawn selector, death lock and /back. */
class DeathTest : ServerTest() {
    @Test
    fun deathRunsTheRespawnFlowToSpawnAndBackReturns() {
        run("join Alex", "tick 20", "move Alex 20 64 20")
        var out = run("kill Alex", "tick 20")
        assertSaid(out, "[broadcast]", "Alex ha muerto")
        // Mientras dura la muerte no se usan comandos
        assertNotSaid(run("Alex: /afk"), "AFK")
        out = run("tick 140")
        assertSaid(out, "[Alex title] Has muerto")
        assertSaid(out, "[Alex menu \"Punto de Reaparición\"] 15: BEACON")
        assertSaid(run("click Alex 15", "tick 20"), "[Alex]", "Has reaparecido")
        val alex = server.server().getPlayerExact("Alex")!!
        assertEquals(listOf(0, 0), listOf(alex.location.blockX, alex.location.blockZ))
        run("Alex: /back", "tick 80")
        assertEquals(listOf(20, 20), listOf(alex.location.blockX, alex.location.blockZ))
    }

    /** DEATH-6: a rejoin during the death view ends in the respawn of the online Steve. */
    @Test
    fun rejoinDuringDeathViewRespawnsTheNewPlayer() {
        run("join Steve", "tick 20", "kill Steve", "tick 45", "quit Steve", "join Steve", "tick 450")
        assertEquals(GameMode.SURVIVAL, server.server().getPlayerExact("Steve")!!.gameMode)
    }
}
