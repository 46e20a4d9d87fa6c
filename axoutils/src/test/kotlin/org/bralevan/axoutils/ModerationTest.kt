/*
 * Exercises the ban, tempban, mute, tempmute and jail commands given by an op player, and checks
 * their effects through kicks, refused chat and commands, and player positions. prepare seeds the
 * database before the plugin starts with a jail named celda at x 100.5, the jail both jail tests
 * use.
 */
package org.bralevan.axoutils

import java.io.File
import java.sql.DriverManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Bans, mutes and jails as staff use them, and their enforcement. */
class ModerationTest : ServerTest() {
    /** A jail row, as the legacy migration leaves it in axoutils_jails. */
    override fun prepare(dataFolder: File) {
        // data/ must exist before SQLite can create the database file inside it.
        File(dataFolder, "data").mkdirs()
        DriverManager.getConnection("jdbc:sqlite:${File(dataFolder, "data/database.db")}").use { conn ->
            conn.createStatement().use {
                it.execute("CREATE TABLE axoutils_jails (name VARCHAR(32) PRIMARY KEY, world VARCHAR(64) NOT NULL, x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL, yaw FLOAT NOT NULL, pitch FLOAT NOT NULL, created_at BIGINT NOT NULL)")
                // The jail celda at 100.5, 64, 100.5, with created_at 0.
                it.execute("INSERT INTO axoutils_jails VALUES ('celda', 'world', 100.5, 64.0, 100.5, 0, 0, 0)")
            }
        }
    }

    @Test
    fun banTempbanAndUnbanGateTheLogin() {
        run("join Steve", "join Alex", "op Steve", "tick 20")
        // The ban kicks the online target, and the kick message shows the reason.
        assertSaid(run("Steve: /ban Alex malo", "tick 5"), "[Alex kicked]", "malo")
        // Rejoining is refused, so Alex never comes online.
        assertSaid(run("join Alex", "tick 5"), "[Alex kicked]", "sancionado de este servidor")
        assertNull(server.server().getPlayerExact("Alex"))
        run("Steve: /unban Alex", "tick 5", "join Alex", "tick 5")
        assertNotNull(server.server().getPlayerExact("Alex"))
        run("Steve: /tempban Alex 2 feo", "tick 5")
        // The test expects 1m remaining for a duration argument of 2, read right after the
        // tempban.
        assertSaid(run("join Alex", "tick 5"), "Tiempo restante: 1m")
        assertNull(server.server().getPlayerExact("Alex"))
    }

    @Test
    fun muteBlocksChatAndEveryPrivateMessageLabel() {
        // Steve messages Alex before the mute, so Alex has a conversation that /r and /reply could
        // answer.
        run("join Steve", "join Alex", "op Steve", "tick 20", "Steve: /msg Alex hola", "Steve: /mute Alex spam")
        // Each private-message alias, the reply forms and the plugin-namespaced labels must all be
        // blocked.
        var out = run("Alex: hola", "Alex: /msg Steve a", "Alex: /tell Steve b", "Alex: /w Steve c", "Alex: /whisper Steve d",
            "Alex: /r e", "Alex: /reply f", "Alex: /axoutils:msg Steve g", "Alex: /axoutils:r h")
        assertSaid(out, "[Alex]", "Estás silenciado. Razón: spam")
        assertNotSaid(out, "[Steve]", "Alex")
        run("Steve: /unmute Alex")
        assertSaid(run("Alex: hola"), "[Steve]", "Alex: hola")
        run("Steve: /tempmute Alex 5 flood")
        // A tempmute blocks chat and /r just as the permanent mute did.
        assertNotSaid(run("Alex: hola", "Alex: /r x"), "[Steve]", "Alex")
    }

    @Test
    fun jailHoldsAcrossRestartUntilUnjail() {
        run("join Steve", "join Alex", "op Steve", "tick 20")
        assertSaid(run("Steve: /jail Alex celda robo", "tick 5"), "[Alex]", "encarcelado en celda")
        assertEquals(100, server.server().getPlayerExact("Alex")!!.location.blockX)
        // The jail survives a restart, so its record is persisted.
        restart()
        run("join Alex", "tick 20")
        assertSaid(run("Alex: /spawn"), "[Alex]", "No puedes usar comandos mientras estés en la cárcel")
        run("/unjail Alex")
        assertNotSaid(run("Alex: /spawn"), "en la cárcel")
    }

    /** A jailed player cannot leave by small steps either. */
    @Test
    fun jailCancelsSmallSteps() {
        // The move goes about 0.21 blocks in x, less than one block.
        run("join Steve", "join Alex", "op Steve", "tick 20", "Steve: /jail Alex celda robo", "tick 5", "move Alex 100.71 64 100.5")
        // An exact x of 100.5 means the move was cancelled and Alex stayed where the jail put him.
        assertEquals(100.5, server.server().getPlayerExact("Alex")!!.location.x)
    }
}
