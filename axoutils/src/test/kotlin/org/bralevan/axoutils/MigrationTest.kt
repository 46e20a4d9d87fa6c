/*
 * Drives the legacy migration, both by command and automatically at startup, against a scripted
 * server, then checks that the migrated data works after a restart. legacyFolder builds an
 * old-style folder: a SQLite database with the old player, home, kit, cooldown, punishment, jail,
 * block and inventory tables, plus YAML files for a warp, a kit, the spawn, an AFK zone and an old
 * config. Each test migrates, restarts so the plugin reloads the converted rows and files, then
 * replays joins and commands and checks output lines and player positions. AutoMigrationTest
 * instead seeds the data folder in prepare, so its migration happens as the plugin starts.
 */
package org.bralevan.axoutils

import java.io.File
import java.sql.DriverManager
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** `/axoutils migrate legacy <path>` on an AxoCore folder, by its database file and by the folder. */
class MigrationTest : ServerTest() {

    @Test
    fun migratesAnAxoCoreFolderAndItsDatabaseFile() {
        // legacyFolder puts the database at data/database.db inside this folder, so both the file
        // path and the folder path below point at the same rows.
        val legacy = File(dir, "AxoCore").also { legacyFolder(it) }
        // Given only the .db file, the counts match legacyFolder's inserts one for one (two
        // player_records rows, one home, one kit claim, one mute, one jail, one jailed player, one
        // block, one cooldown), and warps stays 0 because no warps.yml is read in this form.
        val byFile = run("/axoutils migrate legacy ${File(legacy, "data/database.db").absolutePath}", "tick 5")
        for (line in listOf("Jugadores migrados: 2", "Casas (Homes): 1", "Kits reclamados: 1", "Sanciones (Bans/Mutes): 1",
            "Cárceles: 1", "Jugadores en cárcel: 1", "Bloqueos (/ignore): 1", "Cooldowns: 1", "Warps: 0")) assertSaid(byFile, line)
        // The folder form converts the YAML side; players are expected to report 0 on this second
        // pass, after the file run already took the same rows.
        val byFolder = run("/axoutils migrate legacy ${legacy.absolutePath}", "tick 5")
        for (line in listOf("Warps: 1", "Kits convertidos: 1", "Spawn: ✔", "Zonas AFK: 1", "Configuraciones convertidas: 1",
            "Jugadores migrados: 0")) assertSaid(byFolder, line)
        // The old config's legacy-permission value axocore.legacy.vip must come out under the
        // axoutils prefix.
        assertTrue(File(dataFolder, "config.yml").readText().contains("axoutils.legacy.vip"))

        // The restart makes the plugin load the migrated rows and converted files.
        restart()
        // Steve claims the kit before he is made op, so the permission check applies to him; 80
        // ticks pass before positions are read.
        val out = run("join Steve", "join Alex", "tick 20", "Steve: /kit pvp", "Steve: /home casa", "tick 80", "Alex: hola",
            "vault balance Steve", "op Steve", "Steve: /afkzone")
        assertSaid(out, "[Steve]", "Has sido teletransportado")
        // The home casa was stored at x 50.5, which falls in block 50.
        assertEquals(50, server.server().getPlayerExact("Steve")!!.location.blockX)
        // Alex's active MUTE row carried the reason spam.
        assertSaid(out, "[Alex]", "Estás silenciado", "spam")
        // Steve's balance of 250.0 from player_records.
        assertSaid(out, "250")
        assertSaid(out, "[Steve]", "Zona AFK", "zona")
        // The legacy kit required axocore.kit.pvp; the migrated one still requires a permission.
        assertSaid(out, "[Steve]", "No tienes permiso para reclamar este kit")
        // Warp Tienda sits at x 70.5 in data/warps.yml, so block 70.
        run("Steve: /warp tienda", "tick 80")
        assertEquals(70, server.server().getPlayerExact("Steve")!!.location.blockX)
        // data/spawn.yml has x 90.5, so block 90.
        run("Steve: /spawn", "tick 80")
        assertEquals(90, server.server().getPlayerExact("Steve")!!.location.blockX)
    }

    /** An old config.yml's `modules.kits: false` turns the kit module off. */
    @Test
    fun oldModulesKitsTurnsKitOff() {
        val legacy = File(dir, "Old").also { it.mkdirs() }
        // config-version 4 with modules.kits false; the module switch only shows after the restart
        // below.
        File(legacy, "config.yml").writeText("config-version: 4\nmodules:\n  kits: false")
        run("/axoutils migrate legacy ${legacy.absolutePath}", "tick 5")
        restart()
        assertSaid(run("/axoutils modules"), "Kits (kit)", "Inactivo")
    }

    /** A migrated warp without a slot gets a free one and shows in /warps. */
    @Test
    fun migratedWarpShowsInMenu() {
        val legacy = File(dir, "Old/data").also { it.mkdirs() }
        // The warp has coordinates but no slot or icon, so the migration has to pick one; the menu
        // is expected to show it in slot 10 as an ender pearl, under the name in lower case.
        File(legacy, "warps.yml").writeText("warps:\n  Tienda:\n    world: world\n    x: 70.5\n    y: 64\n    z: 70.5")
        // legacy.parent is the Old folder, so the folder form finds data/warps.yml beneath it.
        run("/axoutils migrate legacy ${legacy.parent}", "tick 5")
        restart()
        assertSaid(run("join Steve", "tick 20", "Steve: /warps"), "10: ENDER_PEARL", "tienda")
    }

    /** A legacy kit file converted inside kits/ moves into the migration backups. */
    @Test
    fun legacyKitFileLeavesKits() {
        // A kit with a capitalized name and the legacy items layout (serialized-type), already
        // inside the plugin's own kits folder.
        File(dataFolder, "kits/Vip.yml").writeText("one-time: true\nitems:\n  '0':\n    id: minecraft:diamond\n    serialized-type: ITEM")
        // The plugin's own data folder is used as the legacy source.
        assertSaid(run("/axoutils migrate legacy ${dataFolder.absolutePath}", "tick 5"), "Kits convertidos: 1")
        // The converted kit must end up under the lower-case name, with the capitalized file gone.
        assertTrue(!File(dataFolder, "kits/Vip.yml").exists() && File(dataFolder, "kits/vip.yml").exists())
        // The original kit file is kept among the migration backups.
        assertTrue(File(dataFolder, "data/migrations/backups").walk().any { it.name.endsWith("Vip.yml") })
    }

    /** An axocore_homes table beside axoutils_homes is taken once, so a home deleted afterwards stays deleted. */
    @Test
    fun legacyTableBesideNewOneIsTakenOnce() {
        // The table is added while the plugin is stopped, so the next start finds it already in
        // the database.
        server.stop()
        DriverManager.getConnection("jdbc:sqlite:${File(dataFolder, "data/database.db")}").use { conn ->
            conn.createStatement().use { it.executeUpdate("CREATE TABLE axocore_homes (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid VARCHAR(36), name VARCHAR(32), " +
                "world VARCHAR(64), x DOUBLE, y DOUBLE, z DOUBLE, yaw FLOAT, pitch FLOAT, created_at BIGINT, icon VARCHAR(64), UNIQUE (uuid, name))") }
            // Unlike legacyFolder, which stores seconds, this created_at is in milliseconds.
            conn.createStatement().use { it.executeUpdate("INSERT INTO axocore_homes (uuid, name, world, x, y, z, yaw, pitch, created_at) " +
                "VALUES ('${uuid("Alex")}', 'granja', 'world', 20.5, 64, 20.5, 0, 0, 1700000000000)") }
        }
        start()
        assertSaid(run("join Alex", "tick 20", "Alex: /home granja", "tick 80"), "[Alex]", "Has sido teletransportado")
        run("Alex: /delhome granja", "tick 5")
        restart()
        // If axocore_homes were read again at each start, the deleted home granja would come back
        // and this message would appear.
        assertNotSaid(run("join Alex", "tick 20", "Alex: /home granja", "tick 80"), "[Alex]", "Has sido teletransportado")
    }

    companion object {
        /**
         * Bukkit's offline-mode UUID for a player name, so seeded rows belong to the players the
         * tests later join by that name.
         */
        fun uuid(name: String): String = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()).toString()

        /** An AxoCore data folder: SQLite database with the legacy tables, warps, kit, spawn, AFK zone and old config. */
        fun legacyFolder(root: File, databaseFile: File = File(root, "data/database.db")) {
            // databaseFile may lie outside root, as in AutoMigrationTest, so its own parent folder
            // is created.
            databaseFile.parentFile.mkdirs()
            // Timestamps are in seconds; the cooldown expires at now + 600, ten minutes ahead, so
            // it is still running when migrated.
            val now = System.currentTimeMillis() / 1000
            val (steve, alex) = uuid("Steve") to uuid("Alex")
            DriverManager.getConnection("jdbc:sqlite:${databaseFile.absolutePath}").use { conn ->
                conn.createStatement().use { st ->
                    listOf(
                        "CREATE TABLE player_records (uuid TEXT, name TEXT, balance REAL, fly_enabled INTEGER, updated_at INTEGER)",
                        "INSERT INTO player_records VALUES ('$steve', 'Steve', 250.0, 0, $now), ('$alex', 'Alex', 10.0, 0, $now)",
                        "CREATE TABLE player_homes (uuid TEXT, name TEXT, world TEXT, x REAL, y REAL, z REAL, yaw REAL, pitch REAL, created_at INTEGER)",
                        "INSERT INTO player_homes VALUES ('$steve', 'casa', 'world', 50.5, 64, 50.5, 0, 0, $now)",
                        "CREATE TABLE player_kits (uuid TEXT, kit TEXT, last_claim INTEGER)",
                        "INSERT INTO player_kits VALUES ('$steve', 'Starter', $now)",
                        "CREATE TABLE player_cooldowns (uuid TEXT, command TEXT, expiry INTEGER)",
                        "INSERT INTO player_cooldowns VALUES ('$steve', 'rtp', ${now + 600})",
                        "CREATE TABLE player_punishments (target_uuid TEXT, target_name TEXT, staff_name TEXT, type TEXT, reason TEXT, created_at INTEGER, expires_at INTEGER, active INTEGER)",
                        "INSERT INTO player_punishments VALUES ('$alex', 'Alex', 'Admin', 'MUTE', 'spam', $now, 0, 1)",
                        "CREATE TABLE jails (name TEXT, world TEXT, x REAL, y REAL, z REAL, yaw REAL, pitch REAL, created_at INTEGER)",
                        "INSERT INTO jails VALUES ('carcel', 'world', 5, 64, 5, 0, 0, $now)",
                        "CREATE TABLE jailed_players (uuid TEXT, jail_name TEXT, reason TEXT, jailed_at INTEGER, expires_at INTEGER)",
                        "INSERT INTO jailed_players VALUES ('${uuid("Notch")}', 'carcel', 'griefing', $now, 0)",
                        "CREATE TABLE player_blocks (uuid TEXT, blocked_uuid TEXT, created_at INTEGER)",
                        "INSERT INTO player_blocks VALUES ('$steve', '$alex', $now)",
                        "CREATE TABLE player_inventories (uuid TEXT, data TEXT)",
                        "INSERT INTO player_inventories VALUES ('$steve', 'x')"
                    ).forEach { st.executeUpdate(it) }
                }
            }
            // Paths are relative to root; parent folders are created, and trimIndent strips the
            // indentation of the raw kit text.
            fun write(path: String, text: String) = File(root, path).also { it.parentFile.mkdirs() }.writeText(text.trimIndent())
            write("data/warps.yml", "warps:\n  Tienda:\n    world: world\n    x: 70.5\n    y: 64\n    z: 70.5")
            // The kit requires axocore.kit.pvp and has cooldown 60; the first test expects the
            // migrated kit to still need a permission.
            write("kits/PvP.yml", """
                migration:
                  source: PlayerKits2
                permission: axocore.kit.pvp
                cooldown: 60
                items:
                  '1':
                    item:
                      id: minecraft:diamond_sword
                      count: 1
            """)
            write("data/spawn.yml", "spawn:\n  world: world\n  x: 90.5\n  y: 64\n  z: 90.5")
            write("afkzones/zona.yml", "pos1:\n  world: world\n  x: 0\n  y: 60\n  z: 0\npos2:\n  world: world\n  x: 10\n  y: 70\n  z: 10\nreward-interval: 120000")
            // Old config with the axocore-prefixed legacy-permission that the migration rewrites.
            write("config.yml", "config-version: 3\nmodules:\n  kits: true\nlegacy-permission: axocore.legacy.vip")
        }
    }
}

/**
 * AxoCore's database left at the data folder's root (with an axocore_homes table) and its old
 * config.yml are backed up, converted, copied into data/ and migrated once.
 */
class AutoMigrationTest : ServerTest() {
    /**
     * Files are written to the data folder in prepare, so they are already there when the plugin
     * starts.
     */
    override fun prepare(dataFolder: File) {
        val db = File(dataFolder, "database.db")
        // Only the database lands at the data folder's root; the YAML files go under dir/unused,
        // which is never migrated.
        MigrationTest.legacyFolder(File(dir, "unused"), db)
        DriverManager.getConnection("jdbc:sqlite:${db.absolutePath}").use { conn ->
            conn.createStatement().use { it.executeUpdate("CREATE TABLE axocore_homes (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid VARCHAR(36), name VARCHAR(32), " +
                "world VARCHAR(64), x DOUBLE, y DOUBLE, z DOUBLE, yaw FLOAT, pitch FLOAT, created_at BIGINT, icon VARCHAR(64), UNIQUE (uuid, name))") }
            conn.createStatement().use { it.executeUpdate("INSERT INTO axocore_homes (uuid, name, world, x, y, z, yaw, pitch, created_at) " +
                "VALUES ('${MigrationTest.uuid("Alex")}', 'granja', 'world', 20.5, 64, 20.5, 0, 0, 1700000000000)") }
        }
        // An old config with no database section; the test expects one to be added.
        File(dataFolder, "config.yml").writeText("config-version: 3\nlegacy-permission: axocore.legacy.vip\n")
    }

    @Test
    fun migratesOnceAtStart() {
        // The root database.db is backed up before its data is moved.
        assertTrue(File(dataFolder, "data/migrations/backups").walk().any { it.name.endsWith("database.db") })
        assertTrue(File(dataFolder, "config.yml").readText().let { it.contains("axoutils.legacy.vip") && it.contains("database:") })
        // Both the player_homes row (casa) and the axocore_homes row (granja) must have become
        // usable homes.
        val out = run("join Steve", "join Alex", "tick 20", "Steve: /home casa", "Alex: /home granja", "tick 80")
        assertSaid(out, "[Steve]", "Has sido teletransportado")
        assertSaid(out, "[Alex]", "Has sido teletransportado")
        run("Steve: /delhome casa", "tick 5")
        restart()
        // After the delete and a restart, casa staying gone shows the startup migration did not
        // run a second time.
        assertNotSaid(run("join Steve", "tick 20", "Steve: /home casa", "tick 80"), "[Steve]", "Has sido teletransportado")
        // The bundled kits are in KitService's own format and are not rewritten as legacy ones.
        assertTrue(File(dataFolder, "kits/starter.yml").readText().contains("display-name"))
    }
}
