package org.bralevan.axoutils.modules.teleport

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.config.LanguageManager
import org.bralevan.axoutils.core.database.StorageService
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.modules.warp.Warp
import org.bralevan.axoutils.modules.warp.WarpManager
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.entity.Player
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class TeleportService(
    private val storage: StorageService,
    private val scheduler: Scheduler,
    private val languageManager: LanguageManager,
    private val configManager: ConfigManager,
) {
    private val warps            = ConcurrentHashMap<String, Warp>()
    private val backLocations    = ConcurrentHashMap<UUID, Location>()
    /**
     * Keyed by the target's UUID, so each target holds at most one pending request, and a newer
     * one replaces the older.
     */
    private val tpaRequests      = ConcurrentHashMap<UUID, TeleportRequest>()

    /** Jugadores en cuenta regresiva de teleport, almacena el token de la petición más reciente. */
    private val pendingTeleports = ConcurrentHashMap<UUID, Any>()

    var spawnData: SpawnLocationData? = null
        private set

    /**
     * Referencia opcional al WarpManager.
     * Cuando no es null, las operaciones de warp se delegan también a él;
     * el almacenamiento propio (HashMap + tabla axoutils_warps) se mantiene como respaldo.
     */
    var warpManager: WarpManager? = null

    /** Segundos de espera antes de teletransportar (modulos/teleport.yml `warmup.seconds`, 3 por defecto). */
    val warmupSeconds: Long
        get() = configManager.get("modulos/teleport.yml").getInt("warmup.seconds", 3).toLong()

    /** Si al reaparecer se envía al spawn (modulos/teleport.yml `spawn-handling.teleport-on-death`, true por defecto). */
    val isTeleportOnDeath: Boolean
        get() = configManager.get("modulos/teleport.yml").getBoolean("spawn-handling.teleport-on-death", true)

    /**
     * Ubicación de spawn como Location de Bukkit.
     * Si no hay spawn configurado, usa el spawn del primer mundo; null si no hay mundos.
     */
    val spawnLocation: Location?
        get() = getSpawn()

    /**
     * Both loads block on the calling thread. Warps and spawn stay empty or unset until this runs.
     */
    fun initialize() {
        loadWarpsSync()
        loadSpawnSync()
    }

    fun hasCustomSpawn(): Boolean = spawnData != null

    fun setBackLocation(player: Player, loc: Location) {
        setBackLocation(player.uniqueId, loc)
    }

    fun setBackLocation(uuid: UUID, loc: Location) {
        // Cloned so that later changes to the caller's Location object don't move the stored back
        // point.
        backLocations[uuid] = loc.clone()
    }

    fun getBackLocation(player: Player): Location? = backLocations[player.uniqueId]

    /**
     * A configured spawn wins. If it gives no Location, fall back to the first loaded world's
     * spawn.
     */
    fun getSpawn(): Location? {
        val custom = spawnData?.toLocation()
        if (custom != null) return custom
        return Bukkit.getWorlds().firstOrNull()?.spawnLocation
    }

    fun teleport(player: Player, destination: Location, delaySeconds: Long = 0) {
        val currentLocation = player.location
        // Recorded before any warmup, so /back points here even if the delayed teleport is later
        // cancelled.
        setBackLocation(player, currentLocation)

        if (delaySeconds > 0 && !player.hasPermission("axoutils.bypass.teleport.delay")) {
            languageManager.send(player, "teleport.warmup", Placeholder.parsed("time", delaySeconds.toString()))
            // Snapshot used to detect movement. The teleport goes ahead only if the player stays
            // within 1 block, since the squared distance must be below 1.0.
            val initLoc = player.location.clone()
            // The map entry acts as a cancel token. cancelPending removes it, and the delayed task
            // then does nothing; a newer request replaces it, so only the newest one goes ahead.
            val token = Any()
            pendingTeleports[player.uniqueId] = token
            // Seconds are converted to ticks at 20 per second, so a 3-second delay is 60 ticks.
            scheduler.runLaterAt(player, delaySeconds * 20L) {
                // remove is false if the teleport was cancelled or replaced by a newer request, so
                // the task runs at most once per entry. A change of world counts as moved.
                if (pendingTeleports.remove(player.uniqueId, token)) {
                    if (player.isOnline && player.world == initLoc.world && player.location.distanceSquared(initLoc) < 1.0) {
                        player.teleportAsync(destination)
                        languageManager.send(player, "teleport.success")
                    } else {
                        languageManager.send(player, "teleport.cancelled-move")
                    }
                }
            }
        } else {
            scheduler.runAt(player) {
                player.teleportAsync(destination)
                languageManager.send(player, "teleport.success")
            }
        }
    }

    fun cancelPending(player: Player) {
        if (pendingTeleports.remove(player.uniqueId) != null) {
            languageManager.send(player, "teleport.cancelled-move")
        }
    }

    fun sendTpaRequest(sender: Player, target: Player, isHere: Boolean) {
        val request = TeleportRequest(sender.uniqueId, target.uniqueId, isHere)
        // Overwrites any earlier request to this target, whatever its sender.
        tpaRequests[target.uniqueId] = request
        if (isHere) {
            languageManager.send(sender, "teleport.tpa.sent-here", Placeholder.parsed("target", target.name))
            languageManager.componentList("teleport.tpa.received-here", Placeholder.parsed("sender", sender.name))
                .forEach { target.sendMessage(it) }
        } else {
            languageManager.send(sender, "teleport.tpa.sent", Placeholder.parsed("target", target.name))
            languageManager.componentList("teleport.tpa.received", Placeholder.parsed("sender", sender.name))
                .forEach { target.sendMessage(it) }
        }
    }

    fun acceptTpa(target: Player) {
        // The request is removed before the expiry check, so an expired request is also cleared.
        val req = tpaRequests.remove(target.uniqueId)
        if (req == null || req.isExpired()) {
            languageManager.send(target, "teleport.tpa.none")
            return
        }
        val requester = Bukkit.getPlayer(req.requester)
        // The request is already consumed here, so an offline requester means it cannot be
        // accepted again.
        if (requester == null || !requester.isOnline) {
            languageManager.send(target, "command.player-not-found", Placeholder.parsed("target", "solicitante"))
            return
        }

        // With isHere, the target moves to the requester. Otherwise the requester moves to the
        // target.
        if (req.isHere) {
            languageManager.send(target, "teleport.tpa.accepted-target", Placeholder.parsed("sender", requester.name))
            languageManager.send(requester, "teleport.tpa.accepted-sender", Placeholder.parsed("target", target.name))
            // The destination is captured now, at accept time, not when the warmup ends.
            teleport(target, requester.location, delaySeconds = warmupSeconds)
        } else {
            languageManager.send(target, "teleport.tpa.accepted-target", Placeholder.parsed("sender", requester.name))
            languageManager.send(requester, "teleport.tpa.accepted-sender", Placeholder.parsed("target", target.name))
            teleport(requester, target.location, delaySeconds = warmupSeconds)
        }
    }

    fun denyTpa(target: Player) {
        val req = tpaRequests.remove(target.uniqueId)
        if (req == null || req.isExpired()) {
            languageManager.send(target, "teleport.tpa.none")
            return
        }
        val requester = Bukkit.getPlayer(req.requester)
        languageManager.send(target, "teleport.tpa.denied-target", Placeholder.parsed("sender", requester?.name ?: "jugador"))
        if (requester != null && requester.isOnline) {
            languageManager.send(requester, "teleport.tpa.denied-sender", Placeholder.parsed("target", target.name))
        }
    }

    // ── Warp management ───────────────────────────────────────────────────────

    fun setWarp(warp: Warp) {
        // Delegar al WarpManager si está disponible
        warpManager?.setWarp(warp)
        // También actualizar el caché local y la tabla axoutils_warps como fallback
        warps[warp.name.lowercase()] = warp
        // The cache key is lowercased for case-insensitive lookup, but the row keeps the original
        // name. REPLACE also resets created_at on every save.
        storage.executeAsync { conn ->
            conn.prepareStatement("REPLACE INTO axoutils_warps (name, world, x, y, z, yaw, pitch, permission, icon_material, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").use { ps ->
                ps.setString(1, warp.name); ps.setString(2, warp.world)
                ps.setDouble(3, warp.x); ps.setDouble(4, warp.y); ps.setDouble(5, warp.z)
                ps.setFloat(6, warp.yaw); ps.setFloat(7, warp.pitch)
                ps.setString(8, warp.permission); ps.setString(9, warp.getIconMaterial())
                ps.setLong(10, System.currentTimeMillis()); ps.executeUpdate()
            }
        }
    }

    fun getWarp(name: String): Warp? {
        // Intentar obtener primero desde el WarpManager si está disponible
        warpManager?.getWarp(name)?.let { return it }
        // Fallback al caché propio
        return warps[name.lowercase()]
    }

    fun deleteWarp(name: String): Boolean {
        // The WarpManager result is ignored. The return value reflects only the local cache.
        warpManager?.deleteWarp(name)  // siempre borrar también del local
        return if (warps.remove(name.lowercase()) != null) {
            // LOWER(name) matches the row no matter how its name was capitalised when it was
            // saved.
            storage.executeAsync { conn ->
                conn.prepareStatement("DELETE FROM axoutils_warps WHERE LOWER(name) = ?").use { ps ->
                    ps.setString(1, name.lowercase()); ps.executeUpdate()
                }
            }
            true
        } else false
    }

    /** Retorna los nombres de todos los warps (del WarpManager si está disponible). */
    fun getWarpNames(): Set<String> =
        warpManager?.getWarpNames() ?: warps.keys

    fun setSpawn(loc: Location) {
        // Falls back to the name "world" when the location has no world.
        val worldName = loc.world?.name ?: "world"
        spawnData = SpawnLocationData(worldName, loc.x, loc.y, loc.z, loc.yaw, loc.pitch)
        storage.executeAsync { conn ->
            conn.prepareStatement("REPLACE INTO axoutils_spawn (id, world, x, y, z, yaw, pitch) VALUES ('default', ?, ?, ?, ?, ?, ?)").use { ps ->
                ps.setString(1, worldName); ps.setDouble(2, loc.x); ps.setDouble(3, loc.y)
                ps.setDouble(4, loc.z); ps.setFloat(5, loc.yaw); ps.setFloat(6, loc.pitch)
                ps.executeUpdate()
            }
        }
    }

    private fun loadWarpsSync() {
        try {
            // Any failure, such as a missing table, is logged and leaves the warp cache empty.
            storage.getConnection().use { conn ->
                conn.createStatement().use { stmt ->
                    val rs = stmt.executeQuery("SELECT * FROM axoutils_warps")
                    while (rs.next()) {
                        val w = Warp(rs.getString("name"), rs.getString("world"), rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"), rs.getFloat("yaw"), rs.getFloat("pitch"), rs.getString("permission"), rs.getString("icon_material"))
                        warps[w.name.lowercase()] = w
                    }
                }
            }
        } catch (e: Exception) {
            Bukkit.getLogger().severe("[AxoUtils] No se pudieron cargar los warps: ${e.message}")
        }
    }

    private fun loadSpawnSync() {
        try {
            // Errors are logged. spawnData stays null, so getSpawn falls back to the first
            // world's spawn.
            storage.getConnection().use { conn ->
                conn.prepareStatement("SELECT * FROM axoutils_spawn WHERE id = 'default'").use { ps ->
                    val rs = ps.executeQuery()
                    if (rs.next()) spawnData = SpawnLocationData(rs.getString("world"), rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"), rs.getFloat("yaw"), rs.getFloat("pitch"))
                }
            }
        } catch (e: Exception) {
            Bukkit.getLogger().severe("[AxoUtils] No se pudo cargar el spawn: ${e.message}")
        }
    }
}
