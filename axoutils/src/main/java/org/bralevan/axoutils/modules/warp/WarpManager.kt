/*
 * Holds the warps in memory, keyed by lower-cased name, together with the settings loaded with
 * them from WarpStorage, and hands the whole set back to storage.saveAsync after each change.
 * Construction loads synchronously and registers a storage reload callback that reloads through
 * scheduler.runSync. If the settings allow it, construction also starts the file watcher. Edit
 * methods change the shared Warp objects in place and then save. New or unplaced warps get their
 * page and slot from findNextAvailableSlot, which walks settings.warpSlots page by page.
 */
package org.bralevan.axoutils.modules.warp

import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin
import java.util.concurrent.ConcurrentHashMap

class WarpManager(
    private val plugin: Plugin,
    val storage: WarpStorage,
    private val scheduler: Scheduler
) {
    /**
     * Keys are lower-cased names, and every lookup lowercases its input, so names match regardless
     * of case.
     */
    private val warps = ConcurrentHashMap<String, Warp>()
    var settings: WarpSettings = WarpSettings()
        private set

    init {
        // This must run before the watcher check below, because settings only reflect the file
        // after the first load.
        loadSync()

        storage.onExternalReload = {
            scheduler.runSync {
                loadSync()
            }
        }

        if (settings.fileWatcherEnabled) {
            storage.startWatcher(settings.fileWatcherIntervalSeconds)
        }
    }

    /**
     * Synchronized, so concurrent reloads cannot interleave their clear and refill steps.
     */
    @Synchronized
    fun loadSync() {
        val data = storage.load()
        settings = data.first
        warps.clear()
        // The slot filling that follows works in getWarps order. Each warp it places is already in
        // the map, so the next findNextAvailableSlot call treats that slot as taken.
        warps.putAll(data.second)
        // Warps without a slot (such as migrated ones) take the next free slot, so the menus show them.
        getWarps().filter { it.slot < 0 }.forEach { warp -> findNextAvailableSlot(warp.page).let { (p, s) -> warp.page = p; warp.slot = s } }
    }

    fun reload() {
        loadSync()
    }

    fun getWarp(name: String): Warp? {
        return warps[name.lowercase()]
    }

    fun getWarps(): Collection<Warp> {
        // Builds a new list on each call, sorted by page, then slot, then name. Unplaced warps
        // with slot -1 sort first within their page.
        return warps.values.sortedWith(compareBy({ it.page }, { it.slot }, { it.name }))
    }

    fun getWarpNames(): Set<String> {
        // Returns the live key view of the lower-cased names, not a copy.
        return warps.keys
    }

    /**
     * A warp with a null or blank permission is open to everyone. Otherwise the player needs the
     * warp's own node or one of the two admin nodes.
     */
    fun hasPermissionForWarp(player: Player, warp: Warp): Boolean {
        val perm = warp.permission
        if (perm.isNullOrBlank()) return true
        return player.hasPermission(perm)
                || player.hasPermission("axoutils.warps.admin")
                || player.hasPermission("axoutils.admin")
    }

    fun getWarpsForPlayer(player: Player): List<Warp> {
        return getWarps().filter { hasPermissionForWarp(player, it) }
    }

    /**
     * For example, the format "axoutils.warp.%warp%" with the name "Spawn" gives
     * "axoutils.warp.spawn".
     */
    fun getDefaultPermissionFor(warpName: String): String {
        val format = settings.permissionFormat
        return format.replace("%warp%", warpName.lowercase(), ignoreCase = false)
    }

    /**
     * Replaces any existing warp whose name differs only in case.
     */
    fun setWarp(warp: Warp) {
        warps[warp.name.lowercase()] = warp
        saveAsync()
    }

    fun createWarp(
        name: String,
        location: Location,
        slot: Int = -1,
        page: Int = 1,
        icon: Material = Material.ENDER_PEARL,
        displayName: String? = null,
        lore: List<String> = emptyList(),
        permission: String? = null
    ): Warp {
        // A negative slot asks for the first free slot from that page on (the next page when it is full).
        val (finalPage, finalSlot) = if (slot >= 0) page to slot else findNextAvailableSlot(page)
        // Without a display name, the raw name is wrapped in gradient and bold tags.
        val cleanDisplayName = displayName ?: "<gradient:#38BDF8:#2DD4BF><bold>$name</bold></gradient>"
        val warp = Warp.fromLocation(name, location, icon, cleanDisplayName, lore, finalSlot, finalPage, permission)
        setWarp(warp)
        return warp
    }

    /**
     * Nothing is saved when no warp matched.
     */
    fun deleteWarp(name: String): Boolean {
        val removed = warps.remove(name.lowercase())
        if (removed != null) {
            saveAsync()
            return true
        }
        return false
    }

    /**
     * The target slot is not checked, so two warps can end up in the same page and slot.
     */
    fun updateWarpSlot(name: String, newSlot: Int, newPage: Int = 1): Boolean {
        val warp = getWarp(name) ?: return false
        warp.slot = newSlot
        warp.page = newPage
        saveAsync()
        return true
    }

    /**
     * If both names resolve to the same warp, its position stays the same but a save still
     * happens.
     */
    fun swapWarpSlots(name1: String, name2: String): Boolean {
        val warp1 = getWarp(name1) ?: return false
        val warp2 = getWarp(name2) ?: return false

        val temp = warp1.slot
        val tempPage = warp1.page
        warp1.slot = warp2.slot
        warp1.page = warp2.page
        warp2.slot = temp
        warp2.page = tempPage
        saveAsync()
        return true
    }

    fun updateWarpIcon(name: String, newIcon: Material): Boolean {
        val warp = getWarp(name) ?: return false
        warp.icon = newIcon
        saveAsync()
        return true
    }

    fun updateWarpDisplayName(name: String, newDisplayName: String?): Boolean {
        val warp = getWarp(name) ?: return false
        warp.displayName = newDisplayName
        saveAsync()
        return true
    }

    fun updateWarpLore(name: String, newLore: List<String>): Boolean {
        val warp = getWarp(name) ?: return false
        warp.lore = newLore
        saveAsync()
        return true
    }

    /**
     * Returns the new permission. Null means either the permission was cleared or no warp matched.
     */
    fun toggleWarpPermission(name: String): String? {
        val warp = getWarp(name) ?: return null
        if (warp.permission.isNullOrBlank()) {
            warp.permission = getDefaultPermissionFor(name)
        } else {
            warp.permission = null
        }
        saveAsync()
        return warp.permission
    }

    fun setWarpPermission(name: String, permission: String?): Boolean {
        val warp = getWarp(name) ?: return false
        // A blank permission is stored as null, which hasPermissionForWarp treats as open.
        warp.permission = if (permission.isNullOrBlank()) null else permission
        saveAsync()
        return true
    }


    /**
     * Slots below zero do not count as occupied. For example, with warpSlots [10, 11] and page 1
     * holding slots 10 and 11, the call recurses and returns (2, 10).
     */
    fun findNextAvailableSlot(page: Int = 1): Pair<Int, Int> {
        val occupiedSlots = warps.values
            .filter { it.page == page && it.slot >= 0 }
            .map { it.slot }
            .toSet()

        settings.warpSlots.forEach { slot ->
            if (slot !in occupiedSlots) return page to slot
        }

        // When every configured slot is taken, the next page is tried; with no slots configured,
        // 10 is used.
        return if (settings.warpSlots.isEmpty()) page to 10 else findNextAvailableSlot(page + 1)
    }

    /**
     * If several warps share the position, the first one found is returned.
     */
    fun getWarpAtSlot(page: Int, slot: Int): Warp? {
        return warps.values.find { it.page == page && it.slot == slot }
    }

    /**
     * Passes the live values view of the map together with the current settings.
     */
    fun saveAsync() {
        storage.saveAsync(settings, warps.values)
    }

    fun shutdown() {
        storage.shutdown()
    }
}
