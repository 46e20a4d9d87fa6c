/*
 * Caches player profiles by UUID and keeps them in step with the axoutils_players table through
 * StorageService. loadProfile reads a row, or inserts a default row when none exists, then puts
 * the profile in the cache. saveProfile writes a profile back with an UPDATE, and unloadProfile
 * removes it from the cache and saves it. The profiles map and the failedLoads set are shared by
 * these calls. A UUID in failedLoads blocks every save for that player until a later load succeeds
 * or the player is unloaded.
 */
package org.bralevan.axoutils.modules.user

import java.sql.Connection
import java.sql.SQLException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.bralevan.axoutils.core.database.StorageService
import org.bukkit.Bukkit
import org.bukkit.entity.Player

class UserService(private val storage: StorageService) {

    /**
     * Concurrent map, so the block given to executeAsync and other callers can read, add and
     * remove entries without extra locking.
     */
    private val profiles = ConcurrentHashMap<UUID, UserProfile>()

    // Perfiles que no se pudieron leer: el perfil por defecto en memoria no se guarda sobre su fila
    private val failedLoads = ConcurrentHashMap.newKeySet<UUID>()

    /**
     * Returns null when nothing is loaded; unlike the Player overload it never creates a profile.
     */
    fun getProfile(uuid: UUID): UserProfile? = profiles[uuid]

    /**
     * When nothing is cached, this creates a profile from defaults only, not from the table, so
     * the result is never null.
     */
    fun getProfile(player: Player): UserProfile =
        profiles.computeIfAbsent(player.uniqueId) { UserProfile(player.uniqueId, player.name) }

    fun loadProfile(uuid: UUID, name: String, onComplete: ((UserProfile) -> Unit)? = null) {
        // The first lambda marks the uuid as failed, so if storage calls it instead of running the
        // block, later saves skip this player's row.
        storage.executeAsync({ failedLoads.add(uuid) }) { conn ->
            val sql = "SELECT * FROM axoutils_players WHERE uuid = ?"
            try {
                conn.prepareStatement(sql).use { ps ->
                    ps.setString(1, uuid.toString())
                    val rs = ps.executeQuery()
                    val profile = if (rs.next()) {
                        UserProfile(
                            uuid           = uuid,
                            name           = name,
                            balance        = rs.getDouble("balance"),
                            walkSpeed      = rs.getFloat("walk_speed"),
                            flySpeed       = rs.getFloat("fly_speed"),
                            godMode        = rs.getBoolean("god_mode"),
                            flyMode        = rs.getBoolean("fly_mode"),
                            chatEnabled    = rs.getBoolean("chat_enabled"),
                            pmEnabled            = rs.getBoolean("pm_enabled"),
                            mentionsEnabled      = rs.getBoolean("mentions_enabled"),
                            socialSpyEnabled     = rs.getBoolean("socialspy_enabled"),
                            payEnabled           = rs.getBoolean("pay_enabled"),
                            teleportEnabled      = rs.getBoolean("teleport_enabled"),
                            announcementsEnabled = rs.getBoolean("announcements_enabled"),
                            scoreboardEnabled    = rs.getBoolean("scoreboard_enabled"),
                            nickname             = rs.getString("nickname"),
                            lastSeen             = rs.getLong("last_seen"),
                            createdAt            = rs.getLong("created_at")
                        )
                    } else {
                        // With no row yet, the default profile is inserted on the same connection
                        // before it is cached; if the insert throws, the catch below runs and
                        // nothing is cached.
                        UserProfile(uuid, name).also { p -> insertNewProfile(conn, p) }
                    }
                    // Clears any mark left by an earlier failed attempt, so saves for this player
                    // are allowed again.
                    failedLoads.remove(uuid)
                    profiles[uuid] = profile
                    // Si el jugador ya salió, unloadProfile ya corrió: el perfil no se queda en memoria
                    if (Bukkit.getPlayer(uuid) == null) profiles.remove(uuid)
                    // onComplete still receives the profile even when it was just dropped because
                    // the player left.
                    onComplete?.invoke(profile)
                }
            } catch (e: SQLException) {
                // On failure the profile is neither cached nor passed to onComplete, and saves
                // stay blocked for this uuid.
                failedLoads.add(uuid)
                e.printStackTrace()
            }
        }
    }

    fun saveProfile(profile: UserProfile, async: Boolean = true) {
        if (profile.uuid in failedLoads) return
        if (async) storage.executeAsync { conn -> updateProfile(profile, conn) }
        else {
            try {
                // use closes this connection afterwards; this catch covers getConnection failing,
                // while updateProfile handles its own statement errors.
                storage.getConnection().use { conn -> updateProfile(profile, conn) }
            } catch (e: SQLException) { e.printStackTrace() }
        }
    }

    fun unloadProfile(uuid: UUID) {
        // The save runs before failedLoads is cleared, so a profile whose load failed is still
        // skipped and never written over its row.
        profiles.remove(uuid)?.also { saveProfile(it, true) }
        failedLoads.remove(uuid)
    }

    /**
     * Saves synchronously by default, one call per cached profile, and each call still skips
     * failed loads.
     */
    fun saveAll(async: Boolean = false) = profiles.values.forEach { saveProfile(it, async) }

    private fun insertNewProfile(conn: Connection, profile: UserProfile) {
        val sql = """
            INSERT INTO axoutils_players (
                uuid, name, balance, walk_speed, fly_speed, god_mode, fly_mode,
                chat_enabled, pm_enabled, mentions_enabled, socialspy_enabled,
                pay_enabled, teleport_enabled, announcements_enabled, scoreboard_enabled,
                nickname, last_seen, created_at
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()
        // Placeholders 1 to 18 follow the column list order, so a new column must go in the same
        // position in both.
        conn.prepareStatement(sql).use { ps ->
            ps.setString(1, profile.uuid.toString())
            ps.setString(2, profile.name)
            ps.setDouble(3, profile.balance)
            ps.setFloat(4, profile.walkSpeed)
            ps.setFloat(5, profile.flySpeed)
            ps.setBoolean(6, profile.godMode)
            ps.setBoolean(7, profile.flyMode)
            ps.setBoolean(8, profile.chatEnabled)
            ps.setBoolean(9, profile.pmEnabled)
            ps.setBoolean(10, profile.mentionsEnabled)
            ps.setBoolean(11, profile.socialSpyEnabled)
            ps.setBoolean(12, profile.payEnabled)
            ps.setBoolean(13, profile.teleportEnabled)
            ps.setBoolean(14, profile.announcementsEnabled)
            ps.setBoolean(15, profile.scoreboardEnabled)
            ps.setString(16, profile.nickname)
            ps.setLong(17, profile.lastSeen)
            ps.setLong(18, profile.createdAt)
            ps.executeUpdate()
        }
    }

    /**
     * Writes every stored field except created_at. last_seen is set to the current time, not
     * profile.lastSeen, and the uuid binds to the last placeholder, 17, for the WHERE clause.
     */
    private fun updateProfile(profile: UserProfile, conn: Connection) {
        val sql = """
            UPDATE axoutils_players SET
                name = ?, balance = ?, walk_speed = ?, fly_speed = ?, god_mode = ?,
                fly_mode = ?, chat_enabled = ?, pm_enabled = ?, mentions_enabled = ?,
                socialspy_enabled = ?, pay_enabled = ?, teleport_enabled = ?,
                announcements_enabled = ?, scoreboard_enabled = ?, nickname = ?, last_seen = ?
            WHERE uuid = ?
        """.trimIndent()
        try {
            conn.prepareStatement(sql).use { ps ->
                ps.setString(1, profile.name)
                ps.setDouble(2, profile.balance)
                ps.setFloat(3, profile.walkSpeed)
                ps.setFloat(4, profile.flySpeed)
                ps.setBoolean(5, profile.godMode)
                ps.setBoolean(6, profile.flyMode)
                ps.setBoolean(7, profile.chatEnabled)
                ps.setBoolean(8, profile.pmEnabled)
                ps.setBoolean(9, profile.mentionsEnabled)
                ps.setBoolean(10, profile.socialSpyEnabled)
                ps.setBoolean(11, profile.payEnabled)
                ps.setBoolean(12, profile.teleportEnabled)
                ps.setBoolean(13, profile.announcementsEnabled)
                ps.setBoolean(14, profile.scoreboardEnabled)
                ps.setString(15, profile.nickname)
                ps.setLong(16, System.currentTimeMillis())
                ps.setString(17, profile.uuid.toString())
                ps.executeUpdate()
            }
        } catch (e: SQLException) { e.printStackTrace() }
    }
}
