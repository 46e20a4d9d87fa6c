/*
 * Handles inventory events for two custom menus, told apart by the holder of the top inventory. In
 * the kit selector every click is cancelled, and clicking a raw slot opens the layout editor for
 * the kit at that index. In the editor only plain pick-up and place clicks inside the grid (raw
 * slots 0..35) go through. Raw slots 47, 49 and 51 act as reset, save and cancel buttons. The
 * holder's isSaved, isCancelled and cursorRestored flags connect click handling to close handling,
 * so cursor restoration and saving each run at most once per editor session.
 */
package org.bralevan.axoutils.modules.kitsffa

import org.bralevan.axoutils.core.config.localized
import org.bralevan.axoutils.core.text.sendMsg
import org.bukkit.Material
import org.bukkit.Sound
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.inventory.ClickType
import org.bukkit.event.inventory.InventoryAction
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack

/**
 * Handles GUI interactions for the player-driven kit layout editor.
 * Uses [org.bukkit.inventory.InventoryHolder] to reliably identify which inventory type is open.
 */
class KitLayoutEditorListener : Listener {

    /**
     * Only these actions may change the editor grid. Any other action, such as a shift-click move
     * or a collect-to-cursor, is cancelled in handleEditorClick.
     */
    private val editableActions = setOf(
        InventoryAction.NOTHING,
        InventoryAction.PICKUP_ALL,
        InventoryAction.PICKUP_SOME,
        InventoryAction.PICKUP_HALF,
        InventoryAction.PICKUP_ONE,
        InventoryAction.PLACE_ALL,
        InventoryAction.PLACE_SOME,
        InventoryAction.PLACE_ONE,
        InventoryAction.SWAP_WITH_CURSOR,
    )

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onClick(event: InventoryClickEvent) {
        val player = event.whoClicked as? Player ?: return
        // This is the holder of the top inventory, so clicks in the player's own inventory still
        // reach the editor or selector branch. Clicks in unrelated inventories fall through and
        // are left untouched.
        val holder = event.inventory.holder

        when (holder) {
            is KitLayoutEditorHolder -> handleEditorClick(event, player, holder)
            is KitSelectorHolder -> handleSelectorClick(event, player, holder)
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onDrag(event: InventoryDragEvent) {
        // Drags in the selector are refused outright. Drags in unrelated inventories return
        // without touching the event.
        when (event.inventory.holder) {
            is KitSelectorHolder -> {
                event.isCancelled = true
                return
            }
            is KitLayoutEditorHolder -> Unit
            else -> return
        }

        // Every drag is refused: on the editable grid (raw slots 0..35) items move only by single
        // clicks, rows 36..53 are locked, and the player's own slots would keep an editor item.
        event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onClose(event: InventoryCloseEvent) {
        val holder = event.inventory.holder as? KitLayoutEditorHolder ?: return
        val player = event.player as? Player ?: return

        val inventory = event.inventory
        // The cursor is restored first, so that an item still held on the cursor is put back into
        // the grid before auto-save reads slots 0..35.
        restoreCursor(inventory, player, holder)

        // Auto-save runs only when neither Save nor Cancel was pressed and the config flag is set;
        // the flag defaults to false. Setting isSaved before saving stops a second close pass from
        // saving again.
        if (!holder.isSaved && !holder.isCancelled
            && holder.service.config().getBoolean("layout-editor.auto-save-on-close", false)) {
            holder.isSaved = true
            saveFromInventory(event.inventory, player, holder)
        }
    }

    /**
     * This only closes an editor owned by this exact service instance. The close logic runs
     * directly here, then closeInventory fires a real close event, which the cursorRestored and
     * isSaved flags turn into a no-op.
     */
    fun closeEditor(player: Player, service: KitLayoutService) {
        val holder = player.openInventory.topInventory.holder as? KitLayoutEditorHolder ?: return
        if (holder.service !== service) return
        onClose(InventoryCloseEvent(player.openInventory))
        player.closeInventory()
    }

    /**
     * This puts the held item back into the grid, then gives the player holder.originalCursor. The
     * guard flag makes later calls for the same holder do nothing.
     */
    private fun restoreCursor(inventory: Inventory, player: Player, holder: KitLayoutEditorHolder) {
        if (holder.cursorRestored) return
        returnCursorToEditor(inventory, player)
        player.setItemOnCursor(holder.originalCursor)
        holder.originalCursor = null
        holder.cursorRestored = true
    }

    private fun handleEditorClick(event: InventoryClickEvent, player: Player, holder: KitLayoutEditorHolder) {
        val rawSlot = event.rawSlot
        val clickedInPlayerInventory = event.clickedInventory == player.inventory
        // A click outside the window has a negative raw slot, so it fails this range check and is
        // cancelled.
        val clickedInEditor = !clickedInPlayerInventory && rawSlot in 0 until event.inventory.size
        if (!clickedInEditor) {
            event.isCancelled = true
            return
        }

        // Hotbar number keys, drops and offhand swaps are cancelled, even when their action would
        // otherwise be allowed.
        if (event.click == ClickType.NUMBER_KEY
            || event.click == ClickType.DROP
            || event.click == ClickType.CONTROL_DROP
            || event.click == ClickType.SWAP_OFFHAND
            || event.action !in editableActions) {
            event.isCancelled = true
            return
        }

        // The row of raw slots 36..44 is locked.
        if (rawSlot in 36 until 45) {
            event.isCancelled = true
            return
        }

        // Every click in the bottom row is cancelled. Only slots 47, 49 and 51 do anything.
        if (rawSlot in 45 until 54) {
            event.isCancelled = true
            when (rawSlot) {
                // Save button
                49 -> {
                    // The held item is returned to the grid before saving, so the saved layout
                    // includes it.
                    returnCursorToEditor(event.inventory, player)
                    holder.isSaved = true
                    saveFromInventory(event.inventory, player, holder)
                    player.playSound(player.location, Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.2f)
                    player.closeInventory()
                }
                // Cancel button
                51 -> {
                    // Setting isCancelled stops auto-save when the close event follows.
                    holder.isCancelled = true
                    player.playSound(player.location, Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.8f)
                    player.sendMsg(player.localized("kits-ffa.layout-cancelled"))
                    player.closeInventory()
                }
                // Reset button
                47 -> {
                    // The cursor item is cleared rather than returned, and then the grid is
                    // rebuilt from the kit's defaults.
                    player.setItemOnCursor(null)
                    KitLayoutEditorMenu.resetToDefaults(event.inventory, holder.kit)
                    player.playSound(player.location, Sound.UI_BUTTON_CLICK, 0.8f, 1.0f)
                    player.sendMsg(player.localized("kits-ffa.layout-reset", "kit" to holder.kit.displayName))
                }
            }
        }
    }

    private fun returnCursorToEditor(inventory: Inventory, player: Player) {
        val cursor = player.itemOnCursor
        val item = if (cursor.type != Material.AIR) cursor else null
        // This works on a copy, and the cursor is emptied before the grid is changed.
        val remaining = item?.clone() ?: return
        player.setItemOnCursor(null)

        // The first pass tops up similar stacks. For example, a cursor of 20 against a slot
        // holding 50 of max 64 moves 14 into that slot and leaves 6.
        for (slot in 0 until 36) {
            val existing = inventory.getItem(slot)
            if (existing == null || existing.type == Material.AIR) continue
            if (existing.isSimilar(remaining)) {
                val space = existing.maxStackSize - existing.amount
                val moved = minOf(remaining.amount, space.coerceAtLeast(0))
                existing.amount += moved
                remaining.amount -= moved
                if (remaining.amount == 0) return
            }
        }

        // The second pass places whatever is left into the first empty grid slot.
        for (slot in 0 until 36) {
            val existing = inventory.getItem(slot)
            if (existing == null || existing.type == Material.AIR) {
                inventory.setItem(slot, remaining)
                return
            }
        }
    }

    private fun handleSelectorClick(event: InventoryClickEvent, player: Player, holder: KitSelectorHolder) {
        event.isCancelled = true
        val slot = event.rawSlot
        val kits = holder.service.getAvailableKits()
        // The raw slot is used directly as the list index. An index that is negative or past the
        // end of the list does nothing.
        val kit = kits.getOrNull(slot) ?: return
        KitLayoutEditorMenu.open(player, kit, holder.service)
    }

    private fun saveFromInventory(inventory: Inventory, player: Player, holder: KitLayoutEditorHolder) {
        // If two chest slots map to the same player slot, the later one overwrites the earlier
        // entry.
        val slots = linkedMapOf<Int, ItemStack>()
        for (chestSlot in 0 until 36) {
            val item = inventory.getItem(chestSlot)
            if (item == null || item.type == Material.AIR || item.amount <= 0) continue
            val playerSlot = KitLayoutSlotMapper.chestToPlayerSlot(chestSlot)
            // Chest slots whose mapping falls outside player slots 0..35 are skipped.
            if (playerSlot !in 0 until 36) continue
            // The item is cloned so that the saved layout does not share stacks with the open
            // inventory.
            slots[playerSlot] = item.clone()
        }

        holder.service.saveLayout(PlayerKitLayout(player.uniqueId, holder.kit.id, slots))
        player.sendMsg(player.localized("kits-ffa.layout-saved", "kit" to holder.kit.displayName))
    }
}
