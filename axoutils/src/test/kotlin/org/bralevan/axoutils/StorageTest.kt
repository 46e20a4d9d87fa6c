/*
 * Saves player data in one server run and checks it after a restart, first on the default SQLite
 * storage and then, in the subclass, on MySQL. ServerTest boots a fresh folder for each test.
 * MySqlStorageTest's prepare empties the test database, writes a config.yml pointing at it, and
 * leaves a legacy SQLite file whose player rows are expected in MySQL after start. When
 * AXOUTILS_TEST_MYSQL is unset, the MySQL tests are skipped and prepare returns early, so the
 * server runs on SQLite.
 */
package org.bralevan.axoutils

import java.io.File
import java.io.InputStreamReader
import java.sql.DriverManager
import org.bukkit.configuration.file.YamlConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/** On SQLite (the default): what players save comes back after a restart. */
open class StorageTest : ServerTest() {

    @Test
    open fun keepsDataAcrossRestart() {
        // The first run stores a home and a spawn at 30 64 30, a used kit, an AFK zone built from
        // two corners, a mute with its reason, an FFA kit choice, and fly, god and speed flags.
        // Steve quits before the restart while Alex stays online, so both the quit and the disable
        // have to leave their data saved.
        run("join Steve", "join Alex", "op Steve", "tick 20", "move Steve 30 64 30", "Steve: /sethome casa", "Steve: /setspawn",
            "Steve: /kit starter", "Steve: /afkzone pos1", "move Steve 40 70 40", "Steve: /afkzone pos2",
            "Steve: /afkzone create zona", "Steve: /mute Alex molesto", "Steve: /ffa kit tools",
            "Steve: /fly", "Steve: /god", "Steve: /speed 5", "/god Alex", "quit Steve", "tick 5")
        // Alex is still online: the disable saves his profile.
        restart()
        // Steve is still op: the node taken away lets the kit's cooldown show.
        val out = run("join Steve", "join Alex", "tick 20", "perm Steve axoutils.bypass.kit.cooldown false", "Steve: /kit starter", "Alex: hola", "op Steve", "move Steve 0 64 0",
            "Steve: /home casa", "tick 80", "Steve: /afkzone", "Steve: /ffa kit", "damage Steve 5", "damage Alex 5")
        // Each of these messages needs data written before the restart: the home teleport, the kit
        // cooldown, the stored mute with its reason, the AFK zone named zona in the menu, and the
        // chosen FFA kit.
        assertSaid(out, "[Steve]", "Has sido teletransportado")
        assertSaid(out, "[Steve]", "Debes esperar")
        assertSaid(out, "[Alex]", "Estás silenciado", "molesto")
        assertSaid(out, "[Steve menu", "BEACON", "\"zona\"")
        assertSaid(out, "[Steve]", "Has recibido el kit Kit Herramientas")
        val steve = server.server().getPlayerExact("Steve")!!
        val alex = server.server().getPlayerExact("Alex")!!
        assertTrue(steve.isFlying)
        // /speed 5 gives 0.25 and the join listener gives the same again.
        assertEquals(0.25f, steve.walkSpeed, 0.001f)
        // Both players were damaged by 5 and still have 20, so god mode was kept for Steve and for
        // Alex.
        assertEquals(20.0, steve.health)
        assertEquals(20.0, alex.health)
        // The spawn set at 30 64 30 in the first run is still where /spawn leads after the
        // restart.
        run("Steve: /spawn", "tick 80")
        assertEquals(30, server.server().getPlayerExact("Steve")!!.location.blockX)
    }
}

/** The same on MySQL, pointed at the server named by AXOUTILS_TEST_MYSQL (host:port). */
class MySqlStorageTest : StorageTest() {
    /**
     * Read once per test instance; null means no MySQL server is configured, and every test below
     * then skips itself.
     */
    private val address: String? = System.getenv("AXOUTILS_TEST_MYSQL")

    override fun prepare(dataFolder: File) {
        // Without a server the plug-in starts on SQLite and the tests below are skipped.
        val (host, port) = (address ?: return).split(":")
        // Every table in axoutils_test is dropped first, so each test starts from an empty MySQL
        // database whatever an earlier test left.
        DriverManager.getConnection("jdbc:mysql://$host:$port/axoutils_test", "axoutils", "axoutils").use { conn ->
            val tables = conn.createStatement().executeQuery("SHOW TABLES").use { rs -> generateSequence { if (rs.next()) rs.getString(1) else null }.toList() }
            tables.forEach { conn.createStatement().use { st -> st.executeUpdate("DROP TABLE `$it`") } }
        }
        // The plug-in's own config.yml resource is the base and only the database keys are
        // overridden, so every other setting stays as shipped.
        val config = YamlConfiguration.loadConfiguration(InputStreamReader(AxoUtils::class.java.getResourceAsStream("/config.yml")!!))
        mapOf("type" to "MYSQL", "mysql.host" to host, "mysql.port" to port.toInt(), "mysql.database" to "axoutils_test",
            "mysql.username" to "axoutils", "mysql.password" to "axoutils").forEach { (k, v) -> config.set("database.$k", v) }
        // data/ must exist before the SQLite file below is created in it.
        File(dataFolder, "data").mkdirs()
        config.save(File(dataFolder, "config.yml"))
        // AxoCore's SQLite database left in data/: its players go into MySQL at start.
        DriverManager.getConnection("jdbc:sqlite:${File(dataFolder, "data/database.db")}").use { conn ->
            conn.createStatement().use { it.executeUpdate("CREATE TABLE player_records (uuid TEXT, name TEXT, balance REAL)") }
            // The legacy row gives the player a balance of 250.0, which
            // migratesLegacySqliteIntoMySql reads back through the economy after start.
            conn.createStatement().use { it.executeUpdate("INSERT INTO player_records VALUES ('${MigrationTest.uuid("Notch")}', 'Notch', 250.0)") }
        }
    }

    @Test
    override fun keepsDataAcrossRestart() {
        // Skips rather than fails without a server; otherwise the inherited test would only run
        // against SQLite a second time.
        assumeTrue(address != null, "AXOUTILS_TEST_MYSQL no está definido")
        super.keepsDataAcrossRestart()
    }

    @Test
    fun migratesLegacySqliteIntoMySql() {
        assumeTrue(address != null, "AXOUTILS_TEST_MYSQL no está definido")
        // The 250 balance can only come from the legacy SQLite row copied into MySQL at start.
        assertSaid(run("join Notch", "tick 20", "vault balance Notch"), "Notch balance: 250")
        // The legacy file must not have gained an axoutils_players table, which shows that the
        // players were written to MySQL and not to this file.
        DriverManager.getConnection("jdbc:sqlite:${File(dataFolder, "data/database.db")}").use { conn ->
            assertTrue(!conn.metaData.getTables(null, null, "axoutils_players", null).next())
        }
    }

    /** axocore_players is taken even when another database on the server holds axoutils_* tables. */
    @Test
    fun takesAxoCoreTablesBesideAnotherDatabase() {
        assumeTrue(address != null, "AXOUTILS_TEST_MYSQL no está definido")
        // The server is stopped so the tables can be changed while the plug-in is down, and it is
        // started again on the changed schema.
        server.stop()
        // A decoy axoutils_players table in another database on the same MySQL server; the plug-in
        // must still use the tables in its own database.
        sql("axoutils_other", "CREATE TABLE IF NOT EXISTS axoutils_players (uuid VARCHAR(36))")
        // The plug-in's table is renamed to the AxoCore name and given a row with balance 500, so
        // a balance of 500 after start proves axocore_players was taken.
        sql("axoutils_test", "RENAME TABLE axoutils_players TO axocore_players", "INSERT INTO axocore_players " +
            "(uuid, name, balance, last_seen, created_at) VALUES ('${MigrationTest.uuid("Steve")}', 'Steve', 500, 0, 0)")
        start()
        assertSaid(run("join Steve", "tick 20", "vault balance Steve"), "Steve balance: 500")
    }

    /**
     * Runs each statement in order on one connection to the named database, using the test
     * credentials.
     */
    private fun sql(db: String, vararg lines: String) = DriverManager.getConnection("jdbc:mysql://$address/$db", "axoutils", "axoutils")
        .use { conn -> lines.forEach { line -> conn.createStatement().use { it.executeUpdate(line) } } }
}
