/*
 * Copies data from a legacy SQLite database into the current storage tables through the target
 * connection held in MigrationContext. databaseFile locates the source under context.sourceRoot,
 * hasLegacyData reports whether any known legacy table is present, and migrate backs up files,
 * then opens or reuses a source connection and hands it to migrateConnection. That method runs one
 * routine per table in a fixed sequence. Each routine reads every row with SELECT *, maps columns
 * with fallbacks, writes the row with a prepared statement, and bumps a counter in context.report
 * only when the insert changes a row. Failures are logged through context.error rather than
 * thrown, at row, table and whole-migration level.
 */
package org.bralevan.axoutils.core.migration

import java.io.File
import java.sql.Connection
import java.sql.DriverManager

/**
 * Apart from the constant id, the class holds no state, so everything a run needs comes from the
 * MigrationContext passed to each call.
 */
class LegacyDatabaseMigrator : LegacyDataMigrator {

    override val id: String = "legacy-axocore-database-v1"

    /**
     * Checks the candidates in list order and returns the first that is an existing, non-empty
     * file; for example, if a folder holds both data/database.db and database.db, the former wins.
     * Zero-byte files are passed over, and null means no source, which makes hasLegacyData return
     * false and migrate return before any backup.
     */
    private fun databaseFile(root: File): File? {
        // A path to the legacy database file itself is accepted as well as its folder.
        val candidates = listOf(
            root,
            File(root, "data/database.db"),
            File(root, "database.db")
        )
        return candidates.firstOrNull { it.isFile && it.length() > 0L }
    }

    /**
     * Answers true only when at least one name from legacyTables exists in the source. Since
     * player_inventories is in that list, a database holding only that table still counts as
     * legacy data, even though migrate would just report it as skipped. A failure to open or
     * inspect the file is logged and reported as false instead of thrown.
     */
    override fun hasLegacyData(context: MigrationContext): Boolean {
        val databaseFile = databaseFile(context.sourceRoot) ?: return false

        // El origen es la propia base de datos de destino: se reutiliza su conexión.
        if (!context.isMySQL && sameFileAs(databaseFile, File(context.plugin.dataFolder, "data/database.db"))) {
            return context.targetConnection.legacyTables().isNotEmpty()
        }

        return try {
            // use closes this temporary SQLite connection whether the lookup succeeds or throws.
            DriverManager.getConnection("jdbc:sqlite:${databaseFile.absolutePath}").use { source ->
                source.legacyTables().isNotEmpty()
            }
        } catch (e: Exception) {
            context.error("No se pudo inspeccionar la base de datos legacy ${databaseFile.name}: ${e.message}")
            false
        }
    }

    /**
     * Backups are taken before any row is read or written, and with MySQL as the target only the
     * source file is backed up. Per-table errors are caught inside each migrate routine, so only
     * failures to open the source or to list its tables reach the handler at the end.
     */
    override fun migrate(context: MigrationContext) {
        val databaseFile = databaseFile(context.sourceRoot) ?: return
        context.logger.info("[Migración] Procesando base de datos legacy: ${databaseFile.absolutePath}")
        context.backup.backup(databaseFile)

        // For SQLite, the target is backed up only when it is a different file. When source and
        // target are the same file, the backup above has already covered it.
        if (!context.isMySQL) {
            // This path is also built in hasLegacyData and in the branch below; all three must
            // name the same file for the same-file checks to agree.
            val target = File(context.plugin.dataFolder, "data/database.db")
            if (!sameFileAs(databaseFile, target)) {
                context.backup.backup(target)
            }
        } else {
            context.logger.info("[Migración] El destino es MySQL; el backup del destino debe gestionarse mediante la infraestructura de MySQL.")
        }

        // One try covers both branches, so a failure to open the source file is logged with the
        // same general message as errors raised from migrateConnection.
        try {
            // When the source is the SQLite target file, the context's connection is used without use, so
            // it stays open for the caller. The other branch opens and closes its own connection.
            if (!context.isMySQL && sameFileAs(databaseFile, File(context.plugin.dataFolder, "data/database.db"))) {
                migrateConnection(context.targetConnection, context)
            } else {
                DriverManager.getConnection("jdbc:sqlite:${databaseFile.absolutePath}").use { source ->
                    migrateConnection(source, context)
                }
            }
        } catch (e: Exception) {
            context.error("Error general leyendo la base de datos legacy: ${e.message}", e)
        }
    }

    /**
     * Re-checks the known tables on the actual connection and reports a skip if none exist. The
     * per-table steps then run in the order listed. Each returns early when its own table is
     * absent and catches its own errors, so one broken table does not stop the ones after it.
     */
    private fun migrateConnection(source: Connection, context: MigrationContext) {
        val target = context.targetConnection
        val legacyTables = source.legacyTables()
        if (legacyTables.isEmpty()) {
            context.skipped("La base de datos no contiene tablas AxoCore conocidas")
            return
        }

        migratePlayers(source, target, context)
        migrateHomes(source, target, context)
        migrateClaimedKits(source, target, context)
        migrateCooldowns(source, target, context)
        migratePunishments(source, target, context)
        migrateJails(source, target, context)
        migrateJailedPlayers(source, target, context)
        migrateBlocks(source, target, context)

        // player_inventories no tiene destino compatible: solo se contabiliza como omitido.
        if (source.tableExists("player_inventories")) {
            // countRows yields 0 on error, so an unreadable table is still reported, with a count
            // of 0.
            val count = countRows(source, "player_inventories")
            context.skipped("$count inventarios de jugadores: el almacenamiento actual no expone un destino compatible")
        }
    }

    /**
     * Maps one player_records row to one axoutils_players row. Only a blank or missing UUID skips
     * a row; every other column falls back to a default, so partial legacy rows still migrate.
     */
    private fun migratePlayers(source: Connection, target: Connection, context: MigrationContext) {
        if (!source.tableExists("player_records")) return

        // insertIgnore receives the dialect flag, the table, the column list and one placeholder
        // per column. The 17 columns and 17 placeholders must stay in step with the setX indexes
        // used below.
        val sql = insertIgnore(
            context.isMySQL,
            "axoutils_players",
            "uuid, name, balance, walk_speed, fly_speed, god_mode, fly_mode, chat_enabled, pm_enabled, mentions_enabled, socialspy_enabled, pay_enabled, teleport_enabled, announcements_enabled, nickname, last_seen, created_at",
            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?"
        )

        try {
            source.createStatement().use { st ->
                st.executeQuery("SELECT * FROM player_records").use { rs ->
                    target.prepareStatement(sql).use { ps ->
                        while (rs.next()) {
                            try {
                                // Unlike the other tables, a UUID made only of whitespace is
                                // treated as missing here too; for example "  " is reported
                                // through skipped and the loop moves on.
                                val uuid = rs.stringOrNull("uuid")?.takeIf { it.isNotBlank() } ?: run {
                                    context.skipped("Jugador sin UUID en player_records")
                                    continue
                                }
                                // The single updated_at value is bound to both last_seen and
                                // created_at, so the two target columns always start out equal.
                                val updatedAt = rs.longOrDefault("updated_at").timestampMillis()
                                ps.setString(1, uuid)                                                    // uuid
                                // A missing name becomes "Player" rather than skipping the row.
                                ps.setString(2, rs.stringOrNull("name") ?: "Player")                     // name
                                ps.setDouble(3, rs.doubleOrDefault("balance"))                           // balance
                                // Both speeds fall back to 1.0f when the column gives nothing.
                                ps.setFloat(4, rs.floatOrDefault("walk_speed", 1.0f))                    // walk_speed
                                ps.setFloat(5, rs.floatOrDefault("fly_speed", 1.0f))                     // fly_speed
                                // The flag is true if either the god_enabled column or the
                                // god_mode column is true. The next line does the same for fly.
                                ps.setBoolean(6, rs.booleanOrDefault("god_enabled") || rs.booleanOrDefault("god_mode")) // god_mode
                                ps.setBoolean(7, rs.booleanOrDefault("fly_enabled") || rs.booleanOrDefault("fly_mode"))  // fly_mode
                                // These toggles pass true as their fallback, while
                                // socialspy_enabled relies on booleanOrDefault's own default.
                                ps.setBoolean(8, rs.booleanOrDefault("chat_enabled", true))              // chat_enabled
                                ps.setBoolean(9, rs.booleanOrDefault("pm_enabled", true))                // pm_enabled
                                ps.setBoolean(10, rs.booleanOrDefault("mentions_enabled", true))         // mentions_enabled
                                ps.setBoolean(11, rs.booleanOrDefault("socialspy_enabled"))              // socialspy_enabled
                                ps.setBoolean(12, rs.booleanOrDefault("pay_enabled", true))              // pay_enabled
                                ps.setBoolean(13, rs.booleanOrDefault("teleport_enabled", true))         // teleport_enabled
                                ps.setBoolean(14, rs.booleanOrDefault("announcements_enabled", true))    // announcements_enabled
                                // The nick column wins; nickname is read only when nick gives
                                // null, and the bound value may still be null.
                                ps.setString(15, rs.stringOrNull("nick") ?: rs.stringOrNull("nickname")) // nickname
                                ps.setLong(16, updatedAt)                                                // last_seen
                                ps.setLong(17, updatedAt)                                                // created_at
                                // The counter is raised only when the target reports a changed
                                // row, so a row the statement does not write is not counted.
                                if (ps.executeUpdate() > 0) context.report.players++
                            } catch (e: Exception) {
                                // A failing row is logged without its stack trace, and the loop
                                // continues with the next row.
                                context.error("No se pudo migrar un jugador: ${e.message}")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Reached when the SELECT, the statement preparation or the cursor itself fails, which
            // ends this table but not the later ones.
            context.error("Error leyendo player_records: ${e.message}", e)
        }
    }

    /**
     * uuid, name and world are required and checked in that order, each with its own skip message,
     * so a row missing both uuid and name is reported once, as lacking a UUID. Coordinates,
     * angles, creation time and icon fall back instead of skipping.
     */
    private fun migrateHomes(source: Connection, target: Connection, context: MigrationContext) {
        if (!source.tableExists("player_homes")) return

        val sql = insertIgnore(
            context.isMySQL,
            "axoutils_homes",
            "uuid, name, world, x, y, z, yaw, pitch, created_at, icon",
            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?"
        )

        try {
            source.createStatement().use { st ->
                st.executeQuery("SELECT * FROM player_homes").use { rs ->
                    target.prepareStatement(sql).use { ps ->
                        while (rs.next()) {
                            try {
                                val uuid = rs.stringOrNull("uuid") ?: run {
                                    context.skipped("Home sin UUID")
                                    continue
                                }
                                val name = rs.stringOrNull("name") ?: run {
                                    context.skipped("Home sin nombre para $uuid")
                                    continue
                                }
                                val world = rs.stringOrNull("world") ?: run {
                                    context.skipped("Home $name sin mundo")
                                    continue
                                }
                                ps.setString(1, uuid) // uuid
                                ps.setString(2, name) // name
                                ps.setString(3, world) // world
                                ps.setDouble(4, rs.doubleOrDefault("x")) // x
                                ps.setDouble(5, rs.doubleOrDefault("y")) // y
                                ps.setDouble(6, rs.doubleOrDefault("z")) // z
                                ps.setFloat(7, rs.floatOrDefault("yaw")) // yaw
                                ps.setFloat(8, rs.floatOrDefault("pitch")) // pitch
                                ps.setLong(9, rs.longOrDefault("created_at").timestampMillis()) // created_at
                                ps.setString(10, rs.stringOrNull("icon")) // icon
                                
                                if (ps.executeUpdate() > 0) context.report.homes++
                            } catch (e: Exception) {
                                context.error("No se pudo migrar un home: ${e.message}")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            context.error("Error leyendo player_homes: ${e.message}", e)
        }
    }

    /**
     * Rows without a UUID or a kit id are dropped without a skip report or log line.
     */
    private fun migrateClaimedKits(source: Connection, target: Connection, context: MigrationContext) {
        if (!source.tableExists("player_kits")) return

        val sql = insertIgnore(
            context.isMySQL,
            "axoutils_kits_claimed",
            "uuid, kit_id, last_claimed, one_time_claimed",
            "?, ?, ?, ?"
        )

        try {
            source.createStatement().use { st ->
                st.executeQuery("SELECT * FROM player_kits").use { rs ->
                    target.prepareStatement(sql).use { ps ->
                        while (rs.next()) {
                            try {
                                val uuid = rs.stringOrNull("uuid") ?: continue
                                // kit wins over kit_id, and the id is lowercased on write, so
                                // "Starter" and "starter" both become "starter".
                                val kitId = rs.stringOrNull("kit") ?: rs.stringOrNull("kit_id") ?: continue
                                ps.setString(1, uuid) // uuid
                                ps.setString(2, kitId.lowercase()) // kit_id
                                // last_claimed is read first and passed as the fallback for
                                // last_claim. The result then goes through timestampMillis with an
                                // explicit 0L.
                                ps.setLong(3, rs.longOrDefault("last_claim", rs.longOrDefault("last_claimed", 0L)).timestampMillis(0L)) // last_claimed
                                ps.setBoolean(4, rs.booleanOrDefault("one_time_claimed")) // one_time_claimed
                                
                                if (ps.executeUpdate() > 0) context.report.kitsClaimed++
                            } catch (e: Exception) {
                                context.error("No se pudo migrar un registro de kit: ${e.message}")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            context.error("Error leyendo player_kits: ${e.message}", e)
        }
    }

    /**
     * Each legacy row yields exactly three bound values, all taken from that row.
     */
    private fun migrateCooldowns(source: Connection, target: Connection, context: MigrationContext) {
        if (!source.tableExists("player_cooldowns")) return

        val sql = insertIgnore(
            context.isMySQL,
            "axoutils_cooldowns",
            "uuid, command_key, expires_at",
            "?, ?, ?"
        )

        try {
            source.createStatement().use { st ->
                st.executeQuery("SELECT * FROM player_cooldowns").use { rs ->
                    target.prepareStatement(sql).use { ps ->
                        while (rs.next()) {
                            try {
                                val uuid = rs.stringOrNull("uuid") ?: continue
                                // command takes priority over command_key, and the timestamp prefers
                                // expiry over expires_at. Rows without a UUID or a command are
                                // dropped without calling skipped.
                                val command = rs.stringOrNull("command") ?: rs.stringOrNull("command_key") ?: continue
                                ps.setString(1, uuid)
                                ps.setString(2, command)
                                // The expiry passes an explicit 0L to timestampMillis, as the
                                // other expiry and claim times in this class do, while creation
                                // times use the call without an argument.
                                ps.setLong(3, rs.longOrDefault("expiry", rs.longOrDefault("expires_at")).timestampMillis(0L))
                                if (ps.executeUpdate() > 0) context.report.cooldowns++
                            } catch (e: Exception) {
                                context.error("No se pudo migrar un cooldown: ${e.message}")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            context.error("Error leyendo player_cooldowns: ${e.message}", e)
        }
    }

    /**
     * Duplicates are avoided with an explicit NOT EXISTS guard instead of insertIgnore, so the
     * statement text is the same for both dialects. Nine insert values are followed by four guard
     * values.
     */
    private fun migratePunishments(source: Connection, target: Connection, context: MigrationContext) {
        if (!source.tableExists("player_punishments")) return

        // A row counts as already present when target_uuid, type, created_at and reason all match
        // an existing punishment; other columns, such as staff_name or active, are not compared.
        val sql = "INSERT INTO axoutils_punishments (target_uuid, target_name, staff_uuid, staff_name, type, reason, created_at, expires_at, active)\n" +
                "SELECT ?, ?, ?, ?, ?, ?, ?, ?, ? WHERE NOT EXISTS (\n" +
                "    SELECT 1 FROM axoutils_punishments WHERE target_uuid = ? AND type = ? AND created_at = ? AND reason = ?\n" +
                ")"

        try {
            source.createStatement().use { st ->
                st.executeQuery("SELECT * FROM player_punishments").use { rs ->
                    target.prepareStatement(sql).use { ps ->
                        while (rs.next()) {
                            try {
                                val uuid = rs.stringOrNull("target_uuid") ?: continue
                                // The fallbacks are bound both into the insert and into the guard.
                                // Two legacy rows with the same target and creation time but no
                                // type and no reason therefore collapse into one: the second finds
                                // the first WARN / "Sin motivo" row and inserts nothing.
                                val type = rs.stringOrNull("type") ?: "WARN"
                                val reason = rs.stringOrNull("reason") ?: "Sin motivo"
                                // createdAt is converted once and reused at positions 7 and 12, so
                                // the guard compares exactly the value being inserted.
                                val createdAt = rs.longOrDefault("created_at").timestampMillis()
                                val expiresAt = rs.longOrDefault("expires_at").timestampMillis(0L)

                                ps.setString(1, uuid) // target_uuid
                                ps.setString(2, rs.stringOrNull("target_name") ?: "Jugador") // target_name
                                // staff_uuid may be null and is bound as it is, while staff_name
                                // falls back to "Consola".
                                ps.setString(3, rs.stringOrNull("staff_uuid")) // staff_uuid
                                ps.setString(4, rs.stringOrNull("staff_name") ?: "Consola") // staff_name
                                ps.setString(5, type) // type
                                ps.setString(6, reason) // reason
                                ps.setLong(7, createdAt) // created_at
                                ps.setLong(8, expiresAt) // expires_at
                                // active falls back to true when the column gives nothing.
                                ps.setBoolean(9, rs.booleanOrDefault("active", true)) // active
                                // WHERE NOT EXISTS params
                                ps.setString(10, uuid) // target_uuid
                                ps.setString(11, type) // type
                                ps.setLong(12, createdAt) // created_at
                                ps.setString(13, reason) // reason
                                
                                if (ps.executeUpdate() > 0) context.report.punishments++
                            } catch (e: Exception) {
                                context.error("No se pudo migrar una sanción: ${e.message}")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            context.error("Error leyendo player_punishments: ${e.message}", e)
        }
    }

    /**
     * A jail needs both a name and a world; rows lacking either are dropped without a report.
     */
    private fun migrateJails(source: Connection, target: Connection, context: MigrationContext) {
        if (!source.tableExists("jails")) return

        val sql = insertIgnore(
            context.isMySQL,
            "axoutils_jails",
            "name, world, x, y, z, yaw, pitch, created_at",
            "?, ?, ?, ?, ?, ?, ?, ?"
        )

        try {
            source.createStatement().use { st ->
                st.executeQuery("SELECT * FROM jails").use { rs ->
                    target.prepareStatement(sql).use { ps ->
                        while (rs.next()) {
                            try {
                                val name = rs.stringOrNull("name") ?: continue
                                val world = rs.stringOrNull("world") ?: continue
                                ps.setString(1, name)
                                ps.setString(2, world)
                                ps.setDouble(3, rs.doubleOrDefault("x"))
                                ps.setDouble(4, rs.doubleOrDefault("y"))
                                ps.setDouble(5, rs.doubleOrDefault("z"))
                                ps.setFloat(6, rs.floatOrDefault("yaw"))
                                ps.setFloat(7, rs.floatOrDefault("pitch"))
                                ps.setLong(8, rs.longOrDefault("created_at").timestampMillis())
                                if (ps.executeUpdate() > 0) context.report.jails++
                            } catch (e: Exception) {
                                context.error("No se pudo migrar una cárcel: ${e.message}")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            context.error("Error leyendo jails: ${e.message}", e)
        }
    }

    /**
     * Runs after migrateJails in migrateConnection. Rows need uuid and jail_name, while staff name
     * and reason fall back to fixed texts.
     */
    private fun migrateJailedPlayers(source: Connection, target: Connection, context: MigrationContext) {
        if (!source.tableExists("jailed_players")) return

        val sql = insertIgnore(
            context.isMySQL,
            "axoutils_jailed_players",
            "uuid, jail_name, staff_name, reason, jailed_at, expires_at, prev_world, prev_x, prev_y, prev_z, prev_yaw, prev_pitch",
            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?"
        )

        try {
            source.createStatement().use { st ->
                st.executeQuery("SELECT * FROM jailed_players").use { rs ->
                    target.prepareStatement(sql).use { ps ->
                        while (rs.next()) {
                            try {
                                val uuid = rs.stringOrNull("uuid") ?: continue
                                val jailName = rs.stringOrNull("jail_name") ?: continue
                                ps.setString(1, uuid)
                                ps.setString(2, jailName)
                                ps.setString(3, rs.stringOrNull("staff_name") ?: "Staff")
                                ps.setString(4, rs.stringOrNull("reason") ?: "Encarcelado")
                                ps.setLong(5, rs.longOrDefault("jailed_at").timestampMillis())
                                ps.setLong(6, rs.longOrDefault("expires_at").timestampMillis(0L))
                                ps.setString(7, rs.stringOrNull("prev_world"))
                                // Each previous-location value is null when the column is absent
                                // or holds SQL NULL. getObject is checked first because JDBC
                                // getDouble returns 0 for SQL NULL, which would turn an unknown
                                // position into coordinate 0.0.
                                ps.setNullableDouble(8, if (rs.hasColumn("prev_x")) rs.getObject("prev_x")?.let { rs.getDouble("prev_x") } else null)
                                ps.setNullableDouble(9, if (rs.hasColumn("prev_y")) rs.getObject("prev_y")?.let { rs.getDouble("prev_y") } else null)
                                ps.setNullableDouble(10, if (rs.hasColumn("prev_z")) rs.getObject("prev_z")?.let { rs.getDouble("prev_z") } else null)
                                // The angles get the same null handling as the coordinates above,
                                // but are read as floats.
                                ps.setNullableFloat(11, if (rs.hasColumn("prev_yaw")) rs.getObject("prev_yaw")?.let { rs.getFloat("prev_yaw") } else null)
                                ps.setNullableFloat(12, if (rs.hasColumn("prev_pitch")) rs.getObject("prev_pitch")?.let { rs.getFloat("prev_pitch") } else null)
                                if (ps.executeUpdate() > 0) context.report.jailedPlayers++
                            } catch (e: Exception) {
                                context.error("No se pudo migrar un jugador encarcelado: ${e.message}")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            context.error("Error leyendo jailed_players: ${e.message}", e)
        }
    }

    /**
     * Copies one block relation per row. Both the blocking and the blocked UUID are required, and
     * they are written as read, without checking that they differ.
     */
    private fun migrateBlocks(source: Connection, target: Connection, context: MigrationContext) {
        if (!source.tableExists("player_blocks")) return

        val sql = insertIgnore(
            context.isMySQL,
            "axoutils_blocks",
            "uuid, blocked_uuid, created_at",
            "?, ?, ?"
        )

        try {
            source.createStatement().use { st ->
                st.executeQuery("SELECT * FROM player_blocks").use { rs ->
                    target.prepareStatement(sql).use { ps ->
                        while (rs.next()) {
                            try {
                                val uuid = rs.stringOrNull("uuid") ?: continue
                                val blockedUuid = rs.stringOrNull("blocked_uuid") ?: continue
                                ps.setString(1, uuid)
                                ps.setString(2, blockedUuid)
                                ps.setLong(3, rs.longOrDefault("created_at").timestampMillis())
                                if (ps.executeUpdate() > 0) context.report.blocks++
                            } catch (e: Exception) {
                                context.error("No se pudo migrar un bloqueo: ${e.message}")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            context.error("Error leyendo player_blocks: ${e.message}", e)
        }
    }

    /**
     * The table name is interpolated into the SQL, so it must be a fixed name like "player_inventories"
     * in migrate. It returns 0 both on an empty result and on any error.
     */
    private fun countRows(connection: Connection, table: String): Int {
        return try {
            connection.createStatement().use { st ->
                st.executeQuery("SELECT COUNT(*) FROM $table").use { rs ->
                    if (rs.next()) rs.getInt(1) else 0
                }
            }
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Returns those of the nine fixed names that tableExists finds, in list order. hasLegacyData
     * and migrateConnection only test the result for emptiness, and each per-table routine repeats
     * its own tableExists check.
     */
    private fun Connection.legacyTables(): List<String> =
        listOf(
            "player_records",
            "player_homes",
            "player_kits",
            "player_cooldowns",
            "player_punishments",
            "jails",
            "jailed_players",
            "player_blocks",
            "player_inventories"
        ).filter { tableExists(it) }
}
