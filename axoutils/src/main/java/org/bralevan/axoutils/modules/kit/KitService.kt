/*
 * Keeps kits in memory, loaded from YAML files in the plugin's kits folder, together with
 * per-player claim records read from the axoutils_kits_claimed table through StorageService. Every
 * change to a kit builds a new Kit copy, writes it with saveKit and only then replaces the map
 * entry. A claim passes canClaim (permission, one-time, cooldown), an optional space check, item
 * delivery, and finally setClaimRecord, which updates memory at once and the database
 * asynchronously. Kit menus are read again from menus/kits on every open, and currentMenus plus
 * menuHistory drive the back and refresh navigation. Module settings are re-read from
 * modulos/kits.yml on every call, and initialize must run before kits or claims are visible.
 */
package org.bralevan.axoutils.modules.kit

import java.io.File
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axoutils.core.database.StorageService
import org.bralevan.axoutils.core.menu.MenuYamlLoader
import org.bralevan.axoutils.core.menu.gui
import org.bralevan.axoutils.core.menu.parseSlots
import org.bralevan.axoutils.core.text.Text
import org.bralevan.axoutils.core.text.sendMsg
import org.bukkit.Material
import org.bukkit.Sound
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemFlag
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.Plugin

/**
 * Logica principal del modulo de kits.
 *
 * Persiste los reclamos mediante [StorageService].
 */
class KitService(
    private val plugin: Plugin,
    private val storage: StorageService
) {

    /** Prefijo usado en todos los mensajes enviados al jugador. */
    private val prefix: String = "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>AxoUtils</bold></gradient> <dark_gray>\u00bb</dark_gray> "

    /**
     * Keyed by the lowercased kit id; the public lookups lowercase their argument before reading.
     */
    private val kits = ConcurrentHashMap<String, Kit>()
    /**
     * Last claim time in epoch milliseconds, per player and per lowercased kit id; an absent entry
     * reads as 0, so a kit that was never claimed has no pending cooldown.
     */
    private val lastClaims = ConcurrentHashMap<UUID, ConcurrentHashMap<String, Long>>()
    /**
     * Ids of one-time kits each player has already claimed; the inner sets come from
     * ConcurrentHashMap.newKeySet.
     */
    private val oneTimeClaims = ConcurrentHashMap<UUID, MutableSet<String>>()
    /**
     * Menu and page each player last opened through openKitMenu; returnToCurrentKitMenu reopens
     * it, and navigateToKitMenu pushes it onto menuHistory.
     */
    private val currentMenus = ConcurrentHashMap<UUID, KitMenuLocation>()
    /**
     * Per-player stack of earlier menu locations, pushed with addLast and popped with pollLast, so
     * back returns to the most recently left menu first.
     */
    private val menuHistory = ConcurrentHashMap<UUID, ArrayDeque<KitMenuLocation>>()

    /**
     * Inicializa el servicio y la persistencia de reclamos.
     *
     * Carga todos los kits YAML y los cooldowns desde la base SQL activa.
     */
    fun initialize() {
        loadKitsFromFolder()
        loadClaimRecords()
    }

    /**
     * Re-reads only the kit files; claim records in memory are left as they are.
     */
    fun reload() {
        loadKitsFromFolder()
    }

    fun getKit(id: String): Kit? = kits[id.lowercase()]

    /**
     * Returns a sorted copy, so callers can iterate it while kits are added or removed.
     */
    fun getKitIds(): Set<String> = kits.keys.toSortedSet()

    fun kitExists(id: String): Boolean = kits.containsKey(id.lowercase())

    /**
     * Crea un kit capturando el inventario jugable y la armadura actuales.
     *
     * La barra de acceso rapido entra como los primeros nueve items, seguida por
     * el inventario principal. La armadura y la mano secundaria se guardan por
     * separado.
     */
    fun createKit(
        id: String,
        player: Player,
        cooldown: Long = 0
    ): KitCreateResult {
        // The id is lowercased and must then match ID_PATTERN; "Starter" becomes "starter", while
        // "my kit" (a space) yields InvalidId.
        val normalizedId = normalizeId(id) ?: return KitCreateResult.InvalidId
        if (kitExists(normalizedId)) return KitCreateResult.AlreadyExists

        // storageContents lists the hotbar first and then the main inventory; nulls, air and
        // zero-amount stacks are dropped, so the kit keeps their order but not their slot
        // positions.
        val items = player.inventory.storageContents
            .filterNotNull()
            .filter(::isRealItem)
            .map(ItemStack::clone)

        // Armor keeps all four positions, with null for an empty one, so claimKit can put each
        // piece back at the same index.
        val armor = player.inventory.armorContents.map { item ->
            if (item != null && isRealItem(item)) item.clone() else null
        }

        val offHand = player.inventory.itemInOffHand
            .takeIf(::isRealItem)
            ?.clone()

        // A kit needs at least one item, armor piece or off-hand item.
        if (items.isEmpty() && armor.all { it == null } && offHand == null) {
            return KitCreateResult.EmptyInventory
        }

        // A negative cooldown is stored as 0, which canClaim treats as no cooldown.
        val normalizedCooldown = cooldown.coerceAtLeast(0)
        val defaultPermission = "axoutils.kit.use.$normalizedId"
        val hasArmor = armor.any { it != null }
        val defaultMenu = defaultMenuId()
        // displayName keeps the id as typed, with its original case, while id is the lowercased
        // form. autoEquip is on only when some armor was captured. menuId is null when auto-add is
        // off, and saveKit writes that as an empty menu so the kit stays out of every menu.
        val kit = Kit(
            id = normalizedId,
            displayName = id,
            permission = defaultPermission,
            cooldownSeconds = normalizedCooldown,
            autoEquip = hasArmor,
            menuId = defaultMenu.takeIf { autoAddCreatedToMenu() },
            items = items,
            armor = armor,
            offHand = offHand
        )

        // The file is written before the map entry, so a save that throws leaves the in-memory kit
        // unchanged.
        saveKit(kit)
        kits[kit.id] = kit
        return KitCreateResult.Created(kit)
    }
    /** Reemplaza los items del kit, descartando los vacios. */
    fun replaceItems(id: String, contents: List<ItemStack>): Kit? {
        val current = getKit(id) ?: return null
        // Only the item list is replaced; armor, off-hand and every setting are kept.
        val updated = current.copy(items = contents.filter(::isRealItem).map(ItemStack::clone))
        saveKit(updated)
        kits[updated.id] = updated
        return updated
    }

    fun updateSettings(
        id: String,
        displayName: String? = null,
        cooldownSeconds: Long? = null,
        permissionRequired: Boolean? = null,
        permission: String? = null,
        oneTime: Boolean? = null,
        autoEquip: Boolean? = null,
        clearInventory: Boolean? = null
    ): Kit? {
        val current = getKit(id) ?: return null
        // A null argument keeps the current value. A negative cooldown becomes 0, and a blank
        // permission string keeps the old permission.
        val updated = current.copy(
            displayName = displayName ?: current.displayName,
            cooldownSeconds = cooldownSeconds?.coerceAtLeast(0) ?: current.cooldownSeconds,
            permissionRequired = permissionRequired ?: current.permissionRequired,
            permission = permission?.takeIf(String::isNotBlank) ?: current.permission,
            oneTime = oneTime ?: current.oneTime,
            autoEquip = autoEquip ?: current.autoEquip,
            clearInventory = clearInventory ?: current.clearInventory
        )
        saveKit(updated)
        kits[updated.id] = updated
        return updated
    }

    fun updateDisplayItem(id: String, state: KitDisplayState, item: ItemStack?): Kit? {
        val current = getKit(id) ?: return null
        // A null or air item clears that state's override, so menuIcon falls back to the generated
        // icon.
        val stored = item?.takeIf(::isRealItem)?.clone()
        val updated = when (state) {
            KitDisplayState.DEFAULT -> current.copy(displayDefault = stored)
            KitDisplayState.COOLDOWN -> current.copy(displayCooldown = stored)
            KitDisplayState.NO_PERMISSION -> current.copy(displayNoPermission = stored)
            KitDisplayState.CLAIMED -> current.copy(displayClaimed = stored)
        }
        saveKit(updated)
        kits[updated.id] = updated
        return updated
    }

    fun updateClaimSound(id: String, sound: KitSound?): Kit? {
        val current = getKit(id) ?: return null
        val updated = current.copy(claimSound = sound)
        saveKit(updated)
        kits[updated.id] = updated
        return updated
    }

    fun updateMenuSlot(id: String, slot: Int?): Kit? {
        val current = getKit(id) ?: return null
        // A kit with no menu is placed in the default menu.
        val menuId = current.menuId ?: defaultMenuId()
        return updateMenuPosition(id, menuId, slot)
    }

    /**
     * Both checks below must pass before the kit is touched: the menu file must exist and be
     * enabled, and a non-null slot must be one of its kit slots that no fixed kit holds. A null
     * slot removes the manual position, so the kit is placed automatically.
     */
    fun updateMenuPosition(id: String, menuId: String, slot: Int?): Kit? {
        val normalizedMenuId = menuId.lowercase()
        val allowedSlots = getKitMenuSlots(normalizedMenuId)
        if (loadKitMenu(normalizedMenuId) == null) return null
        if (slot != null && slot !in allowedSlots) return null
        val original = getKit(id) ?: return null
        if (slot != null) {
            // Any other kit already assigned to this slot of this menu loses its slot and is
            // saved, which keeps at most one kit per slot through this method.
            kits.values
                .filter { it.id != original.id && it.menuId.equals(normalizedMenuId, true) && it.menuSlot == slot }
                .forEach { previous ->
                    val moved = previous.copy(menuSlot = null)
                    saveKit(moved)
                    kits[moved.id] = moved
                }
        }
        val updated = original.copy(menuId = normalizedMenuId, menuSlot = slot)
        saveKit(updated)
        kits[updated.id] = updated
        return updated
    }

    fun getKitMenuIds(): List<String> {
        // listFiles returns null when the directory cannot be read, which gives an empty list.
        val files = menuDirectory().listFiles { file ->
            file.isFile && file.extension.equals("yml", true)
        } ?: return emptyList()
        // Only files whose name is a valid id, that are enabled and that define kit-slots count as
        // kit menus; loadKitMenu returns null for the others.
        return files.map { file -> file.nameWithoutExtension.lowercase() }
            .filter { loadKitMenu(it)?.contains("kit-slots") == true }
            .sorted()
    }

    fun getKitMenuSlots(menuId: String): List<Int> {
        val config = loadKitMenu(menuId) ?: return emptyList()
        // Rows are limited to 1 through 6, so valid slot indexes run from 0 to rows * 9 - 1.
        val rows = config.getInt("rows", 6).coerceIn(1, 6)
        // fixed-kits keys are slot numbers; keys that are not integers are skipped.
        val fixed = config.getConfigurationSection("fixed-kits")?.getKeys(false)
            ?.mapNotNull(String::toIntOrNull)?.toSet().orEmpty()
        // Slots outside the inventory or taken by a fixed kit are removed; with rows 3, any slot
        // from 27 upward is dropped.
        return parseSlots(config.getList("kit-slots")).filter { it in 0 until rows * 9 && it !in fixed }.distinct()
    }

    /** El título con %page%, %pages% y %menu% rellenos como en openKitMenu, en su primera página. */
    fun getKitMenuTitle(menuId: String): String =
        (loadKitMenu(menuId)?.getString("title", menuId) ?: menuId)
            .replace("%page%", "1").replace("%pages%", "1").replace("%menu%", menuId)

    /**
     * Returns false for an invalid id or an existing file; otherwise writes a six-row layout and
     * adds a button that opens the new menu to the default menu.
     */
    fun createKitMenu(id: String): Boolean {
        val menuId = normalizeId(id) ?: return false
        val file = File(menuDirectory(), "$menuId.yml")
        if (file.exists()) return false

        val config = YamlConfiguration()
        config.set("id", menuId)
        config.set("enabled", true)
        config.set("title", "<#111827><bold>Kits ${menuId.replaceFirstChar(Char::uppercaseChar)}</bold> <dark_gray>%page%/%pages%</dark_gray>")
        config.set("rows", 6)
        config.set("kit-slots", listOf("10-16", "19-25", "28-34"))
        config.set("items.background.slots", listOf("0-8", "45-53"))
        config.set("items.background.material", "GRAY_STAINED_GLASS_PANE")
        config.set("items.background.display-name", " ")
        config.set("buttons.back.slots", listOf("49"))
        config.set("buttons.back.material", "ARROW")
        config.set("buttons.back.display-name", "<#38BDF8>Volver")
        config.set("buttons.back.actions", listOf("[back]"))
        file.parentFile.mkdirs()
        config.save(file)
        // This does nothing when the default menu file is missing or has none of its candidate
        // slots free.
        addMenuButtonToDefault(menuId)
        return true
    }

    fun deleteKitMenu(id: String): Boolean {
        val menuId = normalizeId(id) ?: return false
        if (menuId == defaultMenuId()) return false // El menu por defecto no se puede borrar.
        val file = File(menuDirectory(), "$menuId.yml")
        // When the file cannot be deleted the method stops before any kit is moved.
        if (!file.exists() || !file.delete()) return false
        // Kits of the deleted menu move to the default menu with their slot cleared, so they are
        // placed automatically there.
        kits.values.filter { it.menuId.equals(menuId, true) }.forEach { kit ->
            val moved = kit.copy(menuId = defaultMenuId(), menuSlot = null)
            saveKit(moved)
            kits[moved.id] = moved
        }
        // Buttons in every menu that open the deleted menu are removed as well.
        removeMenuButtons(menuId)
        return true
    }

    /**
     * A missing file still lets the kit be removed from memory; only a failed delete of an
     * existing file aborts.
     */
    fun deleteKit(id: String): Boolean {
        val kit = kits[id.lowercase()] ?: return false
        val file = kitFile(kit.id)
        if (file.exists() && !file.delete()) return false
        kits.remove(kit.id)
        // Claim rows are removed asynchronously, while the in-memory records are cleared at once
        // below.
        storage.executeAsync { conn ->
            conn.prepareStatement("DELETE FROM axoutils_kits_claimed WHERE kit_id = ?").use { stmt ->
                stmt.setString(1, kit.id)
                stmt.executeUpdate()
            }
        }
        lastClaims.values.forEach { it.remove(kit.id) }
        oneTimeClaims.values.forEach { it.remove(kit.id) }
        return true
    }

    /**
     * The checks run in order, permission, one-time, then cooldown, and the first failure's
     * message is returned; the cooldown bypass permission skips only the cooldown check.
     */
    fun canClaim(player: Player, kit: Kit): Pair<Boolean, String?> {
        if (kit.permissionRequired && !player.hasPermission(kit.permission)) {
            return false to "No tienes permiso para reclamar este kit."
        }

        if (kit.oneTime && hasClaimedOneTime(player.uniqueId, kit.id)) {
            return false to "Este kit solo puede ser reclamado una única vez."
        }

        if (kit.cooldownSeconds > 0 && !player.hasPermission("axoutils.bypass.kit.cooldown")) {
            // Elapsed time is whole seconds from integer division. Example: cooldown 300 and a
            // claim 120.5 seconds ago gives 120 elapsed, so 180 remain. For a kit never claimed
            // the last claim is 0, so remaining is far below zero.
            val remaining = kit.cooldownSeconds - ((System.currentTimeMillis() - getLastClaim(player.uniqueId, kit.id)) / 1000)
            if (remaining > 0) {
                return false to "Debes esperar $remaining segundos para reclamar este kit."
            }
        }

        return true to null
    }

    fun claimKit(player: Player, kit: Kit): Boolean {
        val (allowed, reason) = canClaim(player, kit)
        if (!allowed) {
            player.sendMsg("<prefix><#F87171>$reason</#F87171>", Placeholder.parsed("prefix", prefix))
            return false
        }

        // The space check is skipped when overflow is dropped on the ground, since giveOrDrop then
        // drops what does not fit.
        if (!dropsItemsWhenFull() && !canFitKit(player, kit)) {
            player.sendMsg("<prefix><#F87171>No tienes suficiente espacio para recibir todos los objetos de este kit.</#F87171>", Placeholder.parsed("prefix", prefix))
            return false
        }

        // The inventory is cleared before delivery, which matches canFitKit simulating an empty
        // inventory for these kits.
        if (kit.clearInventory) clearInventory(player)
        kit.items.forEach { giveOrDrop(player, it) }

        if (kit.autoEquip) {
            // Armor is changed on a copy of the array and written back in one assignment after the
            // loop.
            val armorContents = player.inventory.armorContents.clone()
            kit.armor.take(4).forEachIndexed { index, item ->
                if (item == null) return@forEachIndexed
                // An empty armor slot gets the piece; an occupied one keeps its item and the piece
                // goes to the inventory or the ground instead.
                if (!isRealItem(armorContents[index])) armorContents[index] = item.clone()
                else giveOrDrop(player, item)
            }
            player.inventory.armorContents = armorContents
            kit.offHand?.let { offHand ->
                if (!isRealItem(player.inventory.itemInOffHand)) {
                    player.inventory.setItemInOffHand(offHand.clone())
                } else {
                    giveOrDrop(player, offHand)
                }
            }
        } else {
            // Without auto-equip, armor and the off-hand item are handed out as ordinary items.
            kit.armor.filterNotNull().forEach { item -> giveOrDrop(player, item) }
            kit.offHand?.let { item -> giveOrDrop(player, item) }
        }

        // Recorded only after delivery; this timestamp is what canClaim measures the cooldown
        // from.
        setClaimRecord(player.uniqueId, kit.id, System.currentTimeMillis(), kit.oneTime)
        kit.claimSound?.let { sound ->
            runCatching {
                // Sound.valueOf throws for an unknown name, and runCatching swallows that, so a
                // bad sound never blocks the claim.
                player.playSound(player.location, Sound.valueOf(sound.sound), sound.volume, sound.pitch)
            }
        }

        player.sendMsg("<prefix><#86EFAC>¡Has reclamado el kit <yellow>${kit.displayName}</yellow>!</#86EFAC>", Placeholder.parsed("prefix", prefix))
        return true
    }

    fun claimFirstJoinKit(player: Player) {
        // A blank or missing first-join-kit setting turns the feature off.
        val kitId = moduleConfig().getString("first-join-kit", "")?.trim().orEmpty()
        if (kitId.isEmpty()) return
        val kit = getKit(kitId)
        if (kit == null) {
            plugin.logger.warning("first-join-kit apunta a un kit inexistente: $kitId")
            return
        }
        // Goes through claimKit, so permission, one-time and cooldown rules and the player
        // messages all apply.
        claimKit(player, kit)
    }

    fun openKitSelector(player: Player) {
        // Opening the selector drops the back history, so back from the default menu closes the
        // inventory.
        menuHistory.remove(player.uniqueId)
        openKitMenu(player, defaultMenuId(), 1)
    }

    /**
     * Abre un menu YAML de kits.
     *
     * Los kits fijos y los que tienen slot asignado ocupan su posicion; el resto
     * se reparte por paginas en los slots libres.
     */
    fun openKitMenu(player: Player, requestedMenuId: String, requestedPage: Int = 1) {
        val menuId = normalizeId(requestedMenuId)
        if (menuId == null) {
            player.sendMsg("<red>El id del menú no es válido.</red>")
            return
        }
        val config = loadKitMenu(menuId)
        if (config == null) {
            player.sendMsg("<red>El menú de kits '<gold>$menuId</gold>' no existe o está desactivado.</red>")
            return
        }
        val rows = config.getInt("rows", 6).coerceIn(1, 6)
        // When no configured slot is valid, the first min(27, rows * 9) slots are used; with rows
        // 2 that is slots 0 to 17.
        val slots = parseSlots(config.getList("kit-slots"))
            .filter { it in 0 until rows * 9 }
            .distinct()
            .ifEmpty { (0 until minOf(27, rows * 9)).toList() }
        val fixedSection = config.getConfigurationSection("fixed-kits")
        // Each fixed-kits entry maps a slot key to a kit id; entries with a non-numeric key, an
        // unknown kit or a slot outside the inventory are dropped. Fixed slots need not be kit
        // slots.
        val fixed = fixedSection?.getKeys(false)?.mapNotNull { raw ->
            val slot = raw.toIntOrNull() ?: return@mapNotNull null
            val kitId = config.getString("fixed-kits.$raw") ?: return@mapNotNull null
            getKit(kitId)?.takeIf { slot in 0 until rows * 9 }?.let { slot to it }
        }?.toMap().orEmpty()

        // Sorting by id gives a stable order for manual ties and for pagination.
        val assigned = kits.values.filter { it.menuId.equals(menuId, true) }.sortedBy { it.id }
        val manual = LinkedHashMap<Int, Kit>()
        // Only manual slots that are kit slots count, and a fixed kit wins its slot. When two kits
        // claim one slot, the first by id keeps it and the other is placed automatically.
        assigned.filter { it.menuSlot in slots }.forEach { kit ->
            val slot = kit.menuSlot!!
            if (slot !in fixed) manual.putIfAbsent(slot, kit)
        }
        val automaticSlots = slots.filter { it !in fixed && it !in manual }
        // Kits already shown in a fixed or manual slot are left out of the automatic pages.
        val occupied = (fixed.values + manual.values).map(Kit::id).toSet()
        val automatic = assigned.filter { it.id !in occupied }

        // perPage is at least 1, so the drop below never multiplies by zero even when every slot
        // is taken. Example: 10 automatic kits, 4 free slots, page 2 shows the 5th to 8th kits by
        // id.
        val perPage = automaticSlots.size.coerceAtLeast(1)
        val pages = KitInventoryPlanner.pageCount(automatic.size, automaticSlots.size)
        val page = requestedPage.coerceIn(1, pages)
        val pageKits = automatic.drop((page - 1) * perPage).take(perPage)
        // Recorded before the inventory opens, so back and refresh buttons know where the player
        // is.
        currentMenus[player.uniqueId] = KitMenuLocation(menuId, page)

        val placeholders = mapOf("%page%" to page.toString(), "%pages%" to pages.toString(), "%menu%" to menuId)
        // The fallback title applies when the title key is missing; the same placeholders are used
        // for the title and for item texts.
        var title = config.getString("title", "<#111827><bold>Kits</bold>")!!
        placeholders.forEach { (key, value) -> title = title.replace(key, value) }
        val menu = gui(title, rows) {
            // Availability is computed when the menu is built. Shift-click by an admin opens
            // settings, right-click opens the preview, and any other click tries to claim, closing
            // the inventory only when the claim succeeds and close-on-claim is true.
            fun placeKit(slotIndex: Int, kit: Kit) {
                val (available, reason) = canClaim(player, kit)
                slot(slotIndex, menuIcon(player, kit, available, reason)) { target, click ->
                    when {
                        click.isShiftClick && target.hasPermission(ADMIN_PERMISSION) -> openKitSettings(target, kit)
                        click.isRightClick -> openKitPreview(target, kit)
                        claimKit(target, kit) && config.getBoolean("close-on-claim", false) -> target.closeInventory()
                    }
                }
            }

            // Decorative items accept a slots list, a single slot key, or both.
            config.getConfigurationSection("items")?.let { items ->
                items.getKeys(false).forEach { key ->
                    val section = items.getConfigurationSection(key) ?: return@forEach
                    val item = MenuYamlLoader.createItemStack(section, placeholders)
                    parseSlots(section.getList("slots")).filter { it in 0 until rows * 9 }
                        .forEach { slot(it, item.clone()) }
                    section.takeIf { it.contains("slot") }?.getInt("slot")
                        ?.takeIf { it in 0 until rows * 9 }
                        ?.let { slot(it, item.clone()) }
                }
            }

            // Kits are placed in the order fixed, manual, automatic; zip stops at the shorter
            // list, so empty automatic slots stay empty.
            fixed.forEach(::placeKit)
            manual.forEach(::placeKit)
            automaticSlots.zip(pageKits).forEach { (slotIndex, kit) -> placeKit(slotIndex, kit) }

            config.getConfigurationSection("buttons")?.let { buttons ->
                buttons.getKeys(false).forEach { key ->
                    val section = buttons.getConfigurationSection(key) ?: return@forEach
                    val permission = section.getString("permission")
                    // A button with a permission is hidden from players who lack it.
                    if (!permission.isNullOrBlank() && !player.hasPermission(permission)) return@forEach
                    // Page buttons are hidden on the first and last page unless
                    // always-show-buttons is true.
                    if (key.equals("previous-page", true) && page <= 1 && !config.getBoolean("always-show-buttons", false)) return@forEach
                    if (key.equals("next-page", true) && page >= pages && !config.getBoolean("always-show-buttons", false)) return@forEach

                    val button = MenuYamlLoader.createItemStack(section, placeholders)
                    val actions = section.getStringList("actions")
                    val buttonSlots = parseSlots(section.getList("slots")) +
                        listOfNotNull(section.takeIf { it.contains("slot") }?.getInt("slot"))
                    buttonSlots.filter { it in 0 until rows * 9 }.forEach { index ->
                        slot(index, button.clone()) { target, _ ->
                            // Los sonidos se ejecutan siempre antes que la accion del boton.
                            actions.filter { it.trim().startsWith("[sound]", true) }
                                .forEach { executeMenuAction(target, it, menuId, page) }
                            when {
                                // These reserved keys handle navigation themselves, so their
                                // non-sound actions are not run; buttons with any other key run
                                // their remaining actions in listed order.
                                key.equals("previous-page", true) -> openKitMenu(target, menuId, page - 1)
                                key.equals("next-page", true) -> openKitMenu(target, menuId, page + 1)
                                key.equals("refresh", true) -> openKitMenu(target, menuId, page)
                                key.equals("back", true) -> returnToPreviousKitMenu(target)
                                else -> actions.filterNot { it.trim().startsWith("[sound]", true) }
                                    .forEach { executeMenuAction(target, it, menuId, page) }
                            }
                        }
                    }
                }
            }
        }
        menu.open(player)
    }

    /**
     * An invalid or disabled target leaves both the history and the current location untouched.
     */
    fun navigateToKitMenu(player: Player, menuId: String) {
        val normalized = normalizeId(menuId)
        if (normalized == null || loadKitMenu(normalized) == null) {
            player.sendMsg("<red>Ese menú de kits no existe o está desactivado.</red>")
            return
        }
        // The current location is pushed only when one exists, so back from the first menu opened
        // this way closes the inventory.
        currentMenus[player.uniqueId]?.let { menuHistory.computeIfAbsent(player.uniqueId) { ArrayDeque() }.addLast(it) }
        openKitMenu(player, normalized, 1)
    }

    fun returnToPreviousKitMenu(player: Player) {
        // Pops the latest entry; with no history the inventory is closed.
        val previous = menuHistory[player.uniqueId]?.pollLast()
        if (previous == null) player.closeInventory() else openKitMenu(player, previous.menuId, previous.page)
    }

    fun returnToCurrentKitMenu(player: Player) {
        val current = currentMenus[player.uniqueId]
        // Without a recorded location the default menu opens with fresh history.
        if (current == null) openKitSelector(player) else openKitMenu(player, current.menuId, current.page)
    }

    /**
     * Drops both the current location and the history of that player.
     */
    fun clearNavigation(playerId: UUID) {
        currentMenus.remove(playerId)
        menuHistory.remove(playerId)
    }

    fun openKitPreview(player: Player, kit: Kit) {
        // Items, then armor, then the off-hand item fill slots 0 to 44, and anything past 45
        // entries is not shown; the bottom row holds the controls.
        val previewMenu = gui("<#111827>Vista previa <dark_gray>-</dark_gray> <#FACC15>${kit.displayName}", 6) {
            (kit.items + kit.armor.filterNotNull() + listOfNotNull(kit.offHand)).take(45).forEachIndexed { index, item ->
                slot(index, item.clone())
            }

            slot(45, namedItem(Material.ARROW, "<#38BDF8>Volver")) { p, _ -> returnToCurrentKitMenu(p) }
            // The edit button is added only when the viewer has the admin permission as the
            // preview opens.
            if (player.hasPermission(ADMIN_PERMISSION)) {
                slot(51, namedItem(Material.ANVIL, "<#FACC15>Editar")) { p, _ -> openKitSettings(p, kit) }
            }
            // Claiming from the preview passes through claimKit, so every claim check applies.
            slot(53, namedItem(Material.EMERALD, "<#22C55E><bold>RECLAMAR</bold>")) { p, _ -> claimKit(p, kit) }
        }
        previewMenu.open(player)
    }

    fun openItemEditor(player: Player, kit: Kit) {
        KitEditorMenu.open(player, kit)
    }

    fun openKitSettings(player: Player, kit: Kit) {
        KitSettingsMenu.open(player, kit)
    }

    /**
     * itemMeta is null for materials without meta such as air, in which case the name is skipped.
     */
    private fun namedItem(material: Material, name: String): ItemStack =
        ItemStack(material).apply { itemMeta = itemMeta?.apply { displayName(Text.parse(name)) } }

    /**
     * State priority is no permission, then claimed one-time, then cooldown for any other refusal,
     * else default; the same checks as canClaim decide the first two.
     */
    private fun menuIcon(player: Player, kit: Kit, canClaim: Boolean, reason: String?): ItemStack {
        val state = when {
            kit.permissionRequired && !player.hasPermission(kit.permission) -> KitDisplayState.NO_PERMISSION
            kit.oneTime && hasClaimedOneTime(player.uniqueId, kit.id) -> KitDisplayState.CLAIMED
            !canClaim -> KitDisplayState.COOLDOWN
            else -> KitDisplayState.DEFAULT
        }
        val configured = when (state) {
            KitDisplayState.DEFAULT -> kit.displayDefault
            KitDisplayState.COOLDOWN -> kit.displayCooldown
            KitDisplayState.NO_PERMISSION -> kit.displayNoPermission
            KitDisplayState.CLAIMED -> kit.displayClaimed
        }
        // A configured icon for the state is returned as a clone, so the stored kit item is never
        // placed in an inventory.
        if (configured != null) return configured.clone()

        // Without an override the icon is the first kit item, or a chest for an item-less kit. The
        // item count adds items, armor pieces and the off-hand item: 5 items, 2 armor pieces and
        // an off-hand item show 8.
        val base = kit.items.firstOrNull()?.clone() ?: ItemStack(Material.CHEST)
        base.itemMeta = base.itemMeta?.apply {
            displayName(Text.parse("<#FACC15><bold>${kit.displayName}</bold>"))
            lore(
                listOf(
                    Text.parse("<dark_gray>${kit.id}</dark_gray>"),
                    Text.parse("<gray>Items:</gray> <white>${kit.items.size + kit.armor.count { it != null } + if (kit.offHand == null) 0 else 1}</white>"),
                    Text.parse("<gray>Cooldown:</gray> <white>${kit.cooldownSeconds}s</white>"),
                    Text.parse(""),
                    Text.parse(if (canClaim) "<#22C55E>Clic izquierdo: reclamar" else "<#F87171>${reason ?: "No disponible"}"),
                    Text.parse("<#38BDF8>Clic derecho: vista previa"),
                    Text.parse("<#FACC15>Shift + clic: editar")
                )
            )
        }
        return base
    }

    /**
     * Storage, armor and off-hand are each cleared explicitly.
     */
    private fun clearInventory(player: Player) {
        player.inventory.clear()
        player.inventory.armorContents = arrayOfNulls<ItemStack>(4)
        player.inventory.setItemInOffHand(ItemStack(Material.AIR))
    }

    private fun giveOrDrop(player: Player, item: ItemStack) {
        // addItem returns what did not fit; it is dropped at the player's feet only when
        // drop-items-when-full is on, and otherwise not given.
        val overflow = player.inventory.addItem(item.clone())
        if (overflow.isNotEmpty() && dropsItemsWhenFull()) {
            overflow.values.forEach { player.world.dropItemNaturally(player.location, it) }
        }
    }

    /**
     * The file is loaded again on every call, so edits to it apply to the next call.
     */
    private fun moduleConfig(): YamlConfiguration =
        YamlConfiguration.loadConfiguration(File(plugin.dataFolder, "modulos/kits.yml"))

    private fun dropsItemsWhenFull(): Boolean =
        moduleConfig().getBoolean("drop-items-when-full", false)

    /**
     * Defaults to "main" and is lowercased to match normalized menu ids.
     */
    private fun defaultMenuId(): String =
        moduleConfig().getString("default-menu", "main")!!.lowercase()

    private fun autoAddCreatedToMenu(): Boolean =
        moduleConfig().getBoolean("auto-add-created-to-menu", true)

    /**
     * The directory is created on every call, so callers can always list and write into it.
     */
    private fun menuDirectory(): File =
        File(plugin.dataFolder, "menus/kits").apply { mkdirs() }

    /**
     * The id must be valid and the file must exist; a menu with enabled set to false is treated as
     * absent, and a missing key counts as enabled.
     */
    private fun loadKitMenu(id: String): YamlConfiguration? {
        val menuId = normalizeId(id) ?: return null
        val file = File(menuDirectory(), "$menuId.yml")
        if (!file.isFile) return null
        return YamlConfiguration.loadConfiguration(file).takeIf { it.getBoolean("enabled", true) }
    }

    /**
     * Recognised actions are open-kit-menu, back, close, refresh and sound, matched
     * case-insensitively; anything else is ignored. For sound, "[sound] ui.button.click 0.8 1.2"
     * plays ui.button.click at volume 0.8 and pitch 1.2, and a missing or non-numeric number
     * becomes 1.
     */
    private fun executeMenuAction(player: Player, rawAction: String, currentMenu: String, currentPage: Int) {
        val action = rawAction.trim()
        when {
            action.startsWith("[open-kit-menu]", true) -> {
                val target = action.substringAfter(']').trim()
                if (target.isNotEmpty()) navigateToKitMenu(player, target)
            }
            action.equals("[back]", true) -> returnToPreviousKitMenu(player)
            action.equals("[close]", true) -> player.closeInventory()
            action.equals("[refresh]", true) -> openKitMenu(player, currentMenu, currentPage)
            action.startsWith("[sound]", true) -> {
                val parts = action.substringAfter(']').trim().split(Regex("\\s+"))
                val sound = parts.firstOrNull() ?: return
                player.playSound(player.location, sound, parts.getOrNull(1)?.toFloatOrNull() ?: 1f, parts.getOrNull(2)?.toFloatOrNull() ?: 1f)
            }
        }
    }

    /**
     * The first free slot in the order 50, 51, 52, 48, 47, 46 is taken; with 49 and 50 already
     * used, the button goes to 51, and when all six are used no button is added.
     */
    private fun addMenuButtonToDefault(menuId: String) {
        val file = File(menuDirectory(), "${defaultMenuId()}.yml")
        if (!file.isFile) return
        val config = YamlConfiguration.loadConfiguration(file)
        val used = config.getConfigurationSection("buttons")?.getKeys(false).orEmpty().flatMap { key ->
            config.getConfigurationSection("buttons.$key")?.let { section ->
                parseSlots(section.getList("slots")) + if (section.contains("slot")) listOf(section.getInt("slot")) else emptyList()
            }.orEmpty()
        }.toSet()
        val slot = listOf(50, 51, 52, 48, 47, 46).firstOrNull { it !in used } ?: return
        val path = "buttons.menu-$menuId"
        config.set("$path.slots", listOf("$slot"))
        config.set("$path.material", "ENDER_CHEST")
        config.set("$path.display-name", "<#38BDF8>Kits ${menuId.replaceFirstChar(Char::uppercaseChar)}")
        config.set("$path.lore", listOf("<gray>Abrir este menú de kits.</gray>"))
        config.set("$path.actions", listOf("[open-kit-menu] $menuId", "[sound] ui.button.click 0.8 1.2"))
        config.save(file)
    }

    /**
     * Any button, in any menu file, whose action list holds exactly "[open-kit-menu] <id>"
     * (ignoring case) is removed; a file is saved only when something changed.
     */
    private fun removeMenuButtons(menuId: String) {
        menuDirectory().listFiles { file -> file.isFile && file.extension.equals("yml", true) }?.forEach { file ->
            val config = YamlConfiguration.loadConfiguration(file)
            var changed = false
            config.getConfigurationSection("buttons")?.getKeys(false)?.forEach { key ->
                val actions = config.getStringList("buttons.$key.actions")
                if (actions.any { it.equals("[open-kit-menu] $menuId", true) }) {
                    config.set("buttons.$key", null)
                    changed = true
                }
            }
            if (changed) config.save(file)
        }
    }

    /**
     * Simulates the claim on copies: a clearing kit starts from an empty inventory. Auto-equip
     * counts only the armor pieces whose slot is occupied, and the off-hand item only when the
     * off-hand is occupied and the kit does not clear, matching what claimKit moves to the
     * inventory.
     */
    private fun canFitKit(player: Player, kit: Kit): Boolean {
        val inventory = if (kit.clearInventory) {
            arrayOfNulls<ItemStack>(player.inventory.storageContents.size)
        } else {
            player.inventory.storageContents.map { it?.clone() }.toTypedArray()
        }
        val items = kit.items.map(ItemStack::clone).toMutableList()
        if (kit.autoEquip) {
            val currentArmor = if (kit.clearInventory) arrayOfNulls<ItemStack>(4) else player.inventory.armorContents
            kit.armor.take(4).forEachIndexed { index, item ->
                if (item != null && isRealItem(currentArmor.getOrNull(index))) items += item.clone()
            }
            kit.offHand?.takeIf { !kit.clearInventory && isRealItem(player.inventory.itemInOffHand) }
                ?.let { items += it.clone() }
        } else {
            items += kit.armor.filterNotNull().map(ItemStack::clone)
            kit.offHand?.let { items += it.clone() }
        }
        return KitInventoryPlanner.canFit(inventory, items)
    }

    /**
     * Items are stored under numeric keys 0 to n-1, and armor only at the indexes that hold a
     * piece, so readKit restores the gaps as nulls.
     */
    private fun saveKit(kit: Kit) {
        val yaml = YamlConfiguration()
        yaml.set("format", 2)
        yaml.set("name", kit.id)
        yaml.set("display-name", kit.displayName)
        yaml.set("cooldown", kit.cooldownSeconds)
        yaml.set("one-time", kit.oneTime)
        yaml.set("auto-equip", kit.autoEquip)
        yaml.set("clear-inventory", kit.clearInventory)
        yaml.set("permission-required", kit.permissionRequired)
        yaml.set("permission", kit.permission)
        // An empty menu marks a kit kept out of every menu, so a reload does not put it in the
        // default one.
        yaml.set("menu", kit.menuId ?: "")
        kit.menuSlot?.let { yaml.set("menu-slot", it) }

        kit.items.forEachIndexed { index, item ->
            yaml.set("items.$index", item.clone())
        }

        kit.armor.forEachIndexed { index, item ->
            if (item != null) yaml.set("armor.$index", item.clone())
        }

        kit.offHand?.let { yaml.set("offhand", it.clone()) }
        kit.displayDefault?.let { yaml.set("display.default", it.clone()) }
        kit.displayCooldown?.let { yaml.set("display.cooldown", it.clone()) }
        kit.displayNoPermission?.let { yaml.set("display.no_permission", it.clone()) }
        kit.displayClaimed?.let { yaml.set("display.claimed", it.clone()) }
        kit.claimSound?.let {
            yaml.set("sounds.claim.sound", it.sound)
            yaml.set("sounds.claim.volume", it.volume)
            yaml.set("sounds.claim.pitch", it.pitch)
        }

        // kitFile resolves an existing file case-insensitively, so the kit is written back to the
        // file it was read from.
        kitFile(kit.id).parentFile.mkdirs()
        yaml.save(kitFile(kit.id))
    }

    /**
     * The map is cleared first, so kits whose file was removed disappear; a file that fails to
     * parse is logged and skipped without stopping the others.
     */
    private fun loadKitsFromFolder() {
        kits.clear()
        val folder = File(plugin.dataFolder, "kits")
        if (!folder.exists()) {
            folder.mkdirs()
        }

        folder.listFiles { _, name -> name.endsWith(".yml", true) }.orEmpty().forEach { file ->
            runCatching { readKit(file) }
                .onSuccess { kits[it.id] = it }
                .onFailure { plugin.logger.warning("No se pudo cargar el kit '${file.name}': ${it.message}") }
        }

        plugin.logger.info("Kits cargados: ${kits.size}")
    }

    /**
     * Runs synchronously on a pooled connection; rows with an unparseable uuid or a null kit id
     * are skipped, and any failure is logged and leaves whatever was read so far.
     */
    private fun loadClaimRecords() {
        lastClaims.clear()
        oneTimeClaims.clear()
        try {
            storage.getConnection().use { conn ->
            conn.prepareStatement("SELECT uuid, kit_id, last_claimed, one_time_claimed FROM axoutils_kits_claimed")
                    .use { stmt ->
                        stmt.executeQuery().use { rs ->
                            while (rs.next()) {
                                val uuid = runCatching { UUID.fromString(rs.getString("uuid")) }.getOrNull() ?: continue
                                val kitId = rs.getString("kit_id")?.lowercase() ?: continue
                                lastClaims.computeIfAbsent(uuid) { ConcurrentHashMap() }[kitId] = rs.getLong("last_claimed")
                                if (rs.getBoolean("one_time_claimed")) {
                                    oneTimeClaims.computeIfAbsent(uuid) { ConcurrentHashMap.newKeySet() }.add(kitId)
                                }
                            }
                        }
                    }
            }
        } catch (ex: Exception) {
            plugin.logger.severe("No se pudieron cargar los cooldowns de kits: ${ex.message}")
        }
    }

    /** Reconstruye un kit desde su archivo YAML. */
    private fun readKit(file: File): Kit {
        // The id comes from the file name, lowercased even when it does not match ID_PATTERN.
        val yaml = YamlConfiguration.loadConfiguration(file)
        val id = normalizeId(file.nameWithoutExtension) ?: file.nameWithoutExtension.lowercase()
        // Indexes 0 to 3 line up with the armor positions saveKit wrote; air entries become null.
        val armor = (0..3).map { index ->
            yaml.getItemStack("armor.$index")?.takeIf(::isRealItem)
        }

        // The display name falls back to name and then to the id. autoEquip defaults to true when
        // armor exists. A missing menu key means the default menu, while an empty one means no
        // menu.
        return Kit(
            id = id,
            displayName = yaml.getString("display-name", yaml.getString("name", id))!!,
            permissionRequired = yaml.getBoolean("permission-required", false),
            permission = yaml.getString("permission", "axoutils.kit.use.$id")!!,
            cooldownSeconds = yaml.getLong("cooldown", 0).coerceAtLeast(0),
            oneTime = yaml.getBoolean("one-time", false),
            autoEquip = yaml.getBoolean("auto-equip", armor.any { it != null }),
            clearInventory = yaml.getBoolean("clear-inventory", false),
            menuId = yaml.getString("menu", defaultMenuId())?.takeIf { it.isNotEmpty() },
            menuSlot = if (yaml.contains("menu-slot")) yaml.getInt("menu-slot") else null,
            items = readItems(yaml.getConfigurationSection("items")),
            armor = armor,
            offHand = yaml.getItemStack("offhand")?.takeIf(::isRealItem),
            displayDefault = readDisplayItem(yaml, "default"),
            displayCooldown = readDisplayItem(yaml, "cooldown"),
            displayNoPermission = readDisplayItem(yaml, "no_permission"),
            displayClaimed = readDisplayItem(yaml, "claimed", "one_time"),
            claimSound = readClaimSound(yaml)
        )
    }

    /**
     * Keys are tried in order, each first as a serialized item and then as a legacy section, so
     * the claimed icon also accepts the one_time key.
     */
    private fun readDisplayItem(yaml: YamlConfiguration, vararg keys: String): ItemStack? {
        keys.forEach { key ->
            val stored = yaml.getItemStack("display.$key")?.takeIf(::isRealItem)
            if (stored != null) return stored
            legacyItem(yaml.getConfigurationSection("display.$key"))?.let { return it }
        }
        return null
    }

    /**
     * Reads the sound from sounds.claim.sound or from a legacy first claim action such as "[sound]
     * ENTITY_PLAYER_LEVELUP 1 0.5". The name is uppercased to match the Sound enum, and volume and
     * pitch come from the new keys, then the legacy tokens, then 1.0.
     */
    private fun readClaimSound(yaml: YamlConfiguration): KitSound? {
        val sound = yaml.getString("sounds.claim.sound") ?: yaml.getString("actions.claim.1.action")
            ?.takeIf { it.startsWith("[sound] ") }
            ?.removePrefix("[sound] ")
            ?.split(' ')
            ?.firstOrNull()
            ?: return null
        val fallback = yaml.getString("actions.claim.1.action")?.removePrefix("[sound] ")?.split(' ').orEmpty()
        return KitSound(
            sound = sound.uppercase(),
            volume = yaml.getDouble("sounds.claim.volume", fallback.getOrNull(1)?.toDoubleOrNull() ?: 1.0).toFloat(),
            pitch = yaml.getDouble("sounds.claim.pitch", fallback.getOrNull(2)?.toDoubleOrNull() ?: 1.0).toFloat()
        )
    }

    /** Lee items serializados por Bukkit y conserva compatibilidad con el formato antiguo. */
    private fun readItems(section: ConfigurationSection?): List<ItemStack> {
        if (section == null) return emptyList()
        // Keys are sorted numerically and non-numeric keys go last; keys "10", "2", "x" give 2,
        // 10, x.
        return section.getKeys(false).orEmpty().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
            .mapNotNull { key ->
                section.getItemStack(key)?.takeIf(::isRealItem)
                    ?: legacyItem(section.getConfigurationSection(key))
            }
    }

    /** Convierte la sección simple antigua a ItemStack. */
    private fun legacyItem(section: ConfigurationSection?): ItemStack? {
        if (section == null) return null
        // The id key wins over material; an unknown material yields no item, so that entry is
        // skipped.
        val material = Material.matchMaterial(section.getString("id", section.getString("material", "")) ?: "")
            ?: return null
        // The amount is at least 1, and unknown item flag names are ignored.
        val item = ItemStack(material, section.getInt("amount", 1).coerceAtLeast(1))
        item.itemMeta = item.itemMeta?.apply {
            section.getString("name")?.let { displayName(Text.parse(it)) }
            section.getStringList("lore").takeIf { it.isNotEmpty() }?.let { lore(it.map(Text::parse)) }
            section.getStringList("item_flags").mapNotNull { runCatching { ItemFlag.valueOf(it) }.getOrNull() }
                .forEach { addItemFlags(it) }
        }
        return item
    }

    /** Devuelve el último timestamp registrado para un kit. */
    private fun getLastClaim(uuid: UUID, kitId: String): Long {
        // Returns 0 when the player never claimed the kit, which canClaim reads as no active
        // cooldown.
        return lastClaims[uuid]?.get(kitId.lowercase()) ?: 0L
    }

    /** Indica si un kit de un solo uso ya fue reclamado. */
    private fun hasClaimedOneTime(uuid: UUID, kitId: String): Boolean {
        return oneTimeClaims[uuid]?.contains(kitId.lowercase()) == true
    }

    /** Guarda el reclamo en memoria y en la base de datos de forma específica por kit. */
    private fun setClaimRecord(uuid: UUID, kitId: String, timestamp: Long, oneTime: Boolean) {
        // Memory is updated before the database write, so canClaim sees the new claim at once even
        // while the write is pending.
        lastClaims.computeIfAbsent(uuid) { ConcurrentHashMap() }[kitId.lowercase()] = timestamp
        if (oneTime) {
            oneTimeClaims.computeIfAbsent(uuid) { ConcurrentHashMap.newKeySet() }.add(kitId.lowercase())
        }

        storage.executeAsync { conn ->
            conn.prepareStatement(
                "REPLACE INTO axoutils_kits_claimed (uuid, kit_id, last_claimed, one_time_claimed) VALUES (?, ?, ?, ?)"
            ).use { stmt ->
                stmt.setString(1, uuid.toString())
                stmt.setString(2, kitId.lowercase())
                stmt.setLong(3, timestamp)
                stmt.setBoolean(4, oneTime)
                stmt.executeUpdate()
            }
        }
    }

    /**
     * Falls back to the lowercase path when no matching file exists yet.
     */
    private fun kitFile(id: String): File = File(File(plugin.dataFolder, "kits"), "$id.yml").let { file ->
        // A kit read from a file named with capitals (Starter.yml) is saved and deleted in that file.
        file.takeIf { it.exists() } ?: file.parentFile.listFiles { _, name -> name.equals(file.name, true) }?.firstOrNull() ?: file
    }

    /**
     * Returns the lowercased id only when it is 1 to 32 characters of a to z, 0 to 9, underscore
     * or hyphen; otherwise null.
     */
    private fun normalizeId(id: String): String? {
        val lowered = id.lowercase()
        return lowered.takeIf { ID_PATTERN.matches(lowered) }
    }

    /**
     * Air and stacks with zero or negative amount count as empty.
     */
    private fun isRealItem(item: ItemStack?): Boolean =
        item != null && item.type != Material.AIR && item.amount > 0

    companion object {
        /**
         * Grants shift-click editing in kit menus and the edit button in previews.
         */
        const val ADMIN_PERMISSION = "axoutils.admin.kits"

        private val ID_PATTERN = Regex("[a-z0-9_-]{1,32}")
    }
}
