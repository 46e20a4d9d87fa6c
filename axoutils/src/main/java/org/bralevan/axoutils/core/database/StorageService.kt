/*
 * Opens a pooled JDBC data source to either a MySQL server or a local SQLite file, chosen by the
 * `database.type` setting. It then builds the plugin's schema and hands out connections, directly
 * or on the scheduler's async runner. `initialize` must run first: it sets `dataSource` and
 * `isMySQL`, which `getConnection`, `executeAsync` and `createTables` all read. `createTables`
 * uses `isMySQL` to pick dialect-specific SQL. `LegacyAxoCoreMigrator` is called once before the
 * pool is built and once after the tables exist. `shutdown` closes the pool, after which every
 * connection request fails.
 */
package org.bralevan.axoutils.core.database

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import org.bralevan.axoutils.core.migration.LegacyAxoCoreMigrator
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.plugin.Plugin
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.sql.Connection
import java.sql.SQLException

/**
 * Gestor principal de almacenamiento con HikariCP.
 * Usa MySQL o SQLite según la configuración; en SQLite activa el modo WAL.
 */
class StorageService(private val plugin: Plugin, private val scheduler: Scheduler) {

    /**
     * Stays null until `initialize` builds the pool, so until then `getConnection` throws its "not
     * initialized" SQLException.
     */
    private var dataSource: HikariDataSource? = null
    /**
     * Set only by `initialize`; `createTables` reads it to choose `AUTO_INCREMENT` or
     * `AUTOINCREMENT` and `INSERT IGNORE` or `INSERT OR IGNORE`.
     */
    var isMySQL: Boolean = false
        private set

    /**
     * Exposes the same Plugin instance this service logs through and stores its files under,
     * visible only inside this module.
     */
    internal val pluginForMigration: Plugin
        get() = plugin

    /**
     * The order of steps matters: backup call, pool creation, table creation, then the automatic
     * migration with this service. Exceptions from building the pool are not caught here, so a
     * failed connection leaves `dataSource` unset and skips both later steps.
     */
    fun initialize(config: FileConfiguration) {
        LegacyAxoCoreMigrator.backupBeforeStorageInitialization(plugin)
        // The value is uppercased before comparing, so "mysql" selects MySQL. Any other value,
        // such as "POSTGRES", falls through to the SQLite branch.
        val type = config.getString("database.type", "SQLITE")!!.uppercase()
        isMySQL = type == "MYSQL"

        val hikariConfig = HikariConfig()
        hikariConfig.poolName = "AxoUtils-Pool"

        if (isMySQL) {
            val host = config.getString("database.mysql.host", "localhost")
            val port = config.getInt("database.mysql.port", 3306)
            val db = config.getString("database.mysql.database", "axoutils")
            val user = config.getString("database.mysql.username", "root")
            val pass = config.getString("database.mysql.password", "")
            val ssl = config.getBoolean("database.mysql.ssl", false)

            // The ssl setting becomes the useSSL parameter. The other parameters are fixed for
            // every MySQL connection; nullDatabaseMeansCurrent keeps table lookups in this database.
            hikariConfig.jdbcUrl = "jdbc:mysql://$host:$port/$db?useSSL=$ssl&allowPublicKeyRetrieval=true&characterEncoding=utf8&nullDatabaseMeansCurrent=true"
            hikariConfig.username = user
            hikariConfig.password = pass
            hikariConfig.driverClassName = "com.mysql.cj.jdbc.Driver"
            // Only the maximum pool size is configurable; the minimum idle count stays at 2
            // whatever the maximum is.
            hikariConfig.maximumPoolSize = config.getInt("database.mysql.pool-size", 10)
            hikariConfig.minimumIdle = 2
            // Timeouts are in milliseconds: 30 seconds to get a connection, 10 minutes idle before
            // retirement, 30 minutes maximum connection life.
            hikariConfig.connectionTimeout = 30000
            hikariConfig.idleTimeout = 600000
            hikariConfig.maxLifetime = 1800000
        } else {
            // The plugin folder must exist before the `data` subfolder and the database file can
            // be made inside it.
            if (!plugin.dataFolder.exists()) Files.createDirectories(plugin.dataFolder.toPath())

            val dataFolder = File(plugin.dataFolder, "data")
            // A plain file named `data` would make `createDirectories` fail. It is moved aside
            // under a name suffixed with the current epoch milliseconds, so repeated occurrences
            // get distinct names.
            if (dataFolder.exists() && !dataFolder.isDirectory) {
                plugin.logger.warning("El archivo 'data' no es un directorio. Renombrándolo...")
                dataFolder.renameTo(File(plugin.dataFolder, "data_backup_${System.currentTimeMillis()}"))
            }
            if (!dataFolder.exists()) Files.createDirectories(dataFolder.toPath())

            val dbFile = File(dataFolder, "database.db")

            // MIGRACIÓN LEGACY: Si en la raíz existe un archivo database.db y el nuevo no existe o está vacío, copiarlo
            val legacyRootDb = File(plugin.dataFolder, "database.db")
            // The copy runs only when the target is missing or zero bytes and the root file is a
            // non-empty regular file. Example: target 0 bytes and root 4096 bytes gives a copy.
            // REPLACE_EXISTING is needed to overwrite the empty target. The root file is left in
            // place, so it is copied again only if the target becomes empty again.
            val targetIsEmpty = !dbFile.exists() || dbFile.length() == 0L
            if (targetIsEmpty && legacyRootDb.isFile && legacyRootDb.length() > 0L) {
                try {
                    plugin.logger.info("Copiando base de datos preexistente desde ${legacyRootDb.name} hacia data/database.db...")
                    Files.copy(legacyRootDb.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } catch (ex: Exception) {
                    plugin.logger.warning("No se pudo copiar la base de datos de la raíz: ${ex.message}")
                }
            }

            // Failure to pre-create the file is only logged; initialization still goes on to build
            // the pool.
            if (!dbFile.exists()) {
                try { dbFile.createNewFile() } catch (e: Exception) {
                    plugin.logger.warning("No se pudo pre-crear el archivo database.db: ${e.message}")
                }
            }

            // The absolute path keeps the URL independent of the server's working directory.
            hikariConfig.jdbcUrl = "jdbc:sqlite:${dbFile.absolutePath}"
            hikariConfig.driverClassName = "org.sqlite.JDBC"
            // With a single connection, all SQLite access goes through one connection. A second
            // caller waits, up to the pool's connection timeout, until the first closes its
            // connection.
            hikariConfig.maximumPoolSize = 1
            hikariConfig.connectionTestQuery = "SELECT 1"

            // Pragmas de SQLite: WAL y synchronous NORMAL
            hikariConfig.addDataSourceProperty("journal_mode", "WAL")
            // Both properties are handed to the SQLite driver as connection properties when the
            // pool opens its connection.
            hikariConfig.addDataSourceProperty("synchronous", "NORMAL")
        }

        // Constructing the data source is what opens the pool; everything above only configures
        // it.
        dataSource = HikariDataSource(hikariConfig)
        plugin.logger.info("Base de datos (${if (isMySQL) "MySQL" else "SQLite"}) conectada correctamente.")

        // Tables must exist before the migrator runs, and the `axocore_` renames inside
        // `createTables` happen before it too.
        createTables()
        LegacyAxoCoreMigrator.checkAndMigrateAuto(plugin, this)
    }

    /**
     * Fails in two distinct ways: never initialized, or already shut down. The caller owns the
     * returned connection and must close it. With SQLite's pool of one, an unclosed connection
     * blocks every other caller.
     */
    fun getConnection(): Connection {
        val ds = dataSource ?: throw SQLException("Base de datos no inicializada.")
        if (ds.isClosed) throw SQLException("El pool de conexiones está cerrado.")
        return ds.connection
    }

    /**
     * Ejecuta una operación SQL de forma asíncrona mediante el planificador de AxoUtils.
     */
    fun executeAsync(onError: ((SQLException) -> Unit)? = null, block: (Connection) -> Unit) {
        // `use` closes the connection even when `block` throws. Only SQLException is caught: it is
        // logged, then `onError` runs on the async thread, or the error is just logged when
        // `onError` is null. Other exceptions from `block` escape into the scheduler task.
        scheduler.runAsync {
            try {
                getConnection().use { conn ->
                    block(conn)
                }
            } catch (e: SQLException) {
                plugin.logger.severe("Error ejecutando operación asíncrona de base de datos: ${e.message}")
                onError?.invoke(e)
            }
        }
    }

    private fun createTables() {
        // The keyword is spliced into the `id` columns of the homes and punishments tables.
        val autoIncrement = if (isMySQL) "AUTO_INCREMENT" else "AUTOINCREMENT"

        try {
            getConnection().use { conn ->
                conn.createStatement().use { stmt ->
                    val legacyTables = listOf(
                        "players", "homes", "warps", "kits_claimed", "cooldowns", "punishments", 
                        "jails", "jailed_players", "blocks", "spawn", "afkzones", "migrations"
                    )
                    // For each name there are three cases. Only `axocore_X` exists: it is renamed.
                    // Both exist: rows are copied with insert-or-ignore, then the old table is
                    // dropped. Otherwise nothing happens. Each table has its own try, so one
                    // failure does not stop the rest.
                    for (t in legacyTables) {
                        try {
                            // This runs before the CREATE statements. Otherwise a fresh empty
                            // `axoutils_X` would already exist, and the rename case could never be
                            // taken.
                            if (tableExists(conn, "axocore_$t") && !tableExists(conn, "axoutils_$t")) {
                                stmt.executeUpdate("ALTER TABLE axocore_$t RENAME TO axoutils_$t")
                                plugin.logger.info("Tabla legacy axocore_$t migrada automáticamente a axoutils_$t.")
                            } else if (tableExists(conn, "axocore_$t") && tableExists(conn, "axoutils_$t")) {
                                // Example: `axocore_homes` and `axoutils_homes` both hold a row
                                // for player A's home "base". The UNIQUE (uuid, name) conflict
                                // makes the legacy row be skipped, not overwrite the existing one.
                                // `SELECT *` requires both tables to have matching columns; a
                                // mismatch throws, is logged below, and leaves the legacy table in
                                // place.
                                val insertIgnore = if (isMySQL) "INSERT IGNORE INTO" else "INSERT OR IGNORE INTO"
                                stmt.executeUpdate("$insertIgnore axoutils_$t SELECT * FROM axocore_$t")
                                // Dropped once imported, so rows deleted later are not imported again on the next start.
                                stmt.executeUpdate("DROP TABLE axocore_$t")
                                plugin.logger.info("Datos legacy de axocore_$t importados automáticamente a axoutils_$t.")
                            }
                        } catch (e: Exception) {
                            plugin.logger.warning("No se pudo migrar la tabla legacy axocore_$t: ${e.message}")
                        }
                    }

                    // Each CREATE uses IF NOT EXISTS, so reruns on every start leave existing
                    // tables and rows untouched. Columns added later come from the ALTER
                    // statements further down.
                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axoutils_players (
                            uuid VARCHAR(36) PRIMARY KEY,
                            name VARCHAR(16) NOT NULL,
                            balance DOUBLE NOT NULL DEFAULT 0.0,
                            walk_speed FLOAT NOT NULL DEFAULT 1.0,
                            fly_speed FLOAT NOT NULL DEFAULT 1.0,
                            god_mode BOOLEAN NOT NULL DEFAULT 0,
                            fly_mode BOOLEAN NOT NULL DEFAULT 0,
                            chat_enabled BOOLEAN NOT NULL DEFAULT 1,
                            pm_enabled BOOLEAN NOT NULL DEFAULT 1,
                            mentions_enabled BOOLEAN NOT NULL DEFAULT 1,
                            socialspy_enabled BOOLEAN NOT NULL DEFAULT 0,
                            pay_enabled BOOLEAN NOT NULL DEFAULT 1,
                            teleport_enabled BOOLEAN NOT NULL DEFAULT 1,
                            announcements_enabled BOOLEAN NOT NULL DEFAULT 1,
                            scoreboard_enabled BOOLEAN NOT NULL DEFAULT 1,
                            nickname VARCHAR(64),
                            last_seen BIGINT NOT NULL,
                            created_at BIGINT NOT NULL
                        );
                    """)

                    // UNIQUE (uuid, name) allows one home of a given name per player; the
                    // surrogate `id` uses the dialect keyword chosen above.
                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axoutils_homes (
                            id INTEGER PRIMARY KEY $autoIncrement,
                            uuid VARCHAR(36) NOT NULL,
                            name VARCHAR(32) NOT NULL,
                            world VARCHAR(64) NOT NULL,
                            x DOUBLE NOT NULL,
                            y DOUBLE NOT NULL,
                            z DOUBLE NOT NULL,
                            yaw FLOAT NOT NULL,
                            pitch FLOAT NOT NULL,
                            created_at BIGINT NOT NULL,
                            icon VARCHAR(64),
                            UNIQUE (uuid, name)
                        );
                    """)

                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axoutils_warps (
                            name VARCHAR(32) PRIMARY KEY,
                            world VARCHAR(64) NOT NULL,
                            x DOUBLE NOT NULL,
                            y DOUBLE NOT NULL,
                            z DOUBLE NOT NULL,
                            yaw FLOAT NOT NULL,
                            pitch FLOAT NOT NULL,
                            permission VARCHAR(64),
                            icon_material VARCHAR(64),
                            created_at BIGINT NOT NULL
                        );
                    """)

                    // The composite key keeps at most one claim row per player and kit.
                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axoutils_kits_claimed (
                            uuid VARCHAR(36) NOT NULL,
                            kit_id VARCHAR(32) NOT NULL,
                            last_claimed BIGINT NOT NULL,
                            one_time_claimed BOOLEAN NOT NULL DEFAULT 0,
                            PRIMARY KEY (uuid, kit_id)
                        );
                    """)

                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axoutils_cooldowns (
                            uuid VARCHAR(36) NOT NULL,
                            command_key VARCHAR(64) NOT NULL,
                            expires_at BIGINT NOT NULL,
                            PRIMARY KEY (uuid, command_key)
                        );
                    """)

                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axoutils_punishments (
                            id INTEGER PRIMARY KEY $autoIncrement,
                            target_uuid VARCHAR(36) NOT NULL,
                            target_name VARCHAR(16) NOT NULL,
                            staff_uuid VARCHAR(36),
                            staff_name VARCHAR(16) NOT NULL,
                            type VARCHAR(16) NOT NULL,
                            reason TEXT NOT NULL,
                            created_at BIGINT NOT NULL,
                            expires_at BIGINT NOT NULL,
                            active BOOLEAN NOT NULL DEFAULT 1
                        );
                    """)

                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axoutils_jails (
                            name VARCHAR(32) PRIMARY KEY,
                            world VARCHAR(64) NOT NULL,
                            x DOUBLE NOT NULL,
                            y DOUBLE NOT NULL,
                            z DOUBLE NOT NULL,
                            yaw FLOAT NOT NULL,
                            pitch FLOAT NOT NULL,
                            created_at BIGINT NOT NULL
                        );
                    """)

                    // The `prev_` columns are nullable, so a jailed row can exist without a stored
                    // previous location.
                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axoutils_jailed_players (
                            uuid VARCHAR(36) PRIMARY KEY,
                            jail_name VARCHAR(32) NOT NULL,
                            staff_name VARCHAR(16) NOT NULL,
                            reason TEXT NOT NULL,
                            jailed_at BIGINT NOT NULL,
                            expires_at BIGINT NOT NULL,
                            prev_world VARCHAR(64),
                            prev_x DOUBLE,
                            prev_y DOUBLE,
                            prev_z DOUBLE,
                            prev_yaw FLOAT,
                            prev_pitch FLOAT
                        );
                    """)

                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axoutils_blocks (
                            uuid VARCHAR(36) NOT NULL,
                            blocked_uuid VARCHAR(36) NOT NULL,
                            created_at BIGINT NOT NULL,
                            PRIMARY KEY (uuid, blocked_uuid)
                        );
                    """)

                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axoutils_spawn (
                            id VARCHAR(16) PRIMARY KEY,
                            world VARCHAR(64) NOT NULL,
                            x DOUBLE NOT NULL,
                            y DOUBLE NOT NULL,
                            z DOUBLE NOT NULL,
                            yaw FLOAT NOT NULL,
                            pitch FLOAT NOT NULL
                        );
                    """)

                    // A zone is an axis-aligned box from the min to the max corner in one world.
                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axoutils_afkzones (
                            name VARCHAR(64) PRIMARY KEY,
                            world VARCHAR(64) NOT NULL,
                            min_x DOUBLE NOT NULL,
                            min_y DOUBLE NOT NULL,
                            min_z DOUBLE NOT NULL,
                            max_x DOUBLE NOT NULL,
                            max_y DOUBLE NOT NULL,
                            max_z DOUBLE NOT NULL,
                            reward_money DOUBLE NOT NULL,
                            reward_interval INT NOT NULL
                        );
                    """)

                    // This table and `axoutils_ffa_player_data` are not in the legacy list, so
                    // they are never renamed or imported from `axocore_` tables.
                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axoutils_kit_layouts (
                            uuid VARCHAR(36) NOT NULL,
                            kit_id VARCHAR(32) NOT NULL,
                            layout_data TEXT NOT NULL,
                            updated_at BIGINT NOT NULL,
                            PRIMARY KEY (uuid, kit_id)
                        );
                    """)

                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axoutils_ffa_player_data (
                            uuid VARCHAR(36) PRIMARY KEY,
                            selected_kit VARCHAR(32),
                            updated_at BIGINT NOT NULL
                        );
                    """)
                    
                    // Columnas añadidas a tablas existentes; el error se ignora si ya existen
                    try { stmt.executeUpdate("ALTER TABLE axoutils_homes ADD COLUMN icon VARCHAR(64)") } catch (_: Exception) {}
                    // Already part of the CREATE above, so this only matters for tables created
                    // earlier without it. SQLite refuses to add a NOT NULL column without a
                    // non-null default, which is why each NOT NULL addition carries one.
                    try { stmt.executeUpdate("ALTER TABLE axoutils_players ADD COLUMN scoreboard_enabled BOOLEAN NOT NULL DEFAULT 1") } catch (_: Exception) {}
                    // The `afkzones` columns here are absent from its CREATE statement. Even a
                    // fresh database gets them only through these ALTERs, so they must stay after
                    // the CREATE.
                    try { stmt.executeUpdate("ALTER TABLE axoutils_afkzones ADD COLUMN enabled BOOLEAN NOT NULL DEFAULT 1") } catch (_: Exception) {}
                    try { stmt.executeUpdate("ALTER TABLE axoutils_afkzones ADD COLUMN reward_sound VARCHAR(128)") } catch (_: Exception) {}
                    try { stmt.executeUpdate("ALTER TABLE axoutils_afkzones ADD COLUMN reward_sound_volume FLOAT NOT NULL DEFAULT 1") } catch (_: Exception) {}
                    try { stmt.executeUpdate("ALTER TABLE axoutils_afkzones ADD COLUMN reward_sound_pitch FLOAT NOT NULL DEFAULT 1") } catch (_: Exception) {}
                    // Recompensas propias de la zona (objetos y comandos) en YAML
                    try { stmt.executeUpdate("ALTER TABLE axoutils_afkzones ADD COLUMN rewards TEXT") } catch (_: Exception) {}
                }
            }
        } catch (e: SQLException) {
            // A SQLException outside the per-table migration skips every statement after the
            // failing one. Initialization still continues to the migrator.
            plugin.logger.severe("Error al crear tablas en base de datos: ${e.message}")
        }
    }

    /**
     * Looks the name up as given, then uppercased, then lowercased, since databases may store
     * identifiers in different case. Null catalog and schema search everywhere the driver allows;
     * for MySQL, the URL's `nullDatabaseMeansCurrent` limits this to the configured database.
     */
    private fun tableExists(conn: Connection, tableName: String): Boolean {
        return try {
            val meta = conn.metaData
            meta.getTables(null, null, tableName, null).use { rs -> if (rs.next()) return true }
            meta.getTables(null, null, tableName.uppercase(), null).use { rs -> if (rs.next()) return true }
            meta.getTables(null, null, tableName.lowercase(), null).use { rs -> if (rs.next()) return true }
            false
        } catch (_: Exception) {
            // Any metadata error reads as "table absent", so the legacy branch in `createTables`
            // is simply skipped for that table.
            false
        }
    }

    /**
     * Safe to call when `initialize` never ran or the pool is already closed; it then does
     * nothing. `dataSource` is not cleared, so later `getConnection` calls fail with the "pool
     * closed" message.
     */
    fun shutdown() {
        dataSource?.let {
            if (!it.isClosed) {
                it.close()
                plugin.logger.info("Conexiones de StorageService cerradas correctamente.")
            }
        }
    }
}
