/*
 * On Folia, checks that the TAB list and the sidebar reach the player as protocol packets recorded
 * on his connection, while his Bukkit scoreboard stays the main one. It then follows a balance
 * change into the sidebar and turns the sidebar off.
 */
package org.bralevan.axoutils

import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket
import net.minecraft.network.protocol.game.ClientboundSetScorePacket
import org.bukkit.craftbukkit.entity.CraftPlayer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** On Folia the sidebar goes out as packets through the server internals (NativeNmsScoreboardBackend). */
class TabFoliaTest : ServerTest() {
    @Test
    fun sidebarReachesThePlayerAsPackets() {
        assertTrue(FOLIA)
        val out = run("join Steve", "tick 20", "Steve: /axoutils scoreboard status")
        assertSaid(out, "[Steve tab]", "SURVIVAL")
        assertSaid(out, "[Steve sidebar] SURVIVAL:", "Jugador: Steve", "Zona AFK: Ninguna")
        assertSaid(out, "[Steve]", "Scoreboard Folia activo")
        val steve = server.server().getPlayerExact("Steve") as CraftPlayer
        // sent holds the packets the connection recorded; a display-objective packet and a score
        // packet together show that a sidebar was sent.
        val sent = steve.handle.connection.sent
        assertTrue(sent.any { it is ClientboundSetDisplayObjectivePacket } && sent.any { it is ClientboundSetScorePacket })
        // The Bukkit board is left alone: the sidebar lives in the packets only.
        assertEquals(server.server().scoreboardManager.mainScoreboard, steve.scoreboard)
        // 25 ticks outlast the 20-tick refresh, so the deposited balance is drawn.
        assertSaid(run("vault deposit Steve 50", "tick 25"), "[Steve sidebar]", "Dinero: $50.00")
        assertSaid(run("Steve: /axoutils scoreboard off", "tick 5"), "[Steve sidebar] (none)")
    }
}
