/*
 * Keeps each player's custom FFA kit layouts and selected kit in concurrent in-memory maps backed
 * by two SQL tables, and applies kits to players according to flags in modulos/kits-ffa.yml.
 * loadPlayerData fills both maps from the store on the storage async path. saveLayout, resetLayout
 * and setSelectedKit change the map at once and then queue the database write. applyKit reads the
 * config, the cached layout and the kit to build the inventory. Kit IDs are lowercased wherever
 * they are used as keys or stored. Layouts travel as YAML text with one item per numbered slot.
 */
package org.bralevan.axoutils.modules.kitsffa

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.database.StorageService
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.modules.kit.Kit
import org.bralevan.axoutils.modules.kit.KitService
import org.bukkit.Material
import org.bukkit.Sound
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.Plugin

/**
 * Servicio para gestionar layouts personalizados de kits FFA.
 */
class KitLayoutService(
    private val plugin: Plugin,
    private val storage: StorageService,
    private val configManager: ConfigManager,
    private val kitService: KitService,
    private val scheduler: Scheduler
) {

    // Caché de layouts por jugador
    private val layouts = ConcurrentHashMap<UUID, ConcurrentHashMap<String, PlayerKitLayout>>()

    // Kit seleccionado actualmente por jugador
    private val selectedKits = ConcurrentHashMap<UUID, String>()

    // ========== CONFIGURACIÓN ==========

    fun config(): FileConfiguration = configManager.get("modulos/kits-ffa.yml")

    /** Vuelve a leer modulos/kits-ffa.yml desde el disco. */
    fun reload() {
        // config() fetches the configuration from ConfigManager on every call, so the next check
        // after this reload sees the new values.
        configManager.load("modulos/kits-ffa.yml")
    }

    /**
     * Returns true when ffa-worlds.enabled is false or missing, and also when the world list is
     * empty. Matching ignores case: with worlds ["Arena"], "arena" passes and "lobby" returns
     * false.
     */
    fun isFfaWorld(worldName: String): Boolean {
        val cfg = config()
        if (!cfg.getBoolean("ffa-worlds.enabled", false)) {
            return true
        }
        val worlds = cfg.getStringList("ffa-worlds.worlds").map { it.lowercase() }
        if (worlds.isNotEmpty() && worldName.lowercase() !in worlds) {
            return false
        }
        return true
    }

    /**
     * An empty allowed-kits list allows every kit. With ["PvP"], "pvp" is allowed and "archer" is
     * not.
     */
    fun isKitAllowed(kitId: String): Boolean {
        val cfg = config()
        val allowed = cfg.getStringList("allowed-kits")
            .map { it.lowercase() }
        if (allowed.isNotEmpty() && kitId.lowercase() !in allowed) {
            return false
        }
        return true
    }

    fun isClearInventoryOnClaim(): Boolean = config().getBoolean("gameplay.clear-inventory-on-claim", true)

    fun isAutoEquip(): Boolean = config().getBoolean("gameplay.auto-equip", true)

    fun isAutoKitOnRespawn(): Boolean = config().getBoolean("gameplay.auto-kit-on-respawn", false)

    fun isClearDropsOnDeath(): Boolean = config().getBoolean("gameplay.clear-drops-on-death", true)

    fun isHealOnClaim(): Boolean = config().getBoolean("gameplay.heal-on-claim", true)

    // ========== KITS ==========

    /**
     * Obtiene todos los kits que están permitidos para FFA desde KitService.
     */
    fun getAvailableKits(): List<Kit> {
        // IDs for which getKit returns null are dropped. The same empty-list rule as isKitAllowed
        // then applies.
        val allKits = kitService.getKitIds().mapNotNull { kitService.getKit(it) }
        val allowed = config().getStringList("allowed-kits").map { it.lowercase() }

        return if (allowed.isEmpty()) {
            allKits
        } else {
            allKits.filter { it.id.lowercase() in allowed }
        }
    }

    /**
     * Obtiene un kit específico por ID desde KitService.
     */
    fun getKit(kitId: String): Kit? {
        // The allow check uses the ID stored on the kit returned by KitService, not the argument
        // as passed.
        val kit = kitService.getKit(kitId) ?: return null
        return if (isKitAllowed(kit.id)) kit else null
    }

    // ========== LAYOUTS ==========

    /**
     * Carga los layouts y el kit seleccionado de un jugador desde la base de datos.
     */
    fun loadPlayerData(uuid: UUID) {
        // Both queries run inside the storage async task, which is why the caches are
        // ConcurrentHashMaps. Any exception only logs a warning, and rows read before the failure
        // stay cached.
        storage.executeAsync { conn ->
            runCatching {
                // Cargar layouts
                conn.prepareStatement(
                    "SELECT kit_id, layout_data, updated_at FROM axoutils_kit_layouts WHERE uuid = ?"
                ).use { stmt ->
                    stmt.setString(1, uuid.toString())
                    stmt.executeQuery().use { rs ->
                        val playerMap = layouts.computeIfAbsent(uuid) { ConcurrentHashMap() }
                        while (rs.next()) {
                            // Lowercased so the key matches the lookups in getLayout and
                            // saveLayout.
                            val kitId = rs.getString("kit_id").lowercase()
                            val data = rs.getString("layout_data")
                            val updated = rs.getLong("updated_at")
                            val items = deserializeLayout(data)
                            playerMap[kitId] = PlayerKitLayout(uuid, kitId, items, updated)
                        }
                    }
                }

                // Cargar kit seleccionado
                conn.prepareStatement(
                    "SELECT selected_kit FROM axoutils_ffa_player_data WHERE uuid = ?"
                ).use { stmt ->
                    stmt.setString(1, uuid.toString())
                    stmt.executeQuery().use { rs ->
                        if (rs.next()) {
                            // A null selected_kit leaves selectedKits unchanged, because
                            // return@use exits only the use block.
                            selectedKits[uuid] = rs.getString("selected_kit")?.lowercase() ?: return@use
                        }
                    }
                }
            }.onFailure { e ->
                plugin.logger.warning("Error al cargar datos FFA para $uuid: ${e.message}")
            }
        }
    }

    /**
     * Libera la caché de un jugador.
     */
    fun unloadPlayerData(uuid: UUID) {
        // After this call getLayout and getSelectedKit return null for the player until
        // loadPlayerData runs again.
        layouts.remove(uuid)
        selectedKits.remove(uuid)
    }

    /**
     * Obtiene el layout actual de un jugador para un kit.
     */
    fun getLayout(uuid: UUID, kitId: String): PlayerKitLayout? {
        return layouts[uuid]?.get(kitId.lowercase())
    }

    /**
     * Guarda el layout de un jugador.
     */
    fun saveLayout(layout: PlayerKitLayout) {
        // The cache is updated before the write is queued, so getLayout and applyKit see the new
        // layout immediately.
        layouts.computeIfAbsent(layout.uuid) { ConcurrentHashMap() }[layout.kitId.lowercase()] = layout

        // Serialization happens on the calling thread, and only the resulting string is handed to
        // the async task.
        val serialized = serializeLayout(layout.slots)
        storage.executeAsync { conn ->
            runCatching {
                // REPLACE INTO removes a row that conflicts on a unique key and inserts the new
                // values.
                conn.prepareStatement(
                    "REPLACE INTO axoutils_kit_layouts (uuid, kit_id, layout_data, updated_at) VALUES (?, ?, ?, ?)"
                ).use { stmt ->
                    stmt.setString(1, layout.uuid.toString())
                    stmt.setString(2, layout.kitId.lowercase())
                    stmt.setString(3, serialized)
                    stmt.setLong(4, layout.updatedAt)
                    stmt.executeUpdate()
                }
            }.onFailure { e ->
                plugin.logger.warning("Error al guardar layout para ${layout.uuid}: ${e.message}")
            }
        }
    }

    /**
     * Restablece el layout a los items base del kit.
     */
    fun resetLayout(uuid: UUID, kitId: String) {
        // Without a cached layout, applyKit falls back to the kit's own item order.
        layouts[uuid]?.remove(kitId.lowercase())
        storage.executeAsync { conn ->
            runCatching {
                conn.prepareStatement(
                    "DELETE FROM axoutils_kit_layouts WHERE uuid = ? AND kit_id = ?"
                ).use { stmt ->
                    stmt.setString(1, uuid.toString())
                    stmt.setString(2, kitId.lowercase())
                    stmt.executeUpdate()
                }
            }.onFailure { e ->
                plugin.logger.warning("Error al restablecer layout para $uuid: ${e.message}")
            }
        }
    }

    // ========== KIT SELECCIONADO ==========

    fun getSelectedKit(uuid: UUID): String? = selectedKits[uuid]

    /**
     * The cache changes at once, and the database row gets the current time in milliseconds.
     */
    fun setSelectedKit(uuid: UUID, kitId: String) {
        selectedKits[uuid] = kitId.lowercase()
        storage.executeAsync { conn ->
            runCatching {
                conn.prepareStatement(
                    "REPLACE INTO axoutils_ffa_player_data (uuid, selected_kit, updated_at) VALUES (?, ?, ?)"
                ).use { stmt ->
                    stmt.setString(1, uuid.toString())
                    stmt.setString(2, kitId.lowercase())
                    stmt.setLong(3, System.currentTimeMillis())
                    stmt.executeUpdate()
                }
            }.onFailure { e ->
                plugin.logger.warning("Error al guardar kit seleccionado para $uuid: ${e.message}")
            }
        }
    }

    // ========== APLICAR KIT ==========

    fun applyKit(player: Player, kit: Kit): Boolean {
        // Rechecks the allow list even for a Kit object and returns false before the inventory is
        // touched.
        if (!isKitAllowed(kit.id)) return false

        // Clears the main inventory, armor and off hand separately, so the kit starts from an
        // empty inventory.
        if (isClearInventoryOnClaim()) {
            @Suppress("DEPRECATION")
            player.inventory.clear()
            @Suppress("DEPRECATION")
            player.inventory.setArmorContents(arrayOfNulls<ItemStack>(4))
            player.inventory.setItemInOffHand(ItemStack(Material.AIR))
        }

        if (isAutoEquip()) {
            // Copies the armor the player already wears and overwrites only indexes where the kit
            // has a real item. Null or AIR entries among the first four keep the existing piece,
            // which is empty after a clear.
            val armor = player.inventory.armorContents.clone()
            kit.armor.take(4).forEachIndexed { index, item ->
                if (item != null && item.type != Material.AIR) {
                    armor[index] = item.clone()
                }
            }
            @Suppress("DEPRECATION")
            player.inventory.setArmorContents(armor)
            kit.offHand?.takeIf { it.type != Material.AIR }?.let {
                player.inventory.setItemInOffHand(it.clone())
            }
        } else {
            // Without auto-equip, armor and the off-hand item go into free slots through addItem.
            // Later setItem calls for layout or kit slots replace whatever addItem placed there.
            kit.armor.filterNotNull().filter { it.type != Material.AIR }.forEach {
                player.inventory.addItem(it.clone())
            }
            kit.offHand?.takeIf { it.type != Material.AIR }?.let {
                player.inventory.addItem(it.clone())
            }
        }

        val customLayout = getLayout(player.uniqueId, kit.id)
        // A saved layout is used only when it has slots. Entries outside 0..35 are skipped, so a
        // stored slot 40 is ignored.
        if (customLayout?.slots?.isNotEmpty() == true) {
            customLayout.slots.forEach { (slot, item) ->
                if (slot in 0..35 && item.type != Material.AIR && item.amount > 0) {
                    player.inventory.setItem(slot, item.clone())
                }
            }
        } else {
            // Kit items at index 36 or higher go to the first free slot through addItem instead of
            // a fixed position.
            kit.items.forEachIndexed { index, item ->
                if (index in 0..35) {
                    player.inventory.setItem(index, item.clone())
                } else {
                    player.inventory.addItem(item.clone())
                }
            }
        }

        if (isHealOnClaim()) {
            // Health is set to the attribute-based maximum, or 20.0 if no max-health attribute
            // resolves. Food and saturation are set to 20.
            player.health = player.getMaxHealthCompat()
            player.foodLevel = 20
            player.saturation = 20f
            player.fireTicks = 0
        }

        // Every successful claim records the kit as the player's selection and persists it
        // asynchronously.
        setSelectedKit(player.uniqueId, kit.id)

        kit.claimSound?.let { sound ->
            runCatching {
                // Sound.valueOf throws for an unknown name; runCatching swallows that, so the kit
                // is still applied, just without sound.
                player.playSound(player.location, Sound.valueOf(sound.sound), sound.volume, sound.pitch)
            }
        }

        return true
    }

    // ========== SERIALIZACIÓN ==========

    private fun serializeLayout(slots: Map<Int, ItemStack>): String {
        // Each non-AIR item with a positive amount is stored under slots.<index>, for example
        // slots.0 for the first hotbar slot.
        val yaml = YamlConfiguration()
        slots.forEach { (slot, item) ->
            if (item.type != Material.AIR && item.amount > 0) {
                yaml.set("slots.$slot", item.clone())
            }
        }
        return yaml.saveToString()
    }

    private fun deserializeLayout(raw: String): Map<Int, ItemStack> {
        // A blank string yields no slots, so applyKit falls back to the kit's default items.
        if (raw.isBlank()) return emptyMap()
        val yaml = YamlConfiguration()
        runCatching {
            yaml.loadFromString(raw)
        }.onFailure {
            // The return inside the inline onFailure lambda leaves deserializeLayout itself, so
            // malformed YAML yields an empty map.
            return emptyMap()
        }
        val section = yaml.getConfigurationSection("slots") ?: return emptyMap()
        val result = linkedMapOf<Int, ItemStack>()
        section.getKeys(false).forEach { key ->
            val slot = key.toIntOrNull() ?: return@forEach
            val item = section.getItemStack(key) ?: return@forEach
            // The linked map keeps the section's key order, and AIR or zero-amount items are
            // dropped again on load.
            if (item.type != Material.AIR && item.amount > 0) {
                result[slot] = item
            }
        }
        return result
    }
}

/** Cache del atributo de vida máxima: varía según la versión del servidor. */
private val maxHealthAttribute: org.bukkit.attribute.Attribute? by lazy {
    // Resolved once, on first use. It tries MAX_HEALTH, then GENERIC_MAX_HEALTH, and stays null if
    // neither constant exists.
    @Suppress("DEPRECATION")
    runCatching {
        org.bukkit.attribute.Attribute.valueOf("MAX_HEALTH")
    }.getOrElse {
        runCatching { org.bukkit.attribute.Attribute.valueOf("GENERIC_MAX_HEALTH") }.getOrNull()
    }
}

/**
 * Vida máxima del jugador leyendo el atributo resuelto por nombre.
 * `MAX_HEALTH` y `GENERIC_MAX_HEALTH` son el mismo atributo según la versión;
 * si ninguno existe se devuelve 20.0.
 */
internal fun Player.getMaxHealthCompat(): Double =
    maxHealthAttribute?.let { this.getAttribute(it)?.value } ?: 20.0
