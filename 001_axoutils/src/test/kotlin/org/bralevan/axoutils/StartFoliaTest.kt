package org.bralevan.axoutils

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** CORE-3: the same start on Folia, with its schedulers. */
class StartFoliaTest : ServerTest() {
    @Test
    fun enablesOnFolia() {
        assertTrue(FOLIA)
        assertSaid(run("/axoutils version"), "[console]", "AxoUtils v")
        val modules = run("/axoutils modules")
        assertSaid(modules, "(tab-scoreboard)", "Activo")
        assertNotSaid(modules, "Inactivo")
    }
}
