/*
 * Routes inventory clicks, drags and closes for the kit editing menus to a handler chosen by the
 * type of the inventory's holder. The settings, menu selection and slot menus cancel every click
 * and turn slot numbers into service updates or menu switches. The item editor and the display
 * item menu let items move only within their editable slots. On close, those two menus save
 * through KitService and reopen settings one tick later via the scheduler. Text settings go
 * through the anvil input, which reopens settings with the updated kit or reports an invalid
 * value.
 */
package org.bralevan.axoutils.modules.kit

import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.core.text.Text
import org.bralevan.axoutils.core.text.sendMsg
import org.bralevan.axoutils.modules.warp.gui.WarpAnvilInput
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryDragEvent

internal class KitEditorListener(
    private val service: KitService,
    private val anvilInput: WarpAnvilInput,
    private val scheduler: Scheduler
) : Listener {
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onClick(event: InventoryClickEvent) {
        // The holder type tells which kit menu is open; inventories with any other holder fall
        // through untouched.
        when (val holder = event.inventory.holder) {
            is KitEditorHolder -> handleItemsClick(event, holder)
            is KitSettingsHolder -> handleSettingsClick(event, holder)
            is KitMenuSelectionHolder -> handleMenuSelectionClick(event, holder)
            is KitSlotHolder -> handleSlotClick(event, holder)
            is KitDisplayItemHolder -> handleDisplayItemClick(event, holder)
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onDrag(event: InventoryDragEvent) {
        // Raw slots 45..53 are the editor's button row, so any drag that touches them is
        // cancelled. Drags limited to the 45 editable slots or to the player's inventory go ahead.
        if (event.inventory.holder is KitEditorHolder && event.rawSlots.any { it in 45..53 }) {
            event.isCancelled = true
        }
        // Only slot 13 of the display item menu accepts items
        if (event.inventory.holder is KitDisplayItemHolder && event.rawSlots.any { it in 0..26 && it != KitDisplayItemMenu.EDITABLE_SLOT }) {
            // Only raw slots 0..26 are checked, so drags that land only at 27 or above are not
            // cancelled here.
            event.isCancelled = true
        }
        // These three menus are pure button grids, so every drag is cancelled while they are open,
        // even one limited to the player's own inventory.
        if (event.inventory.holder is KitSettingsHolder || event.inventory.holder is KitMenuSelectionHolder || event.inventory.holder is KitSlotHolder) {
            event.isCancelled = true
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onClose(event: InventoryCloseEvent) {
        // Close events can come from any HumanEntity; only players are saved and notified.
        val player = event.player as? Player ?: return
        when (val holder = event.inventory.holder) {
            is KitEditorHolder -> {
                // take(45) keeps the button row out of the saved items. filterNotNull drops empty
                // slots, so the list passed to replaceItems has no gaps and does not keep the
                // positions of empty slots.
                val updated = service.replaceItems(holder.kitId, event.inventory.contents.take(KitEditorMenu.EDITABLE_SIZE).filterNotNull())
                if (updated != null) {
                    player.sendMsg("<green>Los objetos del kit '<gold>${updated.displayName}</gold>' se guardaron.</green>")
                }
                // returnToSettings is set only by the two buttons in handleItemsClick, so closing
                // any other way saves without reopening settings.
                if (updated != null && holder.returnToSettings && player.isOnline) {
                    // The settings menu is opened one tick later, not while the close is still
                    // being handled. The player is checked again because they may log off in
                    // between.
                    scheduler.runLaterAt(player, 1L) {
                        if (player.isOnline) service.openKitSettings(player, updated)
                    }
                }
            }
            is KitDisplayItemHolder -> {
                val updated = service.updateDisplayItem(holder.kitId, holder.state, event.inventory.getItem(KitDisplayItemMenu.EDITABLE_SLOT))
                // Unlike the item editor, this menu returns to settings after every successful
                // save.
                if (updated != null && player.isOnline) {
                    scheduler.runLaterAt(player, 1L) {
                        if (player.isOnline) service.openKitSettings(player, updated)
                    }
                }
            }
        }
    }

    private fun handleItemsClick(event: InventoryClickEvent, holder: KitEditorHolder) {
        val player = event.whoClicked as? Player ?: return
        when (event.rawSlot) {
            // Both buttons only close the inventory. The save itself happens in onClose, and the
            // flag makes it reopen settings afterwards.
            45, 53 -> {
                event.isCancelled = true
                holder.returnToSettings = true
                player.closeInventory()
            }
            else -> {
                // Vanilla shift-click is cancelled because it could drop items into empty or
                // matching button-row slots. The manual move sends editor items to the player and
                // player items to the first empty editable slot.
                if (event.isShiftClick) {
                    event.isCancelled = true
                    // Shift-clicks on button-row slots 46..52 match neither branch and do nothing.
                    if (event.rawSlot in 0 until KitEditorMenu.EDITABLE_SIZE) {
                        moveToPlayer(event, player)
                    } else if (event.rawSlot >= event.inventory.size) {
                        moveToFirstEmptyEditorSlot(event, KitEditorMenu.EDITABLE_SIZE)
                    }
                    return
                }
                // Plain clicks on the rest of the button row are blocked, while the player's
                // inventory from raw slot 54 stays usable.
                if (event.rawSlot in KitEditorMenu.EDITABLE_SIZE until event.inventory.size) {
                    event.isCancelled = true
                }
            }
        }
    }

    private fun handleSettingsClick(event: InventoryClickEvent, holder: KitSettingsHolder) {
        event.isCancelled = true
        val player = event.whoClicked as? Player ?: return
        // Clicks in the player's own inventory stay cancelled and do nothing more.
        if (event.rawSlot !in 0 until event.inventory.size) return
        // The kit is read again on each click; if it no longer exists, the menu just closes.
        val kit = service.getKit(holder.kitId) ?: run {
            player.closeInventory()
            return
        }
        when (event.rawSlot) {
            10 -> KitMenuSelectionMenu.open(player, kit, service)
            // The input must parse as a whole number of at least 0. For example, "-5" or "1.5"
            // gives null, which prompt reports as invalid without saving.
            11 -> prompt(player, kit, "Cooldown", kit.cooldownSeconds.toString()) { value -> value.toLongOrNull()?.takeIf { it >= 0L }?.let { service.updateSettings(kit.id, cooldownSeconds = it) } }
            12 -> prompt(player, kit, "Nombre visible", kit.displayName) { value -> service.updateSettings(kit.id, displayName = value) }
            13 -> {
                // Right-click edits the permission text; any other click toggles whether the
                // permission is required.
                if (event.isRightClick) {
                    prompt(player, kit, "Permiso", kit.permission) { value -> value.takeIf { it.isNotBlank() }?.let { service.updateSettings(kit.id, permission = it) } }
                } else {
                    // Each toggle flips the value of the kit as read at click time; reopen then
                    // shows the saved kit or an error.
                    reopen(player, service.updateSettings(kit.id, permissionRequired = !kit.permissionRequired))
                }
            }
            20 -> service.openItemEditor(player, kit)
            21 -> reopen(player, service.updateSettings(kit.id, autoEquip = !kit.autoEquip))
            22 -> reopen(player, service.updateSettings(kit.id, oneTime = !kit.oneTime))
            23 -> reopen(player, service.updateSettings(kit.id, clearInventory = !kit.clearInventory))
            24 -> prompt(player, kit, "Sonido al reclamar", formatSound(kit.claimSound)) { value ->
                if (value.equals("none", true) || value.equals("sin sonido", true)) {
                    service.updateClaimSound(kit.id, null)
                } else {
                    parseSound(value)?.let { service.updateClaimSound(kit.id, it) }
                }
            }
            29 -> KitDisplayItemMenu.open(player, kit, KitDisplayState.DEFAULT)
            30 -> KitDisplayItemMenu.open(player, kit, KitDisplayState.COOLDOWN)
            31 -> KitDisplayItemMenu.open(player, kit, KitDisplayState.NO_PERMISSION)
            32 -> KitDisplayItemMenu.open(player, kit, KitDisplayState.CLAIMED)
            36 -> service.returnToCurrentKitMenu(player)
        }
    }

    private fun handleSlotClick(event: InventoryClickEvent, holder: KitSlotHolder) {
        event.isCancelled = true
        val player = event.whoClicked as? Player ?: return
        val kit = service.getKit(holder.kitId) ?: run {
            player.closeInventory()
            return
        }
        // The back slot is checked first. After that, only slots listed by getKitMenuSlots for
        // this menu set a position, and any other click does nothing.
        if (event.rawSlot == holder.backSlot) {
            KitMenuSelectionMenu.open(player, kit, service)
            return
        }
        if (event.rawSlot !in service.getKitMenuSlots(holder.menuId)) return
        reopen(player, service.updateMenuPosition(holder.kitId, holder.menuId, event.rawSlot))
    }

    private fun handleMenuSelectionClick(event: InventoryClickEvent, holder: KitMenuSelectionHolder) {
        event.isCancelled = true
        val player = event.whoClicked as? Player ?: return
        val kit = service.getKit(holder.kitId) ?: run {
            player.closeInventory()
            return
        }
        if (event.rawSlot == 49) {
            service.openKitSettings(player, kit)
            return
        }
        // The raw slot is used as an index into the list of menu ids, so slot 0 picks the first
        // menu. Slots past the end of the list do nothing.
        val menuId = service.getKitMenuIds().getOrNull(event.rawSlot) ?: return
        KitSlotMenu.open(player, kit, service, menuId)
    }

    private fun handleDisplayItemClick(event: InventoryClickEvent, holder: KitDisplayItemHolder) {
        val player = event.whoClicked as? Player ?: return
        // Slot 22 acts as the back button. Closing runs onClose, which saves the editable slot and
        // reopens settings.
        if (event.rawSlot == 22) {
            event.isCancelled = true
            player.closeInventory()
            return
        }
        if (event.isShiftClick) {
            event.isCancelled = true
            if (event.rawSlot == KitDisplayItemMenu.EDITABLE_SLOT) {
                moveToPlayer(event, player)
            } else if (event.rawSlot >= event.inventory.size) {
                // With onlySlot given, exclusiveEnd is not used: a shift-click from the player's
                // inventory fills slot 13 only when it is empty.
                moveToFirstEmptyEditorSlot(event, exclusiveEnd = 14, onlySlot = KitDisplayItemMenu.EDITABLE_SLOT)
            }
            return
        }
        // Plain clicks in the player's inventory are allowed; every top slot except the editable
        // one is locked.
        if (event.rawSlot in 0 until event.inventory.size && event.rawSlot != KitDisplayItemMenu.EDITABLE_SLOT) {
            event.isCancelled = true
        }
    }

    /**
     * addItem returns whatever did not fit. Its first leftover, or null when everything fit,
     * replaces the clicked slot, so after a partial fit the rest stays in place.
     */
    private fun moveToPlayer(event: InventoryClickEvent, player: Player) {
        val item = event.currentItem ?: return
        if (item.type == Material.AIR) return
        val remaining = player.inventory.addItem(item.clone())
        event.inventory.setItem(event.rawSlot, remaining.values.firstOrNull())
    }

    /**
     * With onlySlot null, the lowest empty slot below exclusiveEnd is chosen; with onlySlot set,
     * only that slot is used, and only if it is empty. For example, editor slots 0 and 1 full
     * gives target 2. If no target is free, nothing moves; otherwise the whole stack moves and the
     * source is cleared.
     */
    private fun moveToFirstEmptyEditorSlot(event: InventoryClickEvent, exclusiveEnd: Int, onlySlot: Int? = null) {
        val item = event.currentItem ?: return
        if (item.type == Material.AIR) return
        val target = (if (onlySlot == null) {
            (0 until exclusiveEnd).firstOrNull { event.inventory.getItem(it) == null }
        } else if (event.inventory.getItem(onlySlot) == null) {
            onlySlot
        } else {
            null
        }) ?: return
        event.inventory.setItem(target, item.clone())
        event.currentItem = null
    }

    /**
     * The input is trimmed before update runs, and a null from update means the input was
     * rejected. Cancel reads the kit again so settings show the stored state; it does nothing if
     * the kit is gone.
     */
    private fun prompt(player: Player, kit: Kit, label: String, initial: String, update: (String) -> Kit?) {
        anvilInput.open(
            player = player,
            title = Text.parse("<#111827>$label <dark_gray>-</dark_gray> <#FACC15>${kit.displayName}"),
            initialText = initial,
            onComplete = { input ->
                val updated = update(input.trim())
                if (updated == null) {
                    player.sendMsg("<red>Valor inválido. No se guardaron cambios.</red>")
                } else {
                    service.openKitSettings(player, updated)
                }
            },
            onCancel = { service.getKit(kit.id)?.let { service.openKitSettings(player, it) } }
        )
    }

    /**
     * A null kit means the service did not save the change, so an error is shown and no menu
     * opens.
     */
    private fun reopen(player: Player, kit: Kit?) {
        if (kit == null) {
            player.sendMsg("<red>No se pudo guardar la configuración.</red>")
        } else {
            service.openKitSettings(player, kit)
        }
    }
}
