/*
 * Tests AFK state and scheduled announcements by driving the ServerTest harness with scripted
 * lines and checking the output lines. One test reaches into the AfkService listener by reflection
 * to fake long idleness.
 */
package org.bralevan.axoutils

import java.util.UUID
import org.bukkit.event.player.PlayerQuitEvent
import org.junit.jupiter.api.Test

/** AFK state and announcements. */
class AfkTest : ServerTest() {
    @Test
    fun afkCommandTogglesAndActivityClearsIt() {
        run("join Steve", "tick 20")
        assertSaid(run("Steve: /afk"), "[broadcast]", "Steve", "ahora está AFK")
        val out = run("Steve: /afk")
        assertSaid(out, "[broadcast]", "Steve", "ya no está AFK")
        assertNotSaid(out, "ahora está AFK")
        // Marks Steve AFK again, so the move below shows that activity alone ends AFK without a
        // command.
        run("Steve: /afk")
        assertSaid(run("move Steve 5 64 5"), "[broadcast]", "Steve", "ya no está AFK")
    }

    @Test
    fun playerIdleSinceJoinTurnsAfk() {
        run("join Steve", "tick 120")
        // Cinco minutos de reloj no pasan en una prueba: se atrasa la última actividad registrada
        val service = PlayerQuitEvent.getHandlerList().registeredListeners.map { it.listener }.first { it.javaClass.simpleName == "AfkService" }
        // lastActivity is found by field name and cast without a check. Renaming the field or
        // changing its type breaks this test at run time.
        @Suppress("UNCHECKED_CAST")
        val lastActivity = service.javaClass.getDeclaredField("lastActivity").apply { isAccessible = true }.get(service) as MutableMap<UUID, Long>
        // Moves every recorded activity time back by 301,000, just over the five minutes, so the
        // next ticks see the player as idle.
        lastActivity.replaceAll { _, time -> time - 301_000 }
        assertSaid(run("tick 100"), "[broadcast]", "Steve", "ahora está AFK")
    }

    @Test
    fun announcementsGoInTurnAndBroadcastReachesEveryone() {
        // Alex turns announcements off, so the first announcement is said to Steve only.
        run("join Steve", "join Alex", "op Steve", "tick 20", "Alex: /announcetoggle")
        var out = run("tick 6000")
        assertSaid(out, "[Steve]", "/kit")
        assertNotSaid(out, "[Alex]", "/kit")
        // The next period brings a different announcement, which shows they go in turn rather than
        // repeating.
        assertSaid(run("tick 6000"), "[Steve]", "/rtp")
        // /broadcast still reaches Alex after the toggle, and it reaches the console too.
        out = run("Steve: /broadcast Hola a todos")
        assertSaid(out, "[Alex] [ANUNCIO] Hola a todos")
        assertSaid(out, "[console] [ANUNCIO] Hola a todos")
    }
}
