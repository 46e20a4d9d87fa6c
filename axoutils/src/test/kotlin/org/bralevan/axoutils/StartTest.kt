/*
 * Boots the server on Paper and checks, through console commands, that /axoutils answers with its
 * version and that the modules list marks each listed module id as active.
 */
package org.bralevan.axoutils

import org.junit.jupiter.api.Test

/** The start on Paper: load, scheduler, modules and /axoutils. */
class StartTest : ServerTest() {
    @Test
    fun enablesEveryModuleAndAnswersTheConsole() {
        assertSaid(run("/axoutils version"), "[console]", "AxoUtils v")
        val modules = run("/axoutils modules")
        for (id in listOf("teleport", "warp", "home", "economy", "kit", "chat", "moderation", "utility", "afk", "afkzone",
            "rtp", "announcement", "protection", "vanish", "trade", "tab-scoreboard", "death", "kits-ffa")) {
            assertSaid(modules, "($id)", "Activo")
        }
    }
}
