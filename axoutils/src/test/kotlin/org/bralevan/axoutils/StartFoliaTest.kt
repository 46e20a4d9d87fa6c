package org.bralevan.axoutils

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The same start on Folia, with its schedulers. */
class StartFoliaTest : ServerTest() {
    @Test
    fun enablesOnFolia() {
        assertTrue(FOLIA)
        assertSaid(run("/axoutils version"), "[console]", "AxoUtils v")
        val modules = run("/axoutils modules")
        assertSaid(modules, "(tab-scoreboard)", "Activo")
        assertNotSaid(modules, "Inactivo")
    }

    /** /top on Folia, where Entity.teleport throws and teleportAsync is the way. */
    @Test
    fun topTeleportsOnFolia() {
        run("join Steve", "op Steve", "tick 20", "move Steve 5 40 5")
        assertSaid(run("Steve: /top"), "[Steve]", "superficie más alta")
        assertEquals(64, server.server().getPlayerExact("Steve")!!.location.blockY)
    }
}
