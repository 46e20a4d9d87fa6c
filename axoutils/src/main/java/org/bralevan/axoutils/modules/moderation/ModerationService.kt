/*
 * Keeps the server's active bans, mutes, jails and jailed players in concurrent in-memory maps,
 * which every check reads, and mirrors each change to the database through storage.executeAsync.
 * Each write updates its map first and then queues the SQL, so a change shows up in lookups before
 * the database has it. initialize fills the maps from the database, and ban/mute expiry is applied
 * lazily when isBanned or isMuted finds an expired entry. Jails are keyed by lowercase name, so
 * jail lookups ignore case.
 */
package org.bralevan.axoutils.modules.moderation

import net.kyori.adventure.text.Component
import org.bralevan.axoutils.core.database.StorageService
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.entity.Player
import java.sql.SQLException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ModerationService(private val storage: StorageService) {

    /**
     * Holds at most one ban per player UUID, and the same holds for activeMutes; a new ban or mute
     * replaces the player's earlier entry.
     */
    private val activeBans = ConcurrentHashMap<UUID, Punishment>()
    private val activeMutes = ConcurrentHashMap<UUID, Punishment>()
    /**
     * Keyed by the lowercased jail name, while the Jail value keeps its name as given.
     */
    private val jails = ConcurrentHashMap<String, Jail>()
    /**
     * Maps a jailed player's UUID to the lowercased name of their jail.
     */
    private val jailedPlayers = ConcurrentHashMap<UUID, String>()

    /**
     * The loads run through executeAsync, so this can return before the maps are filled; lookups
     * made meanwhile see no bans, mutes or jails.
     */
    fun initialize() {
        loadActivePunishments()
        loadJails()
        loadJailedPlayers()
    }

    // ========================================================================
    // Punishments (Bans & Mutes)
    // ========================================================================

    fun isBanned(uuid: UUID): Pair<Boolean, Punishment?> {
        val ban = activeBans[uuid] ?: return false to null
        // An expired ban is only removed when someone asks about it, and unban clears both the map
        // entry and the active database rows.
        if (ban.isExpired) {
            unban(uuid, "Consola", "Expiración automática")
            return false to null
        }
        return true to ban
    }

    fun isMuted(uuid: UUID): Pair<Boolean, Punishment?> {
        val mute = activeMutes[uuid] ?: return false to null
        // Works like isBanned but for mutes, and unmute clears the expired entry.
        if (mute.isExpired) {
            unmute(uuid, "Consola")
            return false to null
        }
        return true to mute
    }

    fun ban(targetUuid: UUID, targetName: String, staffUuid: UUID?, staffName: String, reason: String, durationSeconds: Long = 0) {
        // A positive duration is converted from seconds to epoch millis (3600 gives now +
        // 3,600,000) with type TEMPBAN. Zero or a negative value gives expiresAt 0 and type BAN.
        val expiresAt = if (durationSeconds > 0) System.currentTimeMillis() + (durationSeconds * 1000) else 0
        val type = if (durationSeconds > 0) PunishmentType.TEMPBAN else PunishmentType.BAN

        val punishment = Punishment(targetUuid = targetUuid, targetName = targetName, staffUuid = staffUuid, staffName = staffName, type = type, reason = reason, expiresAt = expiresAt)
        // The map is written before the async insert, so isBanned sees the ban at once, even if
        // the database write fails later.
        activeBans[targetUuid] = punishment
        savePunishmentAsync(punishment)

        // Kick if online
        Bukkit.getPlayer(targetUuid)?.let { player ->
            player.scheduler.run(Bukkit.getPluginManager().getPlugin("AxoUtils")!!, { _ ->
                player.kick(Component.text("§cHas sido sancionado del servidor.\n§7Razón: §f$reason"))
            }, null)
        }
    }

    /**
     * The database update runs even when no cached ban existed, and it deactivates every active
     * BAN or TEMPBAN row for the target. The return value only reports whether the map held an
     * entry. staffName and reason are not used here.
     */
    fun unban(targetUuid: UUID, staffName: String, reason: String = "Perdón"): Boolean {
        val removed = activeBans.remove(targetUuid)
        storage.executeAsync { conn ->
            conn.prepareStatement("UPDATE axoutils_punishments SET active = 0 WHERE target_uuid = ? AND (type = 'BAN' OR type = 'TEMPBAN') AND active = 1").use { ps ->
                ps.setString(1, targetUuid.toString())
                ps.executeUpdate()
            }
        }
        return removed != null
    }

    fun mute(targetUuid: UUID, targetName: String, staffUuid: UUID?, staffName: String, reason: String, durationSeconds: Long = 0) {
        val expiresAt = if (durationSeconds > 0) System.currentTimeMillis() + (durationSeconds * 1000) else 0
        val type = if (durationSeconds > 0) PunishmentType.TEMPMUTE else PunishmentType.MUTE

        val punishment = Punishment(targetUuid = targetUuid, targetName = targetName, staffUuid = staffUuid, staffName = staffName, type = type, reason = reason, expiresAt = expiresAt)
        activeMutes[targetUuid] = punishment
        savePunishmentAsync(punishment)
    }

    /**
     * Works like unban for MUTE and TEMPMUTE rows, and it returns whether the map held a mute.
     */
    fun unmute(targetUuid: UUID, staffName: String): Boolean {
        val removed = activeMutes.remove(targetUuid)
        storage.executeAsync { conn ->
            conn.prepareStatement("UPDATE axoutils_punishments SET active = 0 WHERE target_uuid = ? AND (type = 'MUTE' OR type = 'TEMPMUTE') AND active = 1").use { ps ->
                ps.setString(1, targetUuid.toString())
                ps.executeUpdate()
            }
        }
        return removed != null
    }

    /**
     * Each call inserts a new row with active fixed at 1, and a null staffUuid is stored as SQL
     * NULL. Rows stay active until unban or unmute clears them.
     */
    private fun savePunishmentAsync(p: Punishment) {
        storage.executeAsync { conn ->
            conn.prepareStatement("""
                INSERT INTO axoutils_punishments (target_uuid, target_name, staff_uuid, staff_name, type, reason, created_at, expires_at, active)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1)
            """.trimIndent()).use { ps ->
                ps.setString(1, p.targetUuid.toString())
                ps.setString(2, p.targetName)
                ps.setString(3, p.staffUuid?.toString())
                ps.setString(4, p.staffName)
                ps.setString(5, p.type.name)
                ps.setString(6, p.reason)
                ps.setLong(7, p.createdAt)
                ps.setLong(8, p.expiresAt)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Fills activeBans and activeMutes from rows still marked active. If a player has several such
     * rows, the one read last wins, because the query has no ORDER BY.
     */
    private fun loadActivePunishments() {
        storage.executeAsync { conn ->
            try {
                conn.createStatement().use { stmt ->
                    val rs = stmt.executeQuery("SELECT * FROM axoutils_punishments WHERE active = 1")
                    while (rs.next()) {
                        // valueOf throws IllegalArgumentException for an unknown type name, and
                        // the catch below only handles SQLException.
                        val type = PunishmentType.valueOf(rs.getString("type"))
                        val p = Punishment(
                            rs.getInt("id"),
                            UUID.fromString(rs.getString("target_uuid")),
                            rs.getString("target_name"),
                            rs.getString("staff_uuid")?.let { UUID.fromString(it) },
                            rs.getString("staff_name"),
                            type,
                            rs.getString("reason"),
                            rs.getLong("created_at"),
                            rs.getLong("expires_at"),
                            rs.getBoolean("active")
                        )
                        // Expired rows are skipped but stay active = 1 in the table, because
                        // nothing here updates them.
                        if (!p.isExpired) {
                            when (type) {
                                PunishmentType.BAN, PunishmentType.TEMPBAN -> activeBans[p.targetUuid] = p
                                PunishmentType.MUTE, PunishmentType.TEMPMUTE -> activeMutes[p.targetUuid] = p
                                else -> {}
                            }
                        }
                    }
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }
    }

    // ========================================================================
    // Jails
    // ========================================================================

    fun createJail(jail: Jail) {
        // The map key is lowercased, so jails named "Spawn" and "spawn" share one entry. The row
        // stores the name as given, with created_at set to now.
        jails[jail.name.lowercase()] = jail
        storage.executeAsync { conn ->
            conn.prepareStatement("REPLACE INTO axoutils_jails (name, world, x, y, z, yaw, pitch, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)").use { ps ->
                ps.setString(1, jail.name)
                ps.setString(2, jail.world)
                ps.setDouble(3, jail.x)
                ps.setDouble(4, jail.y)
                ps.setDouble(5, jail.z)
                ps.setFloat(6, jail.yaw)
                ps.setFloat(7, jail.pitch)
                ps.setLong(8, System.currentTimeMillis())
                ps.executeUpdate()
            }
        }
    }

    /**
     * The lookup lowercases the name, so any casing finds the jail.
     */
    fun getJail(name: String): Jail? = jails[name.lowercase()]

    fun jailPlayer(player: Player, jailName: String, staffName: String, reason: String, seconds: Long = 0): Boolean {
        // Returns false before changing any state if the jail is unknown or its world is not
        // loaded under that name.
        val jail = getJail(jailName) ?: return false
        val world = Bukkit.getWorld(jail.world) ?: return false
        val loc = Location(world, jail.x, jail.y, jail.z, jail.yaw, jail.pitch)

        // The player is marked as jailed before the teleport and the database write, so isJailed
        // is true at once.
        jailedPlayers[player.uniqueId] = jail.name.lowercase()
        
        // Previous location is stored with the jail record
        val prev = player.location
        
        // The teleport is not awaited, and its result does not affect the return value.
        player.teleportAsync(loc)
        
        storage.executeAsync { conn ->
            conn.prepareStatement("""
                REPLACE INTO axoutils_jailed_players (uuid, jail_name, staff_name, reason, jailed_at, expires_at, prev_world, prev_x, prev_y, prev_z, prev_yaw, prev_pitch)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent()).use { ps ->
                ps.setString(1, player.uniqueId.toString())
                ps.setString(2, jail.name)
                ps.setString(3, staffName)
                ps.setString(4, reason)
                ps.setLong(5, System.currentTimeMillis())
                // Uses the same seconds-to-millis rule as ban: 600 seconds gives now + 600,000,
                // and 0 stores 0. The map does not track this expiry.
                ps.setLong(6, if (seconds > 0) System.currentTimeMillis() + (seconds * 1000) else 0)
                // If the previous location has no world, the string "world" is written.
                ps.setString(7, prev.world?.name ?: "world")
                ps.setDouble(8, prev.x)
                ps.setDouble(9, prev.y)
                ps.setDouble(10, prev.z)
                ps.setFloat(11, prev.yaw)
                ps.setFloat(12, prev.pitch)
                ps.executeUpdate()
            }
        }
        
        return true
    }

    /**
     * Only removes the jailed mark and the row, without moving the player. It returns whether the
     * map held an entry.
     */
    fun unjailPlayer(player: Player): Boolean {
        val removed = jailedPlayers.remove(player.uniqueId)
        storage.executeAsync { conn ->
            conn.prepareStatement("DELETE FROM axoutils_jailed_players WHERE uuid = ?").use { ps ->
                ps.setString(1, player.uniqueId.toString())
                ps.executeUpdate()
            }
        }
        return removed != null
    }

    /**
     * Checks only the map. No expiry is looked at here.
     */
    fun isJailed(uuid: UUID): Boolean = jailedPlayers.containsKey(uuid)

    private fun loadJails() {
        storage.executeAsync { conn ->
            try {
                conn.createStatement().use { stmt ->
                    val rs = stmt.executeQuery("SELECT * FROM axoutils_jails")
                    while (rs.next()) {
                        val j = Jail(
                            rs.getString("name"),
                            rs.getString("world"),
                            rs.getDouble("x"),
                            rs.getDouble("y"),
                            rs.getDouble("z"),
                            rs.getFloat("yaw"),
                            rs.getFloat("pitch")
                        )
                        // Same lowercase keying as createJail, so names loaded from the database
                        // resolve through getJail.
                        jails[j.name.lowercase()] = j
                    }
                }
            } catch (e: SQLException) { e.printStackTrace() }
        }
    }

    private fun loadJailedPlayers() {
        storage.executeAsync { conn ->
            try {
                conn.createStatement().use { stmt ->
                    val rs = stmt.executeQuery("SELECT uuid, jail_name FROM axoutils_jailed_players")
                    while (rs.next()) {
                        jailedPlayers[UUID.fromString(rs.getString("uuid"))] = rs.getString("jail_name").lowercase()
                    }
                }
            } catch (e: SQLException) { e.printStackTrace() }
        }
    }
}
