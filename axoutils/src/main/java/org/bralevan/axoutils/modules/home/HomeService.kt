/*
 * Keeps each player's homes in memory and in the axoutils_homes table, and builds the chest menus
 * that list, edit, delete and choose icons for them. Reads go through cache, which getHomes fills
 * lazily: the first access returns an empty map and starts loadHomesAsync, which merges database
 * rows into that same map and then marks the player in loaded. withHomes holds back a menu until
 * that merge is done. Writes (setHome, updateHomeIcon, deleteHome) change the cached map first,
 * then fire an AxoHomeChangeEvent, then queue the matching SQL through
 * StorageService.executeAsync. Menus read YAML through ConfigManager, and their click handlers
 * call back into the write methods and into each other.
 */
package org.bralevan.axoutils.modules.home

import java.sql.Connection
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axoutils.api.events.AxoHomeChangeEvent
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
import org.bralevan.axoutils.modules.teleport.TeleportService
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.OfflinePlayer
import org.bukkit.enchantments.Enchantment
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemFlag
import org.bukkit.inventory.ItemStack

/**
 * Holds no state beyond the three per-player maps below, so a new instance starts with every
 * player unloaded.
 */
class HomeService(
    private val storage: StorageService,
    private val teleportService: TeleportService,
    private val configManager: ConfigManager,
    private val scheduler: Scheduler,
) {
    /**
     * Maps each player UUID to that player's homes, keyed by lower-cased name. The inner maps are
     * ConcurrentHashMaps because loadHomesAsync fills them inside the executeAsync callback while
     * other callers may read or write the same map.
     */
    private val cache = ConcurrentHashMap<UUID, MutableMap<String, Home>>()
    /**
     * Holds players whose rows have been merged into cache. Membership is what lets getHomes,
     * withHomes and loadHomesAsync skip the database. No method here removes an entry, so each
     * player is loaded at most once per instance.
     */
    private val loaded = ConcurrentHashMap.newKeySet<UUID>()
    /**
     * Holds at most one in-flight load future per player, so concurrent callers share it. An entry
     * is removed when its load ends, whether it succeeded or failed.
     */
    private val pendingLoads = ConcurrentHashMap<UUID, CompletableFuture<MutableMap<String, Home>>>()

    /**
     * The prefix comes from LanguageManager (the language chosen in config.yml), with a built-in
     * gradient when it is not ready.
     */
    fun getPrefix(): String {
        // The fallback string is MiniMessage markup and renders as such wherever sendFeedback
        // inserts it.
        return LanguageManager.instance?.prefix
            ?: "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>AxoUtils</bold></gradient> <dark_gray>»</dark_gray> "
    }

    fun sendFeedback(player: Player, message: String) {
        // Placeholder.parsed makes the prefix's own tags render inside the <prefix> tag, while
        // message is part of the template string and is parsed as MiniMessage together with it.
        player.sendMsg("<prefix>$message", Placeholder.parsed("prefix", getPrefix()))
    }

    /**
     * The returned map is the live cached one. A caller that arrives before the load sees it
     * empty, and rows appear in it later as loadHomesAsync merges them.
     */
    fun getHomes(uuid: UUID): MutableMap<String, Home> {
        // Return cached immediately, start async load if not loaded
        val homes = cache.computeIfAbsent(uuid) { ConcurrentHashMap() }
        if (uuid !in loaded) {
            // Repeated calls during a running load start nothing new, because loadHomesAsync hands
            // back the pending future.
            preloadHomes(uuid)
        }
        return homes
    }

    /** Async load of all homes for a player */
    fun preloadHomes(uuid: UUID) {
        // The future is dropped here, so a failure is seen only by callers that keep the future,
        // such as withHomes.
        loadHomesAsync(uuid)
    }

    /**
     * Runs action on a fully merged home map. When uuid is already loaded it runs at once on the
     * calling thread; otherwise it runs after loadHomesAsync finishes, via scheduler.runAt for
     * player. player receives the menu or the error, while uuid chooses whose homes are read; this
     * is how the staff view reads another player's homes.
     */
    fun withHomes(player: Player, uuid: UUID = player.uniqueId, action: (MutableMap<String, Home>) -> Unit) {
        if (uuid in loaded) {
            action(getHomes(uuid))
            return
        }
        loadHomesAsync(uuid).whenComplete { homes, error ->
            scheduler.runAt(player) {
                // The load can finish after the player has left; in that case the action never
                // runs.
                if (!player.isOnline) return@runAt
                if (error != null) {
                    // On failure only this message is shown and the action is dropped. The next
                    // call starts a fresh load, because the failed future has already left
                    // pendingLoads.
                    sendFeedback(player, "<#F87171>No se pudieron cargar los hogares. Inténtalo de nuevo.</#F87171>")
                    return@runAt
                }
                action(homes)
            }
        }
    }

    /**
     * The lookup ignores case because keys are lower-cased. It returns null both for an unknown
     * name and for a player whose load has not merged yet.
     */
    fun getHome(uuid: UUID, name: String): Home? {
        val homes = getHomes(uuid)
        return homes[name.lowercase()]
    }

    /**
     * Saves the player's current position under name. Returns false only when the name is new and
     * the player is already at the limit. With a limit of 3 and homes base, mine and farm, setting
     * Mine succeeds as an update, while setting shop returns false.
     */
    fun setHome(player: Player, name: String): Boolean {
        val uuid = player.uniqueId
        val homes = getHomes(uuid)
        val maxHomes = getMaxHomes(player)

        if (homes.containsKey(name.lowercase())) {
            // updating existing home is always allowed
        } else {
            if (homes.size >= maxHomes) {
                return false
            }
        }

        val loc = player.location
        // A home set again under its name moves, keeping its creation time and chosen icon.
        val existing = homes[name.lowercase()]
        // The key is the lower-cased name, but Home keeps name as typed. Setting 'BASE' over
        // 'Base' therefore replaces the entry and stores the new capitalisation.
        val home = Home(
            uuid = uuid,
            name = name,
            world = loc.world?.name ?: "world",
            x = loc.x,
            y = loc.y,
            z = loc.z,
            yaw = loc.yaw,
            pitch = loc.pitch,
            createdAt = existing?.createdAt ?: System.currentTimeMillis(),
            icon = existing?.icon
        )

        // put returns the previous value. A null means the key was free and the event reports
        // CREATED; a replaced Home makes it UPDATED.
        val action = if (homes.put(name.lowercase(), home) == null) AxoHomeChangeEvent.Action.CREATED else AxoHomeChangeEvent.Action.UPDATED
        // Listeners are called after the cache already holds the new Home but before the database
        // write is queued.
        Bukkit.getPluginManager().callEvent(AxoHomeChangeEvent(uuid, home, action))

        // REPLACE INTO relies on the table's key to overwrite an existing row. The write runs
        // later through the storage service, and setHome returns true without waiting for it.
        storage.executeAsync { conn ->
            conn.prepareStatement("REPLACE INTO axoutils_homes (uuid, name, world, x, y, z, yaw, pitch, created_at, icon) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").use { ps ->
                ps.setString(1, home.uuid.toString())
                ps.setString(2, home.name)
                ps.setString(3, home.world)
                ps.setDouble(4, home.x)
                ps.setDouble(5, home.y)
                ps.setDouble(6, home.z)
                ps.setFloat(7, home.yaw)
                ps.setFloat(8, home.pitch)
                ps.setLong(9, home.createdAt)
                ps.setString(10, home.icon)
                ps.executeUpdate()
            }
        }

        return true
    }

    /**
     * A name with no cached home returns without an event or SQL. The Home is changed in place
     * rather than replaced, so a menu holding that same instance shows the new icon when it is
     * rebuilt.
     */
    fun updateHomeIcon(uuid: UUID, name: String, newIcon: String?) {
        val homes = getHomes(uuid)
        val normalized = name.lowercase()
        val home = homes[normalized] ?: return

        home.icon = newIcon
        Bukkit.getPluginManager().callEvent(AxoHomeChangeEvent(uuid, home, AxoHomeChangeEvent.Action.UPDATED))

        // The row is matched by comparing LOWER(name) with the lower-cased key, so it is found
        // whatever case the name column holds.
        storage.executeAsync { conn ->
            conn.prepareStatement("UPDATE axoutils_homes SET icon = ? WHERE uuid = ? AND LOWER(name) = ?").use { ps ->
                ps.setString(1, newIcon)
                ps.setString(2, uuid.toString())
                ps.setString(3, normalized)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns true only when a cached entry was removed. The event and the DELETE happen only in
     * that case, so an unknown name reaches neither listeners nor the database.
     */
    fun deleteHome(uuid: UUID, name: String): Boolean {
        val homes = getHomes(uuid)
        val normalized = name.lowercase()
        val removed = homes.remove(normalized)

        if (removed != null) {
            Bukkit.getPluginManager().callEvent(AxoHomeChangeEvent(uuid, removed, AxoHomeChangeEvent.Action.DELETED))
            storage.executeAsync { conn ->
                conn.prepareStatement("DELETE FROM axoutils_homes WHERE uuid = ? AND LOWER(name) = ?").use { ps ->
                    ps.setString(1, uuid.toString())
                    ps.setString(2, normalized)
                    ps.executeUpdate()
                }
            }
            return true
        }
        return false
    }

    /**
     * Scans from 50 down to 1, so the highest granted number wins: a player with
     * axoutils.home.multiple.5 and axoutils.home.multiple.10 gets 10. The unlimited node maps to
     * 100, and a player with none of these nodes gets 3.
     */
    fun getMaxHomes(player: Player): Int {
        if (player.hasPermission("axoutils.home.multiple.unlimited")) return 100
        // Iterate predefined thresholds
        for (i in 50 downTo 1) {
            if (player.hasPermission("axoutils.home.multiple.$i")) return i
        }
        return 3 // default
    }

    // === YAML-based GUIs ===

    fun openHomesGui(player: Player, page: Int = 1) = withHomes(player) { homes ->
        openHomesGuiLoaded(player, page, homes.values.toList())
    }

    /**
     * openHomesGui reaches this only through withHomes, so homes is a snapshot list of a fully
     * merged map. Its order is the ConcurrentHashMap's iteration order, not sorted by name or
     * date.
     */
    private fun openHomesGuiLoaded(player: Player, page: Int, homes: List<Home>) {
        val cfg = configManager.get("menus/residences/dashboard.yml")
        val maxHomes = getMaxHomes(player)

        // panel.espacios-casa is read before home-slots. When neither yields slots, twelve fixed
        // slots are used, so itemsPerPage is at least 1.
        val homeSlots = parseSlots(cfg.getList("panel.espacios-casa") ?: cfg.getList("home-slots"))
            .ifEmpty { listOf(10, 12, 14, 16, 19, 21, 23, 25, 28, 30, 32, 34) }

        val itemsPerPage = homeSlots.size
        // With the twelve default slots, 25 homes give ceil(25/12) = 3 pages, and 0 homes still
        // give 1 page because of maxOf.
        val totalPages = maxOf(1, ceil(homes.size.toDouble() / itemsPerPage).toInt())
        // A requested page outside the range is clamped: page 5 of 3 shows page 3, and page 0
        // shows page 1.
        val validPage = page.coerceIn(1, totalPages)

        // These keys are handed to MenuYamlLoader for the panel items. %available% is floored at
        // 0, so 5 homes against a limit of 3 show 0 rather than -2.
        val placeholders = mapOf(
            "%player%" to player.name,
            "%page%" to validPage.toString(),
            "%pages%" to totalPages.toString(),
            "%homes%" to homes.size.toString(),
            "%max%" to maxHomes.toString(),
            "%available%" to (maxHomes - homes.size).coerceAtLeast(0).toString()
        )

        // The !! holds because Bukkit's getString with a default returns that default when the key
        // is absent. The title is substituted by hand because Menu receives an already parsed
        // component.
        val title = cfg.getString("panel.titulo") ?: cfg.getString("title", "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>Gestor de Hogares</bold></gradient>")!!
        val parsedTitle = title.replace("%player%", player.name)
            .replace("%page%", validPage.toString())
            .replace("%pages%", totalPages.toString())
            .replace("%homes%", homes.size.toString())
            .replace("%max%", maxHomes.toString())
            .replace("%available%", (maxHomes - homes.size).coerceAtLeast(0).toString())

        // Rows are clamped to 1..6, so the menu size is a multiple of 9 between 9 and 54. Most
        // slot writes below skip indices outside that size.
        val rows = cfg.getInt("panel.filas", cfg.getInt("rows", 5)).coerceIn(1, 6)
        val menu = Menu(Text.parse(parsedTitle), rows * 9)

        // Border filler
        val fillerSec = cfg.getConfigurationSection("fichas.marco") ?: cfg.getConfigurationSection("items.border")
        if (fillerSec != null) {
            val item = MenuYamlLoader.createPanelItemStack(fillerSec, placeholders)
            val fillerSlots = parseSlots(fillerSec.getList("posiciones") ?: fillerSec.getList("slots"))
            // Filler is set before everything else, so on an overlapping slot the later button or
            // home item is the one set last.
            fillerSlots.forEach { slot -> if (slot in 0 until menu.size) menu.setItem(slot, item) }
        }

        // Info Panel
        val infoSec = cfg.getConfigurationSection("controles.resumen") ?: cfg.getConfigurationSection("buttons.info")
        if (infoSec != null) {
            val item = MenuYamlLoader.createPanelItemStack(infoSec, placeholders)
            // Only the first listed slot is used. Without a slot list, a single slot key is read,
            // defaulting to 40.
            val s = parseSlots(infoSec.getList("posiciones") ?: infoSec.getList("slots")).firstOrNull() ?: infoSec.getInt("slot", 40)
            if (s in 0 until menu.size) menu.setItem(s, item)
        }

        // Pagination - Previous
        if (validPage > 1) {
            // The previous button exists only from page 2 on. Its click reopens through
            // openHomesGui, so the homes are read again and the page is clamped again.
            val prevSec = cfg.getConfigurationSection("controles.anterior") ?: cfg.getConfigurationSection("buttons.previous-page")
            if (prevSec != null) {
                val item = MenuYamlLoader.createPanelItemStack(prevSec, placeholders)
                val slots = parseSlots(prevSec.getList("posiciones") ?: prevSec.getList("slots")).ifEmpty { listOf(36) }
                slots.forEach { s ->
                    if (s in 0 until menu.size) {
                        menu.setItem(s, MenuItem(item) { clickPlayer, _ -> openHomesGui(clickPlayer, validPage - 1) })
                    }
                }
            }
        }

        // Pagination - Next
        if (validPage < totalPages) {
            // Shown only when more pages follow, at slot 44 by default. Like the previous button,
            // it rebuilds the whole menu rather than changing this one.
            val nextSec = cfg.getConfigurationSection("controles.siguiente") ?: cfg.getConfigurationSection("buttons.next-page")
            if (nextSec != null) {
                val item = MenuYamlLoader.createPanelItemStack(nextSec, placeholders)
                val slots = parseSlots(nextSec.getList("posiciones") ?: nextSec.getList("slots")).ifEmpty { listOf(44) }
                slots.forEach { s ->
                    if (s in 0 until menu.size) {
                        menu.setItem(s, MenuItem(item) { clickPlayer, _ -> openHomesGui(clickPlayer, validPage + 1) })
                    }
                }
            }
        }

        // Paginated Home Items
        val pageItems = homes.drop((validPage - 1) * itemsPerPage).take(itemsPerPage)
        // Page 3 of the 25-home example drops 24 homes and takes the one that remains, which goes
        // into the first home slot. homeItemSec may be null, and createHomeItemStack handles that
        // case.
        val homeItemSec = cfg.getConfigurationSection("fichas.domicilio") ?: cfg.getConfigurationSection("home-item")

        pageItems.forEachIndexed { index, home ->
            val targetSlot = homeSlots.getOrNull(index) ?: return@forEachIndexed
            // A configured slot beyond the chest size is skipped. That home is left off this page
            // rather than moved elsewhere.
            if (targetSlot >= menu.size) return@forEachIndexed

            // Per-home keys are added to the page keys; on a clash, the right-hand map wins. toInt
            // truncates toward zero, so x = -12.7 shows as -12.
            val homePlaceholders = placeholders + mapOf(
                "%name%" to home.name,
                "%world%" to home.world,
                "%x%" to home.x.toInt().toString(),
                "%y%" to home.y.toInt().toString(),
                "%z%" to home.z.toInt().toString()
            )

            val stack = createHomeItemStack(homeItemSec, home, homePlaceholders)

            // Shift is tested before right-click, so a shift-right-click opens the delete
            // confirmation, not the editor. Every other click teleports.
            menu.setItem(targetSlot, MenuItem(stack) { clickPlayer, click ->
                if (click.isShiftClick) {
                    openDeleteConfirmGui(clickPlayer, home)
                } else if (click.isRightClick) {
                    openHomeEditorGui(clickPlayer, home)
                } else {
                    // The world is looked up at click time. A world unloaded after the menu opened
                    // gives the message instead of a teleport.
                    val world = Bukkit.getWorld(home.world)
                    if (world != null) {
                        clickPlayer.closeInventory()
                        teleportService.teleport(clickPlayer, Location(world, home.x, home.y, home.z, home.yaw, home.pitch), teleportService.warmupSeconds)
                    } else {
                        sendFeedback(clickPlayer, "<#F87171>El mundo de este hogar no está disponible en este momento.</#F87171>")
                    }
                }
            })
        }

        // Create new home slot
        val currentHomeCount = homes.size
        // The create slot is the first unused home slot on this page and appears only while the
        // player is under the limit. With 12 default slots and 5 homes on page 1, index 5 gives
        // slot 21. A full page of 12 shows no create slot even if the player could add more.
        if (currentHomeCount < maxHomes && pageItems.size < homeSlots.size) {
            val createSlot = homeSlots[pageItems.size]
            val createSec = cfg.getConfigurationSection("fichas.cupo-libre") ?: cfg.getConfigurationSection("slot-available")
            // activo is read first; if it is absent, enabled decides, and if that is absent too,
            // the default is true. The slot shows unless one of these keys is set false.
            if (createSec != null && createSec.getBoolean("activo", createSec.getBoolean("enabled", true))) {
                val item = MenuYamlLoader.createPanelItemStack(createSec, placeholders)
                menu.setItem(createSlot, MenuItem(item) { clickPlayer, _ ->
                    clickPlayer.closeInventory()
                    sendFeedback(clickPlayer, "<#86EFAC>Usa <yellow>/sethome <nombre></yellow> para guardar una nueva ubicación.</#86EFAC>")
                })
            }
        }

        // Nothing is shown until this call; every earlier step only fills the Menu.
        menu.open(player)
    }

    /**
     * Returns without opening anything when removal-confirmation.yml has neither a dialogo nor a
     * delete section. Every section below is read inside that one section.
     */
    fun openDeleteConfirmGui(player: Player, home: Home) {
        val cfg = configManager.get("menus/residences/removal-confirmation.yml")
        val deleteSec = cfg.getConfigurationSection("dialogo") ?: cfg.getConfigurationSection("delete") ?: return

        val placeholders = mapOf(
            "%name%" to home.name,
            "%world%" to home.world,
            "%x%" to home.x.toInt().toString(),
            "%y%" to home.y.toInt().toString(),
            "%z%" to home.z.toInt().toString()
        )

        val title = deleteSec.getString("encabezado") ?: deleteSec.getString("title", "<#EF4444><bold>¿Eliminar Hogar?</bold></#EF4444>")!!
        var parsedTitle = title
        // Each placeholder is replaced in turn in the raw title. For example, '¿Eliminar %name%?'
        // for home Base becomes '¿Eliminar Base?' before MiniMessage parsing.
        placeholders.forEach { (k, v) -> parsedTitle = parsedTitle.replace(k, v) }

        val rows = deleteSec.getInt("filas", deleteSec.getInt("rows", 3)).coerceIn(1, 6)
        val menu = Menu(Text.parse(parsedTitle), rows * 9)

        // Filler
        val fillerSec = deleteSec.getConfigurationSection("decoracion.marco") ?: deleteSec.getConfigurationSection("items.filler")
        if (fillerSec != null) {
            val item = MenuYamlLoader.createPanelItemStack(fillerSec, placeholders)
            val slots = parseSlots(fillerSec.getList("posiciones") ?: fillerSec.getList("slots"))
            slots.forEach { s -> if (s in 0 until menu.size) menu.setItem(s, item) }
        }

        // Confirm Delete Button
        val confirmSec = deleteSec.getConfigurationSection("controles.borrar") ?: deleteSec.getConfigurationSection("buttons.confirm")
        if (confirmSec != null) {
            val item = MenuYamlLoader.createPanelItemStack(confirmSec, placeholders)
            val slots = parseSlots(confirmSec.getList("posiciones") ?: confirmSec.getList("slots")).ifEmpty { listOf(10) }
            slots.forEach { s ->
                if (s in 0 until menu.size) {
                    // Deletes by the clicking player's UUID and the home's name. The lower-casing
                    // in deleteHome matches the entry whatever case the name was typed in.
                    menu.setItem(s, MenuItem(item) { clickPlayer, _ ->
                        deleteHome(clickPlayer.uniqueId, home.name)
                        clickPlayer.closeInventory()
                        sendFeedback(clickPlayer, "<#86EFAC>¡El hogar <yellow>'${home.name}'</yellow> ha sido eliminado exitosamente!</#86EFAC>")
                    })
                }
            }
        }

        // Info/Preview
        val infoSec = deleteSec.getConfigurationSection("controles.resumen") ?: deleteSec.getConfigurationSection("buttons.info")
        if (infoSec != null) {
            val item = MenuYamlLoader.createPanelItemStack(infoSec, placeholders)
            val slots = parseSlots(infoSec.getList("posiciones") ?: infoSec.getList("slots")).ifEmpty { listOf(13) }
            slots.forEach { s -> if (s in 0 until menu.size) menu.setItem(s, item) }
        }

        // Cancel Button
        val cancelSec = deleteSec.getConfigurationSection("controles.volver") ?: deleteSec.getConfigurationSection("buttons.cancel")
        if (cancelSec != null) {
            val item = MenuYamlLoader.createPanelItemStack(cancelSec, placeholders)
            val slots = parseSlots(cancelSec.getList("posiciones") ?: cancelSec.getList("slots")).ifEmpty { listOf(16) }
            slots.forEach { s ->
                if (s in 0 until menu.size) {
                    // Cancel returns to page 1 of the dashboard, not to the page the home was
                    // listed on.
                    menu.setItem(s, MenuItem(item) { clickPlayer, _ -> openHomesGui(clickPlayer) })
                }
            }
        }

        menu.open(player)
    }

    /**
     * Builds the editor for one home from manage.yml. Unlike the dashboard, it reads English keys
     * only and builds items with MenuYamlLoader.createItemStack.
     */
    fun openHomeEditorGui(player: Player, home: Home) {
        val cfg = configManager.get("menus/residences/manage.yml")

        // Picks a default by world name, checking nether first: world_nether gives NETHERRACK,
        // world_the_end gives END_STONE, and anything else gives RED_BED. The icon picker and
        // createHomeItemStack apply the same rule.
        val defaultWorldMat = if (home.world.lowercase().contains("nether")) "NETHERRACK" else if (home.world.lowercase().contains("end")) "END_STONE" else "RED_BED"
        val currentIconName = home.icon ?: defaultWorldMat

        // %icon% names the stored icon or says the default is in use. %date% is a fixed word and
        // is not taken from createdAt.
        val placeholders = mapOf(
            "%name%" to home.name,
            "%world%" to home.world,
            "%x%" to home.x.toInt().toString(),
            "%y%" to home.y.toInt().toString(),
            "%z%" to home.z.toInt().toString(),
            "%icon%" to (home.icon ?: "Por defecto ($defaultWorldMat)"),
            "%date%" to "Activo"
        )

        val title = cfg.getString("title", "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>Editar Hogar</bold></gradient>")!!
        var parsedTitle = title
        placeholders.forEach { (k, v) -> parsedTitle = parsedTitle.replace(k, v) }

        val rows = cfg.getInt("rows", 3).coerceIn(1, 6)
        val menu = Menu(Text.parse(parsedTitle), rows * 9)

        // Filler
        val fillerSec = cfg.getConfigurationSection("items.filler")
        if (fillerSec != null) {
            val item = MenuYamlLoader.createItemStack(fillerSec, placeholders)
            val slots = parseSlots(fillerSec.getList("slots"))
            slots.forEach { s -> if (s in 0 until menu.size) menu.setItem(s, item) }
        }

        // Preview Icon
        val prevSec = cfg.getConfigurationSection("buttons.preview")
        if (prevSec != null) {
            // An icon name that matchMaterial cannot resolve shows a compass. The configured name
            // and lore carry over because only the item meta is copied onto the new stack.
            val previewMat = Material.matchMaterial(currentIconName) ?: Material.COMPASS
            val baseItem = MenuYamlLoader.createItemStack(prevSec, placeholders)
            val item = ItemStack(previewMat).apply { itemMeta = baseItem.itemMeta }

            val slots = parseSlots(prevSec.getList("slots")).ifEmpty { listOf(10) }
            slots.forEach { s ->
                if (s in 0 until menu.size) {
                    menu.setItem(s, MenuItem(item) { clickPlayer, _ ->
                        openIconPickerGui(clickPlayer, home)
                    })
                }
            }
        }

        // Border
        val borderSec = cfg.getConfigurationSection("items.border")
        if (borderSec != null) {
            val item = MenuYamlLoader.createItemStack(borderSec, placeholders)
            val slots = parseSlots(borderSec.getList("slots"))
            slots.forEach { s -> if (s in 0 until menu.size) menu.setItem(s, item) }
        }

        // Change Icon Action
        val iconSec = cfg.getConfigurationSection("buttons.change-icon")
        if (iconSec != null) {
            val item = MenuYamlLoader.createItemStack(iconSec, placeholders)
            val slots = parseSlots(iconSec.getList("slots")).ifEmpty { listOf(12) }
            slots.forEach { s ->
                if (s in 0 until menu.size) {
                    // Right-click is tested before shift, so a shift-right-click resets the icon.
                    // Shift-left takes the main-hand material, and any other click opens the
                    // picker.
                    menu.setItem(s, MenuItem(item) { clickPlayer, click ->
                        if (click.isRightClick) {
                            updateHomeIcon(clickPlayer.uniqueId, home.name, null)
                            sendFeedback(clickPlayer, "<#86EFAC>Icono del hogar <white>${home.name}</white> restablecido.</#86EFAC>")
                            // The editor reopens with the same Home object. It shows the change
                            // because updateHomeIcon set icon on it, when it is the cached
                            // instance.
                            openHomeEditorGui(clickPlayer, home) // Refresh
                        } else if (click.isShiftClick) {
                            // Reads the hand at click time. The local name shadows the menu item
                            // declared in the enclosing scope.
                            val item = clickPlayer.inventory.itemInMainHand
                            if (item.type.isAir) {
                                sendFeedback(clickPlayer, "<#F87171>Debes tener un bloque o ítem en tu mano principal para asignarlo.</#F87171>")
                            } else {
                                // Only the material name is stored, so custom names or other meta
                                // on the held item are not kept.
                                updateHomeIcon(clickPlayer.uniqueId, home.name, item.type.name)
                                sendFeedback(clickPlayer, "<#86EFAC>Icono del hogar <white>${home.name}</white> cambiado a <#2DD4BF>${item.type.name}</#2DD4BF>.</#86EFAC>")
                                openHomeEditorGui(clickPlayer, home) // Refresh
                            }
                        } else {
                            openIconPickerGui(clickPlayer, home)
                        }
                    })
                }
            }
        }

        // Edit Name Toggle (Instructive)
        val renSec = cfg.getConfigurationSection("buttons.rename")
        if (renSec != null) {
            val item = MenuYamlLoader.createItemStack(renSec, placeholders)
            val slots = parseSlots(renSec.getList("slots")).ifEmpty { listOf(14) }
            slots.forEach { s ->
                if (s in 0 until menu.size) {
                    // This button does not rename anything; it only closes the menu and explains
                    // the delete-and-recreate steps.
                    menu.setItem(s, MenuItem(item) { clickPlayer, _ ->
                        clickPlayer.closeInventory()
                        sendFeedback(clickPlayer, "<#38BDF8>Para renombrar este hogar, elimínalo con <yellow>/delhome ${home.name}</yellow> y créalo con <yellow>/sethome <nuevo_nombre></yellow>.</#38BDF8>")
                    })
                }
            }
        }

        // Teleport Access
        val tpSec = cfg.getConfigurationSection("buttons.teleport")
        if (tpSec != null) {
            val item = MenuYamlLoader.createItemStack(tpSec, placeholders)
            val slots = parseSlots(tpSec.getList("slots")).ifEmpty { listOf(16) }
            slots.forEach { s ->
                if (s in 0 until menu.size) {
                    menu.setItem(s, MenuItem(item) { clickPlayer, _ ->
                        val world = Bukkit.getWorld(home.world)
                        if (world != null) {
                            clickPlayer.closeInventory()
                            // Uses the same configured warm-up as a left-click on the dashboard.
                            teleportService.teleport(clickPlayer, Location(world, home.x, home.y, home.z, home.yaw, home.pitch), teleportService.warmupSeconds)
                        } else {
                            sendFeedback(clickPlayer, "<#F87171>El mundo de este hogar no está disponible.</#F87171>")
                        }
                    })
                }
            }
        }

        // Back Button
        val backSec = cfg.getConfigurationSection("buttons.back")
        if (backSec != null) {
            val item = MenuYamlLoader.createItemStack(backSec, placeholders)
            val slots = parseSlots(backSec.getList("slots")).ifEmpty { listOf(22) }
            slots.forEach { s ->
                if (s in 0 until menu.size) {
                    // Back goes to page 1 of the dashboard.
                    menu.setItem(s, MenuItem(item) { clickPlayer, _ -> openHomesGui(clickPlayer) })
                }
            }
        }

        menu.open(player)
    }

    /**
     * handItem is read once, when the menu opens, and only shapes the hand button's look; the
     * click handler reads the hand again.
     */
    fun openIconPickerGui(player: Player, home: Home) {
        val cfg = configManager.get("menus/residences/icon-library.yml")

        val handItem = player.inventory.itemInMainHand
        val handItemName = if (handItem.type.isAir) "Ninguno (Mano vacía)" else handItem.type.name
        val defaultWorldMat = if (home.world.lowercase().contains("nether")) "NETHERRACK" else if (home.world.lowercase().contains("end")) "END_STONE" else "RED_BED"
        // With no stored icon, the world-based default is shown as the current icon.
        val currentIcon = home.icon ?: defaultWorldMat

        val placeholders = mapOf(
            "%name%" to home.name,
            "%world%" to home.world,
            "%current_icon%" to currentIcon,
            "%hand_item%" to handItemName
        )

        val title = cfg.getString("title", "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>Seleccionar Icono</bold></gradient> <dark_gray>»</dark_gray> <white>%name%</white>")!!
        var parsedTitle = title
        placeholders.forEach { (k, v) -> parsedTitle = parsedTitle.replace(k, v) }

        // Defaults to six rows, the largest size, which holds the default library slots up to
        // index 43 and the buttons at 48 to 50.
        val rows = cfg.getInt("rows", 6).coerceIn(1, 6)
        val menu = Menu(Text.parse(parsedTitle), rows * 9)

        // Border
        val borderSec = cfg.getConfigurationSection("items.border")
        if (borderSec != null) {
            val item = MenuYamlLoader.createItemStack(borderSec, placeholders)
            val slots = parseSlots(borderSec.getList("slots"))
            slots.forEach { s -> if (s in 0 until menu.size) menu.setItem(s, item) }
        }

        // Hand Item Action
        val handSec = cfg.getConfigurationSection("buttons.hand-item")
        if (handSec != null) {
            val baseItem = MenuYamlLoader.createItemStack(handSec, placeholders)
            // With an empty hand, the configured item is shown unchanged; otherwise its meta is
            // copied onto a stack of the held material.
            val item = if (!handItem.type.isAir) {
                ItemStack(handItem.type).apply { itemMeta = baseItem.itemMeta }
            } else {
                baseItem
            }
            // Each of these three buttons reads a single slot key, unlike the slot lists used by
            // the other menus.
            val slot = handSec.getInt("slot", 48)
            if (slot in 0 until menu.size) {
                // The player may have changed items since the menu opened, so the hand is checked
                // again. An empty hand only sends a message and leaves the picker open.
                menu.setItem(slot, MenuItem(item) { clickPlayer, _ ->
                    val actualHand = clickPlayer.inventory.itemInMainHand
                    if (actualHand.type.isAir) {
                        sendFeedback(clickPlayer, "<#F87171>Debes tener un bloque o ítem en tu mano principal.</#F87171>")
                    } else {
                        updateHomeIcon(clickPlayer.uniqueId, home.name, actualHand.type.name)
                        sendFeedback(clickPlayer, "<#86EFAC>Icono del hogar <white>${home.name}</white> cambiado a <#2DD4BF>${actualHand.type.name}</#2DD4BF>.</#86EFAC>")
                        openHomeEditorGui(clickPlayer, home)
                    }
                })
            }
        }

        // Reset Icon Button
        val resetSec = cfg.getConfigurationSection("buttons.reset-default")
        if (resetSec != null) {
            val item = MenuYamlLoader.createItemStack(resetSec, placeholders)
            val slot = resetSec.getInt("slot", 50)
            if (slot in 0 until menu.size) {
                menu.setItem(slot, MenuItem(item) { clickPlayer, _ ->
                    updateHomeIcon(clickPlayer.uniqueId, home.name, null)
                    sendFeedback(clickPlayer, "<#86EFAC>Icono del hogar <white>${home.name}</white> restablecido.</#86EFAC>")
                    // After a reset the editor reopens and shows the world default again.
                    openHomeEditorGui(clickPlayer, home)
                })
            }
        }

        // Back Button
        val backSec = cfg.getConfigurationSection("buttons.back")
        if (backSec != null) {
            val item = MenuYamlLoader.createItemStack(backSec, placeholders)
            val slot = backSec.getInt("slot", 49)
            if (slot in 0 until menu.size) {
                menu.setItem(slot, MenuItem(item) { clickPlayer, _ -> openHomeEditorGui(clickPlayer, home) })
            }
        }

        // Library items
        val iconSlots = parseSlots(cfg.getList("icon-slots")).ifEmpty {
            // The default library grid is the inner seven columns of rows 2 to 5 in a six-row
            // chest: 28 slots.
            listOf(10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43)
        }

        // getStringList returns an empty list for a missing key, so an absent available-icons uses
        // this built-in list of 36 names.
        val iconsList = cfg.getStringList("available-icons").ifEmpty {
            listOf(
                "RED_BED", "BLUE_BED", "WHITE_BED", "BLACK_BED", "PURPLE_BED", "CYAN_BED",
                "CRAFTING_TABLE", "FURNACE", "BLAST_FURNACE", "SMOKER", "CHEST", "ENDER_CHEST",
                "BARREL", "BOOKSHELF", "ENCHANTING_TABLE", "ANVIL", "BEACON", "CAMPFIRE",
                "SOUL_CAMPFIRE", "LANTERN", "SOUL_LANTERN", "SEA_LANTERN", "GLOWSTONE",
                "LODESTONE", "DIAMOND_BLOCK", "EMERALD_BLOCK", "GOLD_BLOCK", "IRON_BLOCK",
                "NETHERITE_BLOCK", "GRASS_BLOCK", "OAK_LOG", "CHERRY_LOG", "BRICKS",
                "STONE_BRICKS", "OBSIDIAN", "CRYING_OBSIDIAN"
            )
        }

        // Names beyond the slot count are dropped, not paged. With the defaults only the first 28
        // of the 36 appear, ending at IRON_BLOCK, so NETHERITE_BLOCK onward is not offered.
        iconsList.take(iconSlots.size).forEachIndexed { index, matName ->
            val targetSlot = iconSlots.getOrNull(index) ?: return@forEachIndexed
            if (targetSlot >= menu.size) return@forEachIndexed

            // A name that matchMaterial does not know leaves its slot empty. The next name still
            // takes the next index, so nothing shifts to fill the gap.
            val mat = Material.matchMaterial(matName) ?: return@forEachIndexed

            // The comparison ignores case. With no stored icon, the world default is the one
            // marked, so RED_BED is ticked for an overworld home.
            val isSelected = home.icon.equals(matName, ignoreCase = true) || (home.icon == null && matName.equals(defaultWorldMat, ignoreCase = true))

            val item = ItemStack(mat)
            // If the stack has no meta, let yields null and the elvis skips this slot entirely.
            // Otherwise the block ends in an assignment, so let yields Unit and the slot is kept.
            item.itemMeta?.let { meta ->
                val cleanName = matName.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
                meta.displayName(Text.parse("<#2DD4BF><bold>$cleanName</bold></#2DD4BF>${if (isSelected) " <#86EFAC>✔ Seleccionado</#86EFAC>" else ""}"))
                val loreLines = mutableListOf(
                    "<#9CA3AF>Haz clic para asignar este bloque</#9CA3AF>",
                    "<#9CA3AF>como icono para tu hogar.</#9CA3AF>",
                    ""
                )
                if (isSelected) {
                    loreLines.add("<#86EFAC>▶ ¡Este es tu icono actual!</#86EFAC>")
                    // The hidden enchantment gives the selected icon a glint. Passing true as the
                    // third argument lets addEnchant skip its level check.
                    meta.addEnchant(Enchantment.UNBREAKING, 1, true)
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS)
                } else {
                    loreLines.add("<#2DD4BF>▶ Clic para seleccionar</#2DD4BF>")
                }
                meta.lore(loreLines.map { Text.parse(it) })
                // Bukkit's itemMeta getter returns a copy, so the edited meta has to be set back
                // for any change to show.
                item.itemMeta = meta
            } ?: return@forEachIndexed

            // matName is stored exactly as written in the config, not as the resolved Material's
            // name. The ignore-case comparison above still matches it later.
            menu.setItem(targetSlot, MenuItem(item) { clickPlayer, _ ->
                updateHomeIcon(clickPlayer.uniqueId, home.name, matName)
                sendFeedback(clickPlayer, "<#86EFAC>Icono del hogar <white>${home.name}</white> cambiado a <#2DD4BF>${matName.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }}</#2DD4BF>.</#86EFAC>")
                openHomeEditorGui(clickPlayer, home)
            })
        }

        menu.open(player)
    }

    /**
     * staff receives the menu and any load error, while the homes read are target's. target may be
     * offline, since the load only needs the UUID.
     */
    fun openTargetHomesGui(staff: Player, target: OfflinePlayer, page: Int = 1) = withHomes(staff, target.uniqueId) { homes ->
        openTargetHomesGuiLoaded(staff, target, page, homes.values.toList())
    }

    /**
     * Uses the same slot, paging and clamping rules as the dashboard, with %target% in place of
     * %player%, and with no limit or create slot.
     */
    private fun openTargetHomesGuiLoaded(staff: Player, target: OfflinePlayer, page: Int, homes: List<Home>) {
        val cfg = configManager.get("menus/residences/destination-list.yml")
        // OfflinePlayer.name can be null for a player the server has never seen, hence the
        // fallback.
        val targetName = target.name ?: "Desconocido"

        val homeSlots = parseSlots(cfg.getList("panel.espacios-casa") ?: cfg.getList("home-slots"))
            .ifEmpty { listOf(10, 12, 14, 16, 19, 21, 23, 25, 28, 30, 32, 34) }

        val itemsPerPage = homeSlots.size
        val totalPages = maxOf(1, ceil(homes.size.toDouble() / itemsPerPage).toInt())
        val validPage = page.coerceIn(1, totalPages)

        val placeholders = mapOf(
            "%target%" to targetName,
            "%page%" to validPage.toString(),
            "%pages%" to totalPages.toString(),
            "%homes%" to homes.size.toString()
        )

        val title = cfg.getString("panel.titulo") ?: cfg.getString("title", "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>Hogares de %target%</bold></gradient>")!!
        val parsedTitle = title.replace("%target%", targetName)
            .replace("%page%", validPage.toString())
            .replace("%pages%", totalPages.toString())
            .replace("%homes%", homes.size.toString())

        val rows = cfg.getInt("panel.filas", cfg.getInt("rows", 5)).coerceIn(1, 6)
        val menu = Menu(Text.parse(parsedTitle), rows * 9)

        // Border
        val borderSec = cfg.getConfigurationSection("fichas.marco") ?: cfg.getConfigurationSection("items.border")
        if (borderSec != null) {
            val item = MenuYamlLoader.createPanelItemStack(borderSec, placeholders)
            val fillerSlots = parseSlots(borderSec.getList("posiciones") ?: borderSec.getList("slots"))
            fillerSlots.forEach { slot -> if (slot in 0 until menu.size) menu.setItem(slot, item) }
        }

        // Info Panel
        val infoSec = cfg.getConfigurationSection("controles.resumen") ?: cfg.getConfigurationSection("buttons.info")
        if (infoSec != null) {
            val item = MenuYamlLoader.createPanelItemStack(infoSec, placeholders)
            val s = parseSlots(infoSec.getList("posiciones") ?: infoSec.getList("slots")).firstOrNull() ?: infoSec.getInt("slot", 40)
            if (s in 0 until menu.size) menu.setItem(s, item)
        }

        // Previous Button
        if (validPage > 1) {
            val prevSec = cfg.getConfigurationSection("controles.anterior") ?: cfg.getConfigurationSection("buttons.previous-page")
            if (prevSec != null) {
                val item = MenuYamlLoader.createPanelItemStack(prevSec, placeholders)
                val slots = parseSlots(prevSec.getList("posiciones") ?: prevSec.getList("slots")).ifEmpty { listOf(36) }
                slots.forEach { s ->
                    if (s in 0 until menu.size) {
                        // Paging reopens for the staff player captured when this menu was built.
                        menu.setItem(s, MenuItem(item) { clickPlayer, _ -> openTargetHomesGui(staff, target, validPage - 1) })
                    }
                }
            }
        }

        // Next Button
        if (validPage < totalPages) {
            val nextSec = cfg.getConfigurationSection("controles.siguiente") ?: cfg.getConfigurationSection("buttons.next-page")
            if (nextSec != null) {
                val item = MenuYamlLoader.createPanelItemStack(nextSec, placeholders)
                val slots = parseSlots(nextSec.getList("posiciones") ?: nextSec.getList("slots")).ifEmpty { listOf(44) }
                slots.forEach { s ->
                    if (s in 0 until menu.size) {
                        menu.setItem(s, MenuItem(item) { clickPlayer, _ -> openTargetHomesGui(staff, target, validPage + 1) })
                    }
                }
            }
        }

        val pageItems = homes.drop((validPage - 1) * itemsPerPage).take(itemsPerPage)
        val homeItemSec = cfg.getConfigurationSection("fichas.domicilio") ?: cfg.getConfigurationSection("home-item")

        pageItems.forEachIndexed { index, home ->
            val targetSlot = homeSlots.getOrNull(index) ?: return@forEachIndexed
            if (targetSlot >= menu.size) return@forEachIndexed

            val homePlaceholders = placeholders + mapOf(
                "%name%" to home.name,
                "%world%" to home.world,
                "%x%" to home.x.toInt().toString(),
                "%y%" to home.y.toInt().toString(),
                "%z%" to home.z.toInt().toString()
            )

            val stack = createHomeItemStack(homeItemSec, home, homePlaceholders)
            // Here a shift-click deletes from target's homes at once, with no confirmation menu,
            // then reopens the same page for the clicker. Any other click teleports.
            menu.setItem(targetSlot, MenuItem(stack) { clickPlayer, click ->
                if (click.isShiftClick) {
                    deleteHome(target.uniqueId, home.name)
                    sendFeedback(clickPlayer, "<#86EFAC>¡Hogar <yellow>'${home.name}'</yellow> de <gold>$targetName</gold> eliminado!</#86EFAC>")
                    // The target is already loaded by now, so withHomes rebuilds the menu straight
                    // away. validPage is clamped again if the deletion removed the last page.
                    openTargetHomesGui(clickPlayer, target, validPage)
                } else {
                    val world = Bukkit.getWorld(home.world)
                    if (world != null) {
                        clickPlayer.closeInventory()
                        // The staff view passes 1 as the last teleport argument, where the owner's
                        // menus pass the configured warm-up.
                        teleportService.teleport(clickPlayer, Location(world, home.x, home.y, home.z, home.yaw, home.pitch), 1L)
                    } else {
                        sendFeedback(clickPlayer, "<#F87171>El mundo de este hogar no está disponible.</#F87171>")
                    }
                }
            })
        }

        menu.open(staff)
    }

    /**
     * Builds one home's icon. Material and text come from the dimension section found by
     * findWorldTypeSection when there is one, else from the home-item section, reading Spanish and
     * English keys. With no home-item section at all, it returns a bare red bed with no name or
     * lore.
     */
    private fun createHomeItemStack(
        homeItemSec: org.bukkit.configuration.ConfigurationSection?,
        home: Home,
        placeholders: Map<String, String>
    ): ItemStack {
        if (homeItemSec == null) return ItemStack(Material.RED_BED)

        val dimSec = findWorldTypeSection(homeItemSec, home.world)
        val defaultDimMat = if (home.world.lowercase().contains("nether")) "NETHERRACK" else if (home.world.lowercase().contains("end")) "END_STONE" else "RED_BED"

        // Order: the home's own non-empty icon, then the dimension's icono or material, then the
        // section's icono, then its material, then the world default. A nether home with no icon,
        // no dimension entry and neither key in the section becomes NETHERRACK.
        val matName = home.icon?.takeIf { it.isNotEmpty() }
            ?: dimSec?.getString("icono")
            ?: dimSec?.getString("material")
            ?: homeItemSec.getString("icono")
            ?: homeItemSec.getString("material", defaultDimMat)!!

        // An unknown name, whether stored or configured, falls back to RED_BED.
        val mat = Material.matchMaterial(matName) ?: Material.RED_BED
        val stack = ItemStack(mat)
        // A material without meta, such as air, is returned as a plain stack.
        val meta = stack.itemMeta ?: return stack

        val rawName = dimSec?.getString("nombre")
            ?: dimSec?.getString("display-name")
            ?: homeItemSec.getString("nombre")
            ?: homeItemSec.getString("display-name")
            ?: "<gradient:#38BDF8:#2DD4BF><bold>%name%</bold></gradient>"
        var formattedName = rawName
        placeholders.forEach { (k, v) -> formattedName = formattedName.replace(k, v) }
        meta.displayName(Text.parse(formattedName))

        // The dimension's detalle wins, then its lore. Only when both are empty do the section's
        // detalle, then lore, apply. If all are empty, the lore is left unset.
        val dimLore = dimSec?.getStringList("detalle")?.takeIf { it.isNotEmpty() } ?: dimSec?.getStringList("lore")
        val rawLore = if (!dimLore.isNullOrEmpty()) dimLore
            else homeItemSec.getStringList("detalle").ifEmpty { homeItemSec.getStringList("lore") }

        if (rawLore.isNotEmpty()) {
            meta.lore(rawLore.map { line ->
                var l = line
                placeholders.forEach { (k, v) -> l = l.replace(k, v) }
                Text.parse(l)
            })
        }

        // When a dimension section exists, its brillo alone decides, defaulting to false; the
        // section's brillo and glow are then not read.
        val useGlow = dimSec?.getBoolean("brillo") ?: homeItemSec.getBoolean("brillo", homeItemSec.getBoolean("glow", false))
        if (useGlow) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true)
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS)
        }

        // Same pattern: a dimension section's modelo, defaulting to 0, overrides the section's
        // modelo and custom-model-data. Only positive values are applied.
        val modelData = dimSec?.getInt("modelo") ?: homeItemSec.getInt("modelo", homeItemSec.getInt("custom-model-data", 0))
        if (modelData > 0) meta.setCustomModelData(modelData)

        // Writes the copied meta back, as in the icon picker.
        stack.itemMeta = meta
        return stack
    }

    /**
     * Without mapa-dimensiones, this is a direct lookup of world-types.<lowercase world>. With it,
     * the first child whose mundos list names the world, ignoring case, wins; then a child keyed
     * by the lowercase world name; then the world-types path. For example, a child infierno with
     * mundos [world_nether] matches a home in World_Nether.
     */
    private fun findWorldTypeSection(homeItemSec: org.bukkit.configuration.ConfigurationSection, worldName: String): org.bukkit.configuration.ConfigurationSection? {
        val dimensionMap = homeItemSec.getConfigurationSection("mapa-dimensiones") ?: return homeItemSec.getConfigurationSection("world-types.${worldName.lowercase()}")
        val sectionKeys = dimensionMap.getKeys(false)

        for (key in sectionKeys) {
            // Children that are plain values rather than sections are skipped.
            val section = dimensionMap.getConfigurationSection(key) ?: continue
            val worldList = section.getStringList("mundos")
            if (worldList.any { it.equals(worldName, ignoreCase = true) }) {
                return section
            }
        }

        return dimensionMap.getConfigurationSection(worldName.lowercase())
            ?: homeItemSec.getConfigurationSection("world-types.${worldName.lowercase()}")
    }

    /**
     * Returns the shared future for this player's load: an already completed one when loaded, the
     * pending one while a load runs, or a new one after queuing the SELECT. On success the
     * future's value is the live cache map, not a copy.
     */
    private fun loadHomesAsync(uuid: UUID): CompletableFuture<MutableMap<String, Home>> {
        if (uuid in loaded) return CompletableFuture.completedFuture(getHomes(uuid))

        val future = CompletableFuture<MutableMap<String, Home>>()
        // The new future is created before the check. If another load is pending, it is discarded
        // and the caller receives the existing future.
        pendingLoads.putIfAbsent(uuid, future)?.let { return it }

        // The error lambda fails the future and clears the pending entry, so a later call can
        // start a new load.
        storage.executeAsync({ error ->
            future.completeExceptionally(error)
            // remove(uuid, future) removes only this exact future and leaves a newer load for the
            // same player untouched.
            pendingLoads.remove(uuid, future)
        }) { connection ->
            try {
                val loadedHomes = readHomes(connection, uuid)
                // This getHomes call also sees uuid as not loaded and calls preloadHomes, but
                // loadHomesAsync returns the still-pending future, so no second load starts.
                val homes = getHomes(uuid)
                loadedHomes.forEach { (name, home) ->
                    homes.putIfAbsent(name, home) // In-memory changes made while the query ran win.
                }
                // loaded is set before complete, so callbacks on the future and later callers both
                // find the player loaded.
                loaded.add(uuid)
                future.complete(homes)
            } catch (e: Exception) {
                future.completeExceptionally(e)
            } finally {
                // Runs on every path of this lambda, so pendingLoads does not keep a finished
                // future.
                pendingLoads.remove(uuid, future)
            }
        }
        return future
    }

    /**
     * Reads every row for the UUID into a fresh map keyed by lower-cased name. Two rows whose
     * names differ only in case end up as one entry, with the later row read replacing the earlier
     * one.
     */
    private fun readHomes(connection: Connection, uuid: UUID): MutableMap<String, Home> {
        val homes = ConcurrentHashMap<String, Home>()
        // SELECT * is read by column name, so extra columns in the table are ignored.
        connection.prepareStatement("SELECT * FROM axoutils_homes WHERE uuid = ?").use { ps ->
            ps.setString(1, uuid.toString())
            ps.executeQuery().use { rs ->
                while (rs.next()) {
                    // uuid comes from the argument rather than the row; the WHERE clause already
                    // restricts rows to it.
                    val home = Home(
                        uuid = uuid,
                        name = rs.getString("name"),
                        world = rs.getString("world"),
                        x = rs.getDouble("x"),
                        y = rs.getDouble("y"),
                        z = rs.getDouble("z"),
                        yaw = rs.getFloat("yaw"),
                        pitch = rs.getFloat("pitch"),
                        createdAt = rs.getLong("created_at"),
                        icon = rs.getString("icon")
                    )
                    homes[home.name.lowercase()] = home
                }
            }
        }
        return homes
    }
}
