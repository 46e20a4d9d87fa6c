/*
 * Tracks players who stand inside box-shaped AFK zones and pays them a reward each time they have
 * stayed for a zone's interval. Zones are read from a SQL table into an in-memory map keyed by
 * lowercase name. Every edit changes that map first and then writes the row back through
 * storage.executeAsync. A repeating synchronous task counts one second per run for each online
 * player, and per-player maps keyed by UUID hold that player's timer, sequence index and session
 * totals. Those maps drive the enter alerts, exit alerts, action bar and rewards. Zone corners
 * come from pos1/pos2 selections, which can fire a pending callback once both are set; initialize
 * must run before the loop has anything to work with.
 */
package org.bralevan.axoutils.modules.afkzone

import java.sql.SQLException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder

import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.config.LanguageManager
import org.bralevan.axoutils.core.database.StorageService
import org.bralevan.axoutils.core.menu.Menu
import org.bralevan.axoutils.core.menu.MenuItem
import org.bralevan.axoutils.core.menu.MenuYamlLoader
import org.bralevan.axoutils.core.menu.parseSlots
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.core.text.Text
import org.bralevan.axoutils.core.text.sendMsg
import org.bralevan.axoutils.modules.economy.EconomyService
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Particle
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/**
 * languageManager is optional; when it is null, getPrefix returns the built-in gradient prefix.
 */
class AfkZoneService(
    private val configManager: ConfigManager,
    private val storage: StorageService,
    private val scheduler: Scheduler,
    private val economyService: EconomyService,
    private val languageManager: LanguageManager? = null
) {

    /**
     * Every lookup lowercases its argument, so zone names are matched case-insensitively, while
     * the stored AfkZone keeps the name's original casing.
     */
    private val zones = ConcurrentHashMap<String, AfkZone>()
    /**
     * Corner selections stay stored per player until clearSelection removes them; createZone reads
     * them directly, so a player can create several zones from the same corners.
     */
    private val pos1Selections = ConcurrentHashMap<UUID, Location>()
    private val pos2Selections = ConcurrentHashMap<UUID, Location>()
    // player -> acción pendiente al completar la selección de pos1 y pos2
    private val selectionCallbacks = ConcurrentHashMap<UUID, (Player, Location, Location) -> Unit>()
    // zone name (lowercase) -> recompensas propias de la zona (objetos y comandos)
    private val zoneRewards = ConcurrentHashMap<String, CopyOnWriteArrayList<AfkZoneReward>>()

    // player -> seconds in the zone since the last reward
    private val playerSecondsInZone = ConcurrentHashMap<UUID, Int>()
    // player -> index in rewards list
    private val playerRewardIndex = ConcurrentHashMap<UUID, Int>()
    // player -> total rewards claimed
    private val playerTotalRewards = ConcurrentHashMap<UUID, Int>()
    // player -> previous zone name
    private val playerPreviousZone = ConcurrentHashMap<UUID, String>()
    // player -> session total time spent in a zone
    private val playerSessionSeconds = ConcurrentHashMap<UUID, Int>()
    // player -> session total rewards claimed
    private val playerSessionRewards = ConcurrentHashMap<UUID, Int>()

    /**
     * Global rewards built from the config file; each player only sees the entries whose
     * permission they hold, and the order of this list is the order used by SEQUENCE mode.
     */
    private val rewardsList = CopyOnWriteArrayList<AfkReward>()
    /**
     * The loop task checks this flag at the start of every run; shutdown only flips it, so the
     * repeating task returns immediately rather than being cancelled here.
     */
    private var running = false

    fun getPrefix(): String {
        return languageManager?.prefix ?: "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>AxoUtils</bold></gradient> <dark_gray>»</dark_gray> "
    }

    fun getConfig(): FileConfiguration {
        return configManager.get("modulos/afkzone.yml")
    }

    /**
     * A missing "enabled" key counts as enabled.
     */
    fun isEnabled(): Boolean {
        return getConfig().getBoolean("enabled", true)
    }

    /**
     * The loop reads zones and rewardsList, so both are filled before startLoop; table creation is
     * only queued asynchronously, while loadZones runs right away on this thread.
     */
    fun initialize() {
        createTable()
        loadZones()
        loadConfigRewards()
        startLoop()
    }

    /**
     * Per-player counters and zone data are wiped here, but pos1/pos2 selections and pending
     * selection callbacks are left untouched.
     */
    fun shutdown() {
        running = false
        zones.clear()
        zoneRewards.clear()
        playerSecondsInZone.clear()
        playerRewardIndex.clear()
        playerTotalRewards.clear()
        playerPreviousZone.clear()
        playerSessionSeconds.clear()
        playerSessionRewards.clear()
        rewardsList.clear()
    }

    /**
     * Rebuilds the list from scratch, one reward per subsection under "rewards" in YAML key order;
     * with no "rewards" section the list stays empty, and getNextReward then falls back to a
     * money-only reward.
     */
    fun loadConfigRewards() {
        rewardsList.clear()
        val cfg = getConfig()
        val sec = cfg.getConfigurationSection("rewards") ?: return
        for (key in sec.getKeys(false)) {
            val rSec = sec.getConfigurationSection(key) ?: continue
            // Defaults: a chance of 100.0 always passes the roll in giveReward, money 0.0 deposits
            // nothing, a null permission lets everyone receive the reward, and the display name
            // falls back to the section key.
            val reward = AfkReward(
                id = key,
                displayName = rSec.getString("display-name", key) ?: key,
                money = rSec.getDouble("money", 0.0),
                commands = rSec.getStringList("commands"),
                chance = rSec.getDouble("chance", 100.0),
                permission = rSec.getString("permission"),
                messages = rSec.getStringList("messages")
            )
            rewardsList.add(reward)
        }
    }

    /**
     * IF NOT EXISTS makes repeated starts harmless; the statement runs inside executeAsync, so the
     * method returns before the table exists.
     */
    private fun createTable() {
        storage.executeAsync { conn ->
            val sql = """CREATE TABLE IF NOT EXISTS axoutils_afkzones (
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
);"""
            conn.createStatement().use { st ->
                st.execute(sql)
            }
        }
    }

    private fun loadZones() {
        try {
            // This runs synchronously on the calling thread. An SQLException is logged and
            // leaves the zone map empty instead of aborting initialize.
            storage.getConnection().use { conn ->
                conn.createStatement().use { st ->
                    val rs = st.executeQuery("SELECT * FROM axoutils_afkzones")
                    // Each row becomes one zone, and its "rewards" column holds the YAML text
                    // written by serializeRewards.
                    while (rs.next()) {
                        val zone = AfkZone(
                            name = rs.getString("name"),
                            world = rs.getString("world"),
                            minX = rs.getDouble("min_x"),
                            minY = rs.getDouble("min_y"),
                            minZ = rs.getDouble("min_z"),
                            maxX = rs.getDouble("max_x"),
                            maxY = rs.getDouble("max_y"),
                            maxZ = rs.getDouble("max_z"),
                            rewardMoney = rs.getDouble("reward_money"),
                            rewardIntervalSeconds = rs.getInt("reward_interval"),
                            enabled = rs.getBoolean("enabled"),
                            rewardSound = rs.getString("reward_sound"),
                            rewardSoundVolume = rs.getFloat("reward_sound_volume"),
                            rewardSoundPitch = rs.getFloat("reward_sound_pitch")
                        )
                        // If two rows differ only in the case of their name, the row read later
                        // replaces the earlier one in the map.
                        zones[zone.name.lowercase()] = zone
                        // Each loaded zone gets its own copy-on-write list, so the reward loop can
                        // iterate it while commands add or remove entries.
                        zoneRewards[zone.name.lowercase()] = CopyOnWriteArrayList(deserializeRewards(rs.getString("rewards")))
                    }
                }
            }
        } catch (e: SQLException) {
            Bukkit.getLogger().severe("[AxoUtils] No se pudieron cargar las zonas AFK: ${e.message}")
        }
    }

    /**
     * Stores the corner and then tries to complete a pending selection; nothing fires until both
     * corners exist and a callback is registered.
     */
    fun setPos1(player: Player, loc: Location) {
        pos1Selections[player.uniqueId] = loc
        player.sendMsg("<prefix><#86EFAC>Punto 1 seleccionado en <yellow>${loc.blockX}, ${loc.blockY}, ${loc.blockZ}</yellow>.</#86EFAC>", Placeholder.parsed("prefix", getPrefix()))
        completeSelection(player)
    }

    fun setPos2(player: Player, loc: Location) {
        pos2Selections[player.uniqueId] = loc
        player.sendMsg("<prefix><#86EFAC>Punto 2 seleccionado en <yellow>${loc.blockX}, ${loc.blockY}, ${loc.blockZ}</yellow>.</#86EFAC>", Placeholder.parsed("prefix", getPrefix()))
        completeSelection(player)
    }

    /**
     * Empieza una selección nueva: con pos1 y pos2 marcadas (/afkzone pos1|pos2) se llama a onDone.
     */
    fun beginCreateSelection(player: Player, onDone: (Player, Location, Location) -> Unit) {
        // Old corners are cleared first; otherwise a single new pos1 would combine with an old
        // pos2 and fire the callback at once.
        clearSelection(player)
        selectionCallbacks[player.uniqueId] = onDone
        player.sendMsg("<prefix><#FBBF24>Marca las esquinas de la zona con <yellow>/afkzone pos1</yellow> y <yellow>/afkzone pos2</yellow>.</#FBBF24>", Placeholder.parsed("prefix", getPrefix()))
    }

    fun clearSelection(player: Player) {
        pos1Selections.remove(player.uniqueId)
        pos2Selections.remove(player.uniqueId)
        selectionCallbacks.remove(player.uniqueId)
    }

    /**
     * The callback is removed before it is invoked, so it runs at most once; the corners stay
     * stored afterwards unless the callback clears them.
     */
    private fun completeSelection(player: Player) {
        val p1 = pos1Selections[player.uniqueId] ?: return
        val p2 = pos2Selections[player.uniqueId] ?: return
        selectionCallbacks.remove(player.uniqueId)?.invoke(player, p1, p2)
    }

    /**
     * Las nuevas esquinas sustituyen a las de la zona; el resto de sus ajustes se conserva.
     */
    fun beginResize(player: Player, zone: AfkZone) {
        // fromPoints only supplies the new world and bounds; copy keeps the zone's interval,
        // money, enabled flag and sound, and the reward list stays attached because it is keyed by
        // the same name.
        beginCreateSelection(player) { p, p1, p2 ->
            val bounds = AfkZone.fromPoints(zone.name, p1, p2)
            val resized = zone.copy(world = bounds.world, minX = bounds.minX, minY = bounds.minY, minZ = bounds.minZ,
                maxX = bounds.maxX, maxY = bounds.maxY, maxZ = bounds.maxZ)
            zones[zone.name.lowercase()] = resized
            saveZone(resized)
            // Clearing the selection stops the next pos1/pos2 from reusing these corners.
            clearSelection(p)
            p.sendMsg("<prefix><#86EFAC>Zona AFK <yellow>${zone.name}</yellow> redimensionada.</#86EFAC>", Placeholder.parsed("prefix", getPrefix()))
        }
    }

    /**
     * Devuelve null (sin cambios) si el intervalo no es positivo.
     */
    fun updateInterval(zone: AfkZone, seconds: Int): AfkZone? {
        // The zone is changed in place; the map holds the same instance, so the loop sees the new
        // interval on its next run.
        if (seconds <= 0) return null
        zone.rewardIntervalSeconds = seconds
        saveZone(zone)
        return zone
    }

    fun toggleZone(zone: AfkZone) {
        // A disabled zone is skipped by getZoneAt, so on the next run players inside it are
        // treated as outside and get exit alerts.
        zone.enabled = !zone.enabled
        saveZone(zone)
    }

    /**
     * Volume and pitch default to the zone's current values; setting the sound to null makes
     * giveReward use the sound, volume and pitch from the config.
     */
    fun updateSound(zone: AfkZone, sound: String?, volume: Float = zone.rewardSoundVolume, pitch: Float = zone.rewardSoundPitch) {
        zone.rewardSound = sound
        zone.rewardSoundVolume = volume
        zone.rewardSoundPitch = pitch
        saveZone(zone)
    }

    fun getZoneRewards(zone: AfkZone): List<AfkZoneReward> {
        // Returns the live stored list, not a copy, or an empty list when the zone has no entry.
        return zoneRewards[zone.name.lowercase()] ?: emptyList()
    }

    /**
     * Los objetos sustituyen a las recompensas de objeto anteriores; los comandos se conservan.
     */
    fun replaceItemRewards(zone: AfkZone, items: List<ItemStack>) {
        // Command rewards survive and are placed after the new items; each item is cloned so later
        // changes to the caller's stacks do not alter the stored rewards.
        val commands = getZoneRewards(zone).filterIsInstance<AfkZoneReward.Command>()
        zoneRewards[zone.name.lowercase()] = CopyOnWriteArrayList(items.map { AfkZoneReward.Item(stack = it.clone()) } + commands)
        saveZone(zone)
    }

    fun addCommandReward(zone: AfkZone, command: String): Boolean {
        // Example: "  /say hi " becomes "say hi"; input that is empty after trimming is rejected
        // without saving.
        val cmd = command.trim().removePrefix("/")
        if (cmd.isEmpty()) return false
        zoneRewards.getOrPut(zone.name.lowercase()) { CopyOnWriteArrayList() }.add(AfkZoneReward.Command(command = cmd))
        saveZone(zone)
        return true
    }

    fun removeCommandReward(zone: AfkZone, rewardId: String) {
        // Saves even when no entry matched the id.
        zoneRewards[zone.name.lowercase()]?.removeIf { it.id == rewardId }
        saveZone(zone)
    }

    /**
     * The rewards are serialized on the calling thread before the async task is queued, so the
     * write reflects the list at call time; UPDATE only changes an existing row and does not write
     * reward_money.
     */
    private fun saveZone(zone: AfkZone) {
        val rewards = serializeRewards(getZoneRewards(zone))
        storage.executeAsync { conn ->
            conn.prepareStatement(
                "UPDATE axoutils_afkzones SET world = ?, min_x = ?, min_y = ?, min_z = ?, max_x = ?, max_y = ?, max_z = ?, reward_interval = ?, " +
                        "enabled = ?, reward_sound = ?, reward_sound_volume = ?, reward_sound_pitch = ?, rewards = ? WHERE LOWER(name) = ?"
            ).use { ps ->
                ps.setString(1, zone.world)
                ps.setDouble(2, zone.minX)
                ps.setDouble(3, zone.minY)
                ps.setDouble(4, zone.minZ)
                ps.setDouble(5, zone.maxX)
                ps.setDouble(6, zone.maxY)
                ps.setDouble(7, zone.maxZ)
                ps.setInt(8, zone.rewardIntervalSeconds)
                ps.setBoolean(9, zone.enabled)
                ps.setString(10, zone.rewardSound)
                ps.setFloat(11, zone.rewardSoundVolume)
                ps.setFloat(12, zone.rewardSoundPitch)
                ps.setString(13, rewards)
                ps.setString(14, zone.name.lowercase())
                ps.executeUpdate()
            }
        }
    }

    /**
     * Produces YAML text with two keys: "items", the ItemStacks as Bukkit serializes them, and
     * "commands", the plain command strings.
     */
    private fun serializeRewards(rewards: List<AfkZoneReward>): String {
        val yaml = YamlConfiguration()
        yaml.set("items", rewards.filterIsInstance<AfkZoneReward.Item>().map { it.stack })
        yaml.set("commands", rewards.filterIsInstance<AfkZoneReward.Command>().map { it.command })
        return yaml.saveToString()
    }

    /**
     * Null, blank or unparsable text yields no rewards; list entries that do not load as ItemStack
     * are dropped, and items come before commands, as in serializeRewards.
     */
    private fun deserializeRewards(raw: String?): List<AfkZoneReward> {
        if (raw.isNullOrBlank()) return emptyList()
        val yaml = YamlConfiguration()
        // The return inside this inline lambda exits deserializeRewards itself with an empty list.
        runCatching { yaml.loadFromString(raw) }.onFailure { return emptyList() }
        return yaml.getList("items").orEmpty().filterIsInstance<ItemStack>().map { AfkZoneReward.Item(stack = it) } +
            yaml.getStringList("commands").map { AfkZoneReward.Command(command = it) }
    }

    /**
     * Requires both corners in the same world; money defaults to 15.0 and the interval to 60
     * seconds.
     */
    fun createZone(player: Player, name: String, rewardMoney: Double = 15.0, interval: Int = 60): Boolean {
        val p1 = pos1Selections[player.uniqueId]
        val p2 = pos2Selections[player.uniqueId]

        if (p1 == null || p2 == null) {
            player.sendMsg("<prefix><#F87171>Debes definir ambas posiciones primero con <yellow>/afkzone pos1</yellow> y <yellow>/afkzone pos2</yellow>.</#F87171>", Placeholder.parsed("prefix", getPrefix()))
            return false
        }

        if (p1.world != p2.world) {
            player.sendMsg("<prefix><#F87171>Ambas posiciones deben estar en el mismo mundo.</#F87171>", Placeholder.parsed("prefix", getPrefix()))
            return false
        }

        val zone = AfkZone.fromPoints(name, p1, p2, rewardMoney, interval)
        zones[name.lowercase()] = zone
        // Any earlier reward list under this name is dropped, so a recreated zone starts with no
        // zone rewards; REPLACE rewrites the whole row, so columns not listed in it are not
        // carried over from an old row.
        zoneRewards.remove(name.lowercase())

        // Save to database
        storage.executeAsync { conn ->
            conn.prepareStatement(
                "REPLACE INTO axoutils_afkzones (name, world, min_x, min_y, min_z, max_x, max_y, max_z, reward_money, reward_interval)\n" +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            ).use { ps ->
                ps.setString(1, zone.name)
                ps.setString(2, zone.world)
                ps.setDouble(3, zone.minX)
                ps.setDouble(4, zone.minY)
                ps.setDouble(5, zone.minZ)
                ps.setDouble(6, zone.maxX)
                ps.setDouble(7, zone.maxY)
                ps.setDouble(8, zone.maxZ)
                ps.setDouble(9, zone.rewardMoney)
                ps.setInt(10, zone.rewardIntervalSeconds)
                ps.executeUpdate()
            }
        }

        player.sendMsg("<prefix><#86EFAC>Zona AFK <yellow>$name</yellow> creada y guardada con éxito.</#86EFAC>", Placeholder.parsed("prefix", getPrefix()))
        return true
    }

    /**
     * Returns false without touching the database when no zone has this name; otherwise the delete
     * is queued asynchronously and the method returns true at once.
     */
    fun deleteZone(name: String): Boolean {
        zones.remove(name.lowercase()) ?: return false
        zoneRewards.remove(name.lowercase())
        storage.executeAsync { conn ->
            conn.prepareStatement("DELETE FROM axoutils_afkzones WHERE LOWER(name) = ?").use { ps ->
                ps.setString(1, name.lowercase())
                ps.executeUpdate()
            }
        }
        return true
    }

    fun getZone(name: String): AfkZone? {
        return zones[name.lowercase()]
    }

    fun getZones(): Collection<AfkZone> {
        return zones.values
    }

    /**
     * Scans in the map's iteration order and returns the first enabled zone that contains the
     * location, so with overlapping zones only one of them counts.
     */
    fun getZoneAt(loc: Location): AfkZone? {
        for (zone in zones.values) {
            // Una zona desactivada no cuenta ni da recompensas.
            if (zone.enabled && zone.contains(loc)) return zone
        }
        return null
    }

    fun isInZone(player: Player): Boolean {
        return getZoneAt(player.location) != null
    }

    fun getCurrentZone(player: Player): AfkZone? {
        return getZoneAt(player.location)
    }

    /**
     * Returns 0 outside any zone. Example: interval 60 with 45 seconds spent gives 15, and a count
     * above the interval is clamped to 0.
     */
    fun getTimeRemaining(player: Player): Int {
        val zone = getCurrentZone(player) ?: return 0
        val spent = playerSecondsInZone.getOrDefault(player.uniqueId, 0)
        return (zone.rewardIntervalSeconds - spent).coerceAtLeast(0)
    }

    fun getTimeSpent(player: Player): Int {
        return playerSecondsInZone.getOrDefault(player.uniqueId, 0)
    }

    fun getTotalRewards(player: Player): Int {
        return playerTotalRewards.getOrDefault(player.uniqueId, 0)
    }

    /**
     * Returns 60 when the player is outside every zone.
     */
    fun getRewardInterval(player: Player): Int {
        return getCurrentZone(player)?.rewardIntervalSeconds ?: 60
    }

    /**
     * With no permitted rewards, a synthetic "default" reward pays the zone's money, or 15.0 with
     * no zone; 1234.5 is shown as "$1,234.50 Monedas" under Locale.US grouping.
     */
    fun getNextReward(player: Player, zone: AfkZone? = null): AfkReward {
        val activeZone = zone ?: getCurrentZone(player)
        val available = rewardsList.filter {
            val perm = it.permission
            perm == null || player.hasPermission(perm)
        }
        if (available.isEmpty()) {
            val moneyAmount = activeZone?.rewardMoney ?: 15.0
            return AfkReward("default", "<#86EFAC>$${"%,.2f".format(Locale.US, moneyAmount)} Monedas</#86EFAC>", moneyAmount)
        }

        val cfg = getConfig()
        // The mode is uppercased, so "sequence" also selects SEQUENCE, and a missing key defaults
        // to it.
        val mode = cfg.getString("reward-mode", "SEQUENCE")!!.uppercase()

        return if (mode == "SEQUENCE") {
            // The modulo keeps a stale index in range after permissions shrink the list; for
            // example, index 4 with 3 available rewards picks the entry at index 1.
            val idx = playerRewardIndex.getOrDefault(player.uniqueId, 0)
            available[idx % available.size]
        } else {
            // Any other mode always uses the first available reward
            available.first()
        }
    }

    /**
     * Example: 125 gives "02:05", 59 gives "59s", and 3600 gives "60:00" because hours are not
     * split out.
     */
    fun formatTime(seconds: Int): String {
        if (seconds >= 60) {
            val m = seconds / 60
            val s = seconds % 60
            return String.format("%02d:%02d", m, s)
        }
        return "${seconds}s"
    }

    /**
     * Example: 3725 gives "1h 2m 5s", while 3600 gives "1h 0m 0s" because zero minutes and seconds
     * still print once hours are shown.
     */
    fun formatDuration(seconds: Int): String {
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        return when {
            h > 0 -> "${h}h ${m}m ${s}s"
            m > 0 -> "${m}m ${s}s"
            else -> "${s}s"
        }
    }

    /**
     * The ratio is clamped to 0..1, so an overshoot never draws more than totalBars. Example: 33
     * of 60 with 10 bars gives 0.55, which becomes 5 filled and 5 gray; a max of 0 or less gives
     * all gray.
     */
    fun getProgressBar(current: Int, max: Int, totalBars: Int = 10): String {
        if (max <= 0) return "<gray>" + "■".repeat(totalBars) + "</gray>"
        val percent = (current.toDouble() / max.toDouble()).coerceIn(0.0, 1.0)
        val filled = (percent * totalBars).toInt()
        val empty = totalBars - filled
        return "<#86EFAC>" + "■".repeat(filled) + "</#86EFAC><gray>" + "■".repeat(empty) + "</gray>"
    }

    /**
     * The title needs both the global display flag and the enter flag; any exception from
     * playSound, such as a bad sound key, is ignored so the loop keeps running.
     */
    private fun sendEnterAlerts(player: Player, zone: AfkZone) {
        val cfg = getConfig()
        
        // Title on screen
        val titleEnabled = cfg.getBoolean("display.title-enabled", true) && cfg.getBoolean("titles.enter.enabled", true)
        if (titleEnabled) {
            val titleTpl = cfg.getString("titles.enter.title", "<gradient:#A855F7:#38BDF8:#2DD4BF><b>Zona AFK</b></gradient>")!!
            val subTpl = cfg.getString("titles.enter.subtitle", "<gray>Entrando a <yellow>%zone%</yellow> <dark_gray>•</dark_gray> ¡Quédate aquí y gana recompensas!</gray>")!!
            val fIn = cfg.getInt("titles.enter.fade-in", 10)
            val stay = cfg.getInt("titles.enter.stay", 45)
            val fOut = cfg.getInt("titles.enter.fade-out", 10)
            
            val t = titleTpl.replace("%zone%", zone.name).replace("%player%", player.name)
            val sub = subTpl.replace("%zone%", zone.name).replace("%player%", player.name)
            Text.sendTitle(player, t, sub, fIn, stay, fOut)
        }
        
        // Enter Zone sound
        val enterSound = cfg.getString("sounds.enter", "block.note_block.chime")
        if (!enterSound.isNullOrBlank()) {
            val enterVol = cfg.getDouble("sounds.enter-volume", 0.8).toFloat()
            val enterPitch = cfg.getDouble("sounds.enter-pitch", 1.2).toFloat()
            try {
                player.playSound(player.location, enterSound, enterVol, enterPitch)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Example with min-seconds 3: a 2-second session with no rewards sends nothing, while a
     * 2-second session that won one reward still sends the alerts.
     */
    private fun sendExitAlerts(player: Player, zoneName: String, sessionSeconds: Int, rewardsWon: Int) {
        val cfg = getConfig()
        val exitEnabled = cfg.getBoolean("exit.enabled", true)
        if (!exitEnabled) return

        // Skip alerts for short sessions that earned no rewards
        val minSeconds = cfg.getInt("exit.min-seconds", 3)
        if (sessionSeconds < minSeconds && rewardsWon <= 0) return

        val formattedTime = formatDuration(sessionSeconds)

        // Chat messages
        val messages = cfg.getStringList("exit.messages").ifEmpty {
            listOf(
                "<prefix><gray>Has salido de la Zona AFK <yellow>%zone%</yellow>.</gray>",
                "<prefix><gray>Tiempo en la zona: <#38BDF8>%time_spent%</#38BDF8> <dark_gray>•</dark_gray> Recompensas obtenidas: <#2DD4BF>%rewards_won%</#2DD4BF></gray>"
            )
        }

        for (msg in messages) {
            val formattedMsg = msg.replace("%zone%", zoneName)
                .replace("%time_spent%", formattedTime)
                .replace("%rewards_won%", rewardsWon.toString())
                .replace("%player%", player.name)
            player.sendMsg(formattedMsg, Placeholder.parsed("prefix", getPrefix()))
        }

        // Title on screen
        val exitTitleEnabled = cfg.getBoolean("display.title-enabled", true) && cfg.getBoolean("exit.title.enabled", false)
        if (exitTitleEnabled) {
            val titleTpl = cfg.getString("exit.title.title", "<gradient:#A855F7:#38BDF8:#2DD4BF><b>Zona AFK</b></gradient>")!!
            val subTpl = cfg.getString("exit.title.subtitle", "<gray>Saliste de <yellow>%zone%</yellow> <dark_gray>•</dark_gray> Recompensas: <#2DD4BF>%rewards_won%</#2DD4BF></gray>")!!
            val fIn = cfg.getInt("exit.title.fade-in", 10)
            val stay = cfg.getInt("exit.title.stay", 40)
            val fOut = cfg.getInt("exit.title.fade-out", 10)
            
            val t = titleTpl.replace("%zone%", zoneName)
                .replace("%time_spent%", formattedTime)
                .replace("%rewards_won%", rewardsWon.toString())
                .replace("%player%", player.name)
            val sub = subTpl.replace("%zone%", zoneName)
                .replace("%time_spent%", formattedTime)
                .replace("%rewards_won%", rewardsWon.toString())
                .replace("%player%", player.name)
            Text.sendTitle(player, t, sub, fIn, stay, fOut)
        }

        // Leave Zone sound
        val exitSound = cfg.getString("sounds.exit", "block.note_block.bass")
        if (!exitSound.isNullOrBlank()) {
            val exitVol = cfg.getDouble("sounds.exit-volume", 0.8).toFloat()
            val exitPitch = cfg.getDouble("sounds.exit-pitch", 0.8).toFloat()
            try {
                player.playSound(player.location, exitSound, exitVol, exitPitch)
            } catch (e: Exception) {
            }
        }

        // Clear the action bar on exit
        player.sendActionBar(Component.empty())
    }

    /**
     * Called by the loop after it has reset the player's timer. The permission filter is repeated
     * here so the index can wrap on the same list size that getNextReward used, and the index
     * moves on even in non-SEQUENCE mode, where it is unused.
     */
    private fun giveReward(player: Player, zone: AfkZone) {
        val available = rewardsList.filter {
            val perm = it.permission
            perm == null || player.hasPermission(perm)
        }
        val reward = getNextReward(player, zone)

        // Increment sequence index
        if (available.isNotEmpty()) {
            val currentIdx = playerRewardIndex.getOrDefault(player.uniqueId, 0)
            playerRewardIndex[player.uniqueId] = (currentIdx + 1) % available.size
        }

        // La recompensa se entrega con su probabilidad (chance, 0-100)
        if (Random.nextDouble(100.0) >= reward.chance) return

        // Recompensas propias de la zona: objetos al inventario (lo que no cabe cae al suelo) y comandos de consola
        for (zoneReward in getZoneRewards(zone)) {
            // Zone rewards are given in addition to the global reward; whatever addItem cannot fit
            // is dropped at the player's feet.
            when (zoneReward) {
                is AfkZoneReward.Item -> player.inventory.addItem(zoneReward.stack.clone()).values.forEach { player.world.dropItemNaturally(player.location, it) }
                is AfkZoneReward.Command -> {
                    val parsedCmd = zoneReward.command.replace("%player%", player.name).replace("%zone%", zone.name)
                    scheduler.runSync { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsedCmd) }
                }
            }
        }

        // Economy
        if (reward.money > 0) {
            // Only positive amounts are deposited, so the 0.0 default from the config skips the
            // economy call.
            economyService.deposit(player.uniqueId, reward.money)
        }

        // Commands
        for (cmd in reward.commands) {
            val parsedCmd = cmd.replace("%player%", player.name).replace("%zone%", zone.name)
            scheduler.runSync {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsedCmd)
            }
        }

        // Title
        val cfg = getConfig()
        val titleEnabled = cfg.getBoolean("display.title-enabled", true) && cfg.getBoolean("titles.reward.enabled", true)
        if (titleEnabled) {
            val titleTpl = cfg.getString("titles.reward.title", "<gradient:#A855F7:#38BDF8:#2DD4BF><b>¡Recompensa AFK!</b></gradient>")!!
            val subTpl = cfg.getString("titles.reward.subtitle", "<gray>Has recibido: <#2DD4BF>%reward%</#2DD4BF></gray>")!!
            val fIn = cfg.getInt("titles.reward.fade-in", 10)
            val stay = cfg.getInt("titles.reward.stay", 45)
            val fOut = cfg.getInt("titles.reward.fade-out", 10)
            
            val t = titleTpl.replace("%reward%", reward.displayName).replace("%player%", player.name).replace("%zone%", zone.name)
            val sub = subTpl.replace("%reward%", reward.displayName).replace("%player%", player.name).replace("%zone%", zone.name)
            Text.sendTitle(player, t, sub, fIn, stay, fOut)
        }

        // Sound alert (el sonido de la zona sustituye al de la configuración)
        val sound = zone.rewardSound ?: cfg.getString("sounds.reward", "entity.experience_orb.pickup")
        if (!sound.isNullOrBlank()) {
            val vol = if (zone.rewardSound != null) zone.rewardSoundVolume else cfg.getDouble("sounds.reward-volume", 1.0).toFloat()
            val pitch = if (zone.rewardSound != null) zone.rewardSoundPitch else cfg.getDouble("sounds.reward-pitch", 1.2).toFloat()
            try {
                player.playSound(player.location, sound, vol, pitch)
            } catch (e: Exception) {
            }
        }

        // Chat messages
        if (reward.messages.isNotEmpty()) {
            for (msg in reward.messages) {
                val parsedMsg = msg.replace("%reward%", reward.displayName).replace("%player%", player.name).replace("%zone%", zone.name)
                player.sendMsg(parsedMsg, Placeholder.parsed("prefix", getPrefix()))
            }
        } else {
            player.sendMsg("<prefix><#2DD4BF>¡Has recibido <yellow>${reward.displayName}</yellow> por permanecer en la Zona AFK!</#2DD4BF>", Placeholder.parsed("prefix", getPrefix()))
        }

        // Increment totals
        playerTotalRewards[player.uniqueId] = (playerTotalRewards.getOrDefault(player.uniqueId, 0) + 1)
        playerSessionRewards[player.uniqueId] = (playerSessionRewards.getOrDefault(player.uniqueId, 0) + 1)
    }

    /**
     * Each run adds one to every in-zone player's counters, so intervals and session times are
     * measured in runs of this task.
     */
    private fun startLoop() {
        running = true
        scheduler.runRepeatingSync(20L, 20L) {
            if (!running || !isEnabled()) return@runRepeatingSync
            val cfg = getConfig()
            val actionbarEnabled = cfg.getBoolean("display.actionbar-enabled", true)

            // 1. Tick online players
            for (player in Bukkit.getOnlinePlayers()) {
                val loc = player.location
                val zone = getZoneAt(loc)

                if (zone != null) {
                    val prevZoneName = playerPreviousZone[player.uniqueId]
                    // The check compares zone names, so moving straight from one zone into another
                    // sends the exit alerts for the old zone and then the enter alerts for the new
                    // one; the reward timer is not reset by the switch, so its progress carries
                    // into the new zone.
                    if (prevZoneName != zone.name) {
                        // Just entered a zone (or switched zones)
                        if (prevZoneName != null) {
                            // Switched from a different zone, send exit alerts for the previous zone
                            val sessionSecs = playerSessionSeconds.remove(player.uniqueId) ?: 0
                            val sessionRew = playerSessionRewards.remove(player.uniqueId) ?: 0
                            sendExitAlerts(player, prevZoneName, sessionSecs, sessionRew)
                        }
                        
                        // Set new current zone
                        playerPreviousZone[player.uniqueId] = zone.name
                        playerSessionSeconds[player.uniqueId] = 0
                        playerSessionRewards[player.uniqueId] = 0
                        
                        // Send enter alerts for the new zone
                        sendEnterAlerts(player, zone)
                    }

                    // Inside a zone: increment timer
                    val current = playerSecondsInZone.getOrDefault(player.uniqueId, 0) + 1
                    playerSecondsInZone[player.uniqueId] = current
                    playerSessionSeconds[player.uniqueId] = (playerSessionSeconds.getOrDefault(player.uniqueId, 0) + 1)
                    // This is computed before the reset below, so the action bar shows "0s" on the
                    // run that pays the reward.
                    val remaining = (zone.rewardIntervalSeconds - current).coerceAtLeast(0)

                    // Update actionbar
                    if (actionbarEnabled) {
                        // This is read before giveReward advances the index, so the bar names the
                        // reward that is about to be paid on a reward run.
                        val nextReward = getNextReward(player, zone)
                        val format = cfg.getString("actionbar.format", "<gradient:#A855F7:#38BDF8>Zona AFK:</gradient> <yellow>%zone%</yellow> <dark_gray>•</dark_gray> Siguiente premio: <#2DD4BF>%next_reward%</#2DD4BF> <dark_gray>•</dark_gray> En: <#38BDF8>%time_left%</#38BDF8>")!!
                        val bar = format
                            .replace("%zone%", zone.name)
                            .replace("%next_reward%", nextReward.displayName)
                            .replace("%time_left%", formatTime(remaining))
                            .replace("%time_spent%", formatTime(current))
                            .replace("%player%", player.name)

                        Text.sendActionBar(player, bar)
                    }

                    // Check for rewards
                    if (current >= zone.rewardIntervalSeconds) {
                        // The reset happens before the chance roll, so a failed roll still starts
                        // a full new interval.
                        playerSecondsInZone[player.uniqueId] = 0
                        giveReward(player, zone)
                    }
                } else {
                    // Left or outside all zones
                    val prevZoneName = playerPreviousZone.remove(player.uniqueId)
                    if (prevZoneName != null) {
                        val sessionSecs = playerSessionSeconds.remove(player.uniqueId) ?: 0
                        val sessionRew = playerSessionRewards.remove(player.uniqueId) ?: 0
                        sendExitAlerts(player, prevZoneName, sessionSecs, sessionRew)
                    }
                    
                    playerSecondsInZone.remove(player.uniqueId)
                }
            }

            // 2. Spawn particles at zone centers
            for (zone in zones.values) {
                // Particles are shown for every zone in the map, enabled or not, on every run,
                // skipping zones whose center is null or has no world.
                val center = zone.getCenter() ?: continue
                try {
                    val world = center.world ?: continue
                    world.spawnParticle(Particle.PORTAL, center, 15, 0.5, 0.5, 0.5, 0.05)
                } catch (_: Exception) {
                }
            }
        }
    }

    // GUI methods
    fun openMainGui(player: Player) {
        val cfg = configManager.get("menus/afkzone/main.yml")
        val title = Text.parse(cfg.getString("title", "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>Zonas AFK</bold></gradient>"))

        // The row count is clamped to 1..6, so "rows: 8" gives a 54-slot menu.
        val rows = cfg.getInt("rows", 5).coerceIn(1, 6)
        val menu = Menu(title, rows * 9)

        // Filler
        val fillerSec = cfg.getConfigurationSection("items.filler")
        if (fillerSec != null) {
            val base = MenuYamlLoader.createItemStack(fillerSec)
            val slots = parseSlots(fillerSec.getList("slots"))
            for (slot in slots) {
                // Configured slots outside the menu's size are ignored instead of failing.
                if (slot in 0 until menu.size) {
                    menu.setItem(slot, base)
                }
            }
        }

        // Create
        val createSec = cfg.getConfigurationSection("items.create")
        if (createSec != null) {
            val base = MenuYamlLoader.createItemStack(createSec)
            val slots = parseSlots(createSec.getList("slots"))
            // With no slots configured, the create button goes in slot 10.
            val finalSlots = if (slots.isEmpty()) listOf(10) else slots
            for (slot in finalSlots) {
                if (slot in 0 until menu.size) {
                    // The button creates nothing; it closes the menu and prints the
                    // pos1/pos2/create commands.
                    menu.setItem(slot, MenuItem(base) { p, _ ->
                        p.closeInventory()
                        p.sendMsg("<prefix><#FBBF24>Para crear una zona, sitúate en las esquinas y usa:</#FBBF24>", Placeholder.parsed("prefix", getPrefix()))
                        p.sendMsg("  <#2DD4BF>•</#2DD4BF> <white>/afkzone pos1</white>")
                        p.sendMsg("  <#2DD4BF>•</#2DD4BF> <white>/afkzone pos2</white>")
                        p.sendMsg("  <#2DD4BF>•</#2DD4BF> <white>/afkzone create <nombre></white>")
                    })
                }
            }
        }

        menu.open(player)
    }
}
