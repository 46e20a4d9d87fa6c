/*
 * Builds the in-game admin editor for AFK zones out of chest screens and chat prompts, and passes
 * every edit to AfkZoneService. The zone list, zone settings, sound and delete-confirm screens are
 * Menu objects whose items carry their own click lambdas. The item-rewards and command-rewards
 * screens are raw inventories tagged by custom holders and are driven by the onClick, onDrag and
 * onClose listeners. Text input goes through prompt, which stores a save/after pair in
 * chatPrompts, closes the inventory and waits for the player's next chat line; onChatInput then
 * runs both on the player's scheduler. openEditor, openRewards and openCommandRewards look the
 * zone up again by name, so a zone deleted in the meantime falls back to the list.
 */
package org.bralevan.axoutils.modules.afkzone

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.kyori.adventure.text.Component
import org.bralevan.axoutils.core.config.localized
import org.bralevan.axoutils.core.menu.Menu
import org.bralevan.axoutils.core.menu.MenuItem
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.core.text.Text
import org.bralevan.axoutils.core.text.sendMsg
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.Registry
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryAction
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.inventory.ItemStack

/**
 * Its event handlers act only on inventories whose holder is one of the two reward holder types,
 * and on chat from players with a pending prompt.
 */
class AfkZoneEditor(
    private val service: AfkZoneService,
    private val scheduler: Scheduler
) : Listener {

    /**
     * Pending chat prompts keyed by player UUID, at most one per player. It is a concurrent map
     * because onChatInput runs on the async chat thread while prompt writes from click handlers.
     * An entry lives until that player's next chat message.
     */
    private val chatPrompts = ConcurrentHashMap<UUID, AfkZoneChatPrompt>()

    fun openMain(player: Player) = openMain(player, 0)

    /**
     * Shows 21 zones per page, sorted case-insensitively by name. The page count is
     * ceil(max(n,1)/21): 0 zones give 1 page, 21 give 1 and 22 give 2. The requested page is
     * clamped, so "previous" on page 0 or "next" on the last page just redraws the same page.
     */
    private fun openMain(player: Player, requestedPage: Int) {
        val menu = Menu(Text.parse(localized(null, "localized_extra.afkzone_afkzoneeditor.m001")), 54)
        menu.fillEmpty(button(Material.BLACK_STAINED_GLASS_PANE, " "))

        val slots = listOf(
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
        )
        val zones = service.getZones().sortedBy { it.name.lowercase() }
        val pages = ((zones.size.coerceAtLeast(1) + slots.size - 1) / slots.size)
        val page = requestedPage.coerceIn(0, pages - 1)
        val pageZones = zones.drop(page * slots.size).take(slots.size)
        // Right-click asks for deletion, with cancel returning to this list; any other click opens
        // the zone editor.
        pageZones.forEachIndexed { index, zone ->
            menu.setItem(slots[index], MenuItem(zoneOverview(zone)) { viewer, click ->
                if (click.isRightClick) openDeleteConfirm(viewer, zone, true)
                else openEditor(viewer, zone)
            })
        }

        menu.setItem(47, MenuItem(button(Material.SPECTRAL_ARROW, localized(null, "code_texts.afkzone_afkzoneeditor.m001"))) { viewer, _ ->
            openMain(viewer, page - 1)
        })
        menu.setItem(49, MenuItem(button(Material.BLAZE_ROD,
            localized(null, "code_texts.afkzone_afkzoneeditor.m002"),
            listOf(localized(null, "code_texts.afkzone_afkzoneeditor.m003"), localized(null, "code_texts.afkzone_afkzoneeditor.m004"))
        )) { viewer, _ ->
            viewer.closeInventory()
            // The callback asks the player for a name, suggesting "afk-zone". after runs whatever
            // the outcome, including a cancelled prompt, so the selection is always cleared before
            // the list reopens.
            service.beginCreateSelection(viewer) { player, _, _ ->
                prompt(player, localized(player, "editor_labels.zone-name"), "afk-zone",
                    save = { name -> service.createZone(player, name) },
                    after = {
                        service.clearSelection(player)
                        openMain(player)
                    }
                )
            }
        })
        // The label uses one-based numbering, e.g. internal page 0 of 2 pages reads as 1 of 2.
        menu.setItem(51, MenuItem(button(Material.SPECTRAL_ARROW, localized(null, "code_texts.afkzone_afkzoneeditor.m005", "arg0" to page + 1, "arg1" to pages))) { viewer, _ ->
            openMain(viewer, page + 1)
        })
        menu.setItem(53, MenuItem(button(Material.BARRIER, localized(null, "code_texts.afkzone_afkzoneeditor.m006"))) { viewer, _ -> viewer.closeInventory() })
        menu.open(player)
    }

    fun openEditor(player: Player, zone: AfkZone) {
        // Re-reads the zone by name so the screen shows stored values; if the zone no longer
        // exists, the list opens instead.
        val current = service.getZone(zone.name) ?: return openMain(player)
        val menu = Menu(Text.parse(localized(null, "localized_extra.afkzone_afkzoneeditor.m002", "arg0" to current.name)), 45)
        menu.fillEmpty(button(Material.GRAY_STAINED_GLASS_PANE, " "))

        menu.setItem(10, MenuItem(button(
            Material.CLOCK,
            localized(null, "code_texts.afkzone_afkzoneeditor.m007"),
            listOf(
                localized(null, "code_texts.afkzone_afkzoneeditor.m008", "arg0" to current.rewardIntervalSeconds),
                localized(null, "code_texts.afkzone_afkzoneeditor.m009")
            )
        )) { viewer, _ ->
            prompt(viewer, localized(viewer, "editor_labels.interval-seconds"), current.rewardIntervalSeconds.toString(),
                save = { input -> input.toIntOrNull()?.let { service.updateInterval(current, it) } != null },
                after = { openEditor(viewer, current) }
            )
        })

        // Item and command rewards are counted separately from the same reward list.
        val rewardsIcon = button(Material.CHEST, localized(null, "code_texts.afkzone_afkzoneeditor.m010"), listOf(
            localized(null, "code_texts.afkzone_afkzoneeditor.m011", "arg0" to service.getZoneRewards(current).count { it is AfkZoneReward.Item }),
            localized(null, "code_texts.afkzone_afkzoneeditor.m012", "arg0" to service.getZoneRewards(current).count { it is AfkZoneReward.Command }),
            localized(null, "code_texts.afkzone_afkzoneeditor.m013")
        ))
        menu.setItem(12, MenuItem(rewardsIcon) { viewer, _ -> openRewards(viewer, current) })

        menu.setItem(14, MenuItem(button(Material.GOLDEN_AXE,
            localized(null, "code_texts.afkzone_afkzoneeditor.m014"),
            listOf(localized(null, "code_texts.afkzone_afkzoneeditor.m015"), localized(null, "code_texts.afkzone_afkzoneeditor.m016"))
        )) { viewer, _ ->
            viewer.closeInventory()
            // The inventory is closed because resizing continues through service.beginResize
            // rather than in this menu.
            service.beginResize(viewer, current)
        })

        menu.setItem(16, MenuItem(button(Material.NOTE_BLOCK,
            localized(null, "code_texts.afkzone_afkzoneeditor.m017"),
            listOf(localized(null, "code_texts.afkzone_afkzoneeditor.m018", "arg0" to soundLabel(current)), localized(null, "code_texts.afkzone_afkzoneeditor.m019"))
        )) { viewer, _ -> openSound(viewer, current) })

        menu.setItem(29, MenuItem(button(
            if (current.enabled) Material.LIME_DYE else Material.GRAY_DYE,
            if (current.enabled) localized(null, "code_texts.afkzone_afkzoneeditor.m020") else localized(null, "code_texts.afkzone_afkzoneeditor.m021"),
            listOf(localized(null, "code_texts.afkzone_afkzoneeditor.m022"))
        )) { viewer, _ ->
            service.toggleZone(current)
            // Reopening rebuilds the menu from the stored zone, so the dye colour and label follow
            // the toggled state.
            openEditor(viewer, current)
        })

        menu.setItem(31, MenuItem(button(Material.BARRIER,
            localized(null, "code_texts.afkzone_afkzoneeditor.m023"),
            listOf(localized(null, "code_texts.afkzone_afkzoneeditor.m024"))
        )) { viewer, _ -> openDeleteConfirm(viewer, current, false) })

        menu.setItem(36, MenuItem(button(Material.ARROW, localized(null, "code_texts.afkzone_afkzoneeditor.m025"))) { viewer, _ -> openMain(viewer) })
        menu.open(player)
    }

    private fun openSound(player: Player, zone: AfkZone) {
        val menu = Menu(Text.parse(localized(null, "localized_extra.afkzone_afkzoneeditor.m003", "arg0" to zone.name)), 45)
        menu.fillEmpty(button(Material.GRAY_STAINED_GLASS_PANE, " "))
        menu.setItem(11, MenuItem(button(Material.NOTE_BLOCK,
            localized(null, "code_texts.afkzone_afkzoneeditor.m026"),
            listOf(localized(null, "code_texts.afkzone_afkzoneeditor.m027", "arg0" to (zone.rewardSound ?: localized(null, "editor_labels.disabled"))), localized(null, "code_texts.afkzone_afkzoneeditor.m028"))
        )) { viewer, _ ->
            prompt(viewer, localized(viewer, "editor_labels.sound-off"), zone.rewardSound ?: "NONE",
                save = { input ->
                    val sound = if (input.equals("none", ignoreCase = true)) null else resolveSound(input)
                    if (sound == null && !input.equals("none", ignoreCase = true)) false
                    else {
                        service.updateSound(zone, sound)
                        true
                    }
                },
                after = { openSound(viewer, zone) }
            )
        })
        // Volume accepts 0.0 to 10.0 inclusive. Unparsable or out-of-range text, such as "abc" or
        // "11", returns false and keeps the current sound settings.
        menu.setItem(13, MenuItem(button(Material.ORANGE_DYE,
            localized(null, "code_texts.afkzone_afkzoneeditor.m029"),
            listOf(localized(null, "code_texts.afkzone_afkzoneeditor.m018", "arg0" to zone.rewardSoundVolume))
        )) { viewer, _ ->
            prompt(viewer, localized(viewer, "editor_labels.volume"), zone.rewardSoundVolume.toString(),
                save = { input -> input.toFloatOrNull()?.takeIf { it in 0.0f..10.0f }?.let { service.updateSound(zone, zone.rewardSound, it, zone.rewardSoundPitch) } != null },
                after = { openSound(viewer, zone) }
            )
        })
        // Pitch accepts 0.0 to 2.0 inclusive. For example, "2.5" is rejected while "2" is stored
        // with the current sound and volume.
        menu.setItem(15, MenuItem(button(Material.PURPLE_DYE,
            localized(null, "code_texts.afkzone_afkzoneeditor.m030"),
            listOf(localized(null, "code_texts.afkzone_afkzoneeditor.m018", "arg0" to zone.rewardSoundPitch))
        )) { viewer, _ ->
            prompt(viewer, localized(viewer, "editor_labels.pitch"), zone.rewardSoundPitch.toString(),
                save = { input -> input.toFloatOrNull()?.takeIf { it in 0.0f..2.0f }?.let { service.updateSound(zone, zone.rewardSound, zone.rewardSoundVolume, it) } != null },
                after = { openSound(viewer, zone) }
            )
        })
        // Turns the sound off directly through the same updateSound path, without prompting.
        menu.setItem(31, MenuItem(button(Material.REDSTONE,
            localized(null, "code_texts.afkzone_afkzoneeditor.m031")
        )) { viewer, _ ->
            service.updateSound(zone, null)
            openSound(viewer, zone)
        })
        menu.setItem(36, MenuItem(button(Material.ARROW, localized(null, "code_texts.afkzone_afkzoneeditor.m025"))) { viewer, _ -> openEditor(viewer, zone) })
        menu.open(player)
    }

    fun openRewards(player: Player, zone: AfkZone) {
        val live = service.getZone(zone.name) ?: return openMain(player)
        // onClick, onDrag and onClose recognise this screen through its holder type and read the
        // zone name from it.
        val holder = AfkRewardsHolder(live.name)
        val inventory = createInventory(holder, 54, localized(null, "code_texts.afkzone_afkzoneeditor.m032", "arg0" to live.name))
        holder.bind(inventory)

        // Only item rewards go into the grid, capped at the number of reward slots. Stacks are
        // cloned, so moving items in the GUI does not touch the stored objects; the stored list is
        // replaced only in onClose.
        service.getZoneRewards(live)
            .filterIsInstance<AfkZoneReward.Item>()
            .take(PHYSICAL_REWARD_SLOTS.size)
            .forEachIndexed { index, reward ->
                inventory.setItem(PHYSICAL_REWARD_SLOTS.elementAt(index), reward.stack.clone())
            }

        // Slots 45 and 50 both lead back to the zone editor and slot 49 opens the command list.
        // handleRewardsClick matches these same numbers, so a button move must change both places.
        inventory.setItem(45, button(Material.ARROW, localized(null, "code_texts.afkzone_afkzoneeditor.m033")))
        inventory.setItem(49, button(Material.COMMAND_BLOCK,
            localized(null, "code_texts.afkzone_afkzoneeditor.m034"),
            listOf(localized(null, "code_texts.afkzone_afkzoneeditor.m035"))
        ))
        inventory.setItem(50, button(Material.EMERALD, localized(null, "code_texts.afkzone_afkzoneeditor.m036")))
        (46..53).filter { it !in setOf(49, 50) }.forEach { inventory.setItem(it, button(Material.BLACK_STAINED_GLASS_PANE, " ")) }
        player.openInventory(inventory)
    }

    /**
     * Uses its own holder, which records the clamped page so clicks know which page they hit. Page
     * count and clamping follow the same ceiling rule as the zone list, with
     * COMMAND_LIST_SLOTS.size per page.
     */
    private fun openCommandRewards(player: Player, zone: AfkZone, requestedPage: Int = 0) {
        val live = service.getZone(zone.name) ?: return openMain(player)
        val commands = service.getZoneRewards(live).filterIsInstance<AfkZoneReward.Command>()
        val pages = ((commands.size.coerceAtLeast(1) + COMMAND_LIST_SLOTS.size - 1) / COMMAND_LIST_SLOTS.size)
        val page = requestedPage.coerceIn(0, pages - 1)
        val holder = AfkCommandRewardsHolder(live.name, page)
        val inventory = createInventory(holder, 54, localized(null, "code_texts.afkzone_afkzoneeditor.m037", "arg0" to live.name, "arg1" to (page + 1), "arg2" to pages))
        holder.bind(inventory)

        // Each command on the current page is shown as a paper item carrying its text.
        commands.drop(page * COMMAND_LIST_SLOTS.size).take(COMMAND_LIST_SLOTS.size).forEachIndexed { index, command ->
            inventory.setItem(COMMAND_LIST_SLOTS[index], commandPaper(command.command))
        }
        inventory.setItem(45, button(Material.ARROW, localized(null, "code_texts.afkzone_afkzoneeditor.m038")))
        inventory.setItem(48, button(Material.SPECTRAL_ARROW, localized(null, "code_texts.afkzone_afkzoneeditor.m001")))
        inventory.setItem(49, button(Material.COMMAND_BLOCK,
            localized(null, "code_texts.afkzone_afkzoneeditor.m039"),
            listOf(localized(null, "code_texts.afkzone_afkzoneeditor.m040"))
        ))
        inventory.setItem(50, button(Material.SPECTRAL_ARROW, localized(null, "code_texts.afkzone_afkzoneeditor.m041")))
        (45..53).filter { it !in setOf(45, 48, 49, 50) }.forEach { inventory.setItem(it, button(Material.BLACK_STAINED_GLASS_PANE, " ")) }
        player.openInventory(inventory)
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onClick(event: InventoryClickEvent) {
        // Only the two reward holder types are handled; clicks in any other inventory pass through
        // untouched.
        when (val holder = event.inventory.holder) {
            is AfkRewardsHolder -> handleRewardsClick(event, holder)
            is AfkCommandRewardsHolder -> handleCommandsClick(event, holder)
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onDrag(event: InventoryDragEvent) {
        if (event.inventory.holder !is AfkRewardsHolder) return
        // A drag that touches any top-inventory slot outside the reward grid is cancelled. Drags
        // that stay in the grid or in the player's own inventory (raw slots at or above the top
        // size) go through.
        if (event.rawSlots.any { it in 0 until event.inventory.size && it !in PHYSICAL_REWARD_SLOTS }) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onChatInput(event: AsyncPlayerChatEvent) {
        val player = event.player
        // remove both fetches and consumes the prompt, so it is handled once; players without a
        // pending prompt chat normally.
        val prompt = chatPrompts.remove(player.uniqueId) ?: return
        // Cancelled so the typed answer is not broadcast as chat.
        event.isCancelled = true
        val input = event.message.trim()

        // save and after run on the player's scheduler rather than the async chat thread, since
        // they call the service and open menus.
        scheduler.runAt(player) {
            // Typing "cancelar" in any case abandons the prompt without calling save; after still
            // runs.
            if (input.equals("cancelar", ignoreCase = true)) {
                player.sendMsg(localized(player, "localized.afkzone_afkzoneeditor.m001", "arg0" to prompt.label))
            } else {
                // An exception thrown by save counts as a failed save.
                val saved = runCatching { prompt.save(input) }.getOrDefault(false)
                if (saved) player.sendMsg(localized(player, "localized.afkzone_afkzoneeditor.m002", "arg0" to prompt.label))
                else player.sendMsg(localized(player, "localized.afkzone_afkzoneeditor.m003"))
            }
            // after runs in every branch, so the player is always taken back to a menu, or the
            // creation selection is cleared.
            prompt.after()
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onClose(event: InventoryCloseEvent) {
        // Runs for any close of the rewards screen, including closes caused by its buttons or by
        // prompt. Every non-empty reward slot, in slot order, replaces the zone's item rewards; if
        // the zone is gone, nothing is saved.
        val holder = event.inventory.holder as? AfkRewardsHolder ?: return
        val zone = service.getZone(holder.zoneName) ?: return
        val items = PHYSICAL_REWARD_SLOTS.mapNotNull { event.inventory.getItem(it) }
        service.replaceItemRewards(zone, items)
    }

    private fun handleRewardsClick(event: InventoryClickEvent, holder: AfkRewardsHolder) {
        val player = event.whoClicked as? Player ?: return
        val zone = service.getZone(holder.zoneName) ?: run {
            player.closeInventory()
            return
        }
        val slot = event.rawSlot
        // Double-click collect is blocked because it could gather matching items from anywhere in
        // the view, including button slots.
        if (event.action == InventoryAction.COLLECT_TO_CURSOR) {
            event.isCancelled = true
            return
        }
        // Reward slots behave like a normal chest, so clicks there are left uncancelled.
        if (slot in PHYSICAL_REWARD_SLOTS) return

        // Raw slots at or beyond the top size belong to the player's inventory. Only shift-clicks
        // there are taken over, so moved items land only in reward slots; other clicks proceed
        // normally.
        if (slot >= event.inventory.size) {
            if (event.isShiftClick) {
                event.isCancelled = true
                moveFromPlayerToRewards(event, event.inventory)
            }
            return
        }

        // Every other top slot is a button or filler and must not be taken.
        event.isCancelled = true
        when (slot) {
            45 -> {
                // Closing first triggers onClose, which saves the grid. The next screen opens one
                // tick later, outside this click event.
                player.closeInventory()
                scheduler.runLaterAt(player, 1L) { openEditor(player, zone) }
            }
            49 -> {
                player.closeInventory()
                scheduler.runLaterAt(player, 1L) { openCommandRewards(player, zone) }
            }
            50 -> {
                player.closeInventory()
                scheduler.runLaterAt(player, 1L) { openEditor(player, zone) }
            }
        }
    }

    private fun handleCommandsClick(event: InventoryClickEvent, holder: AfkCommandRewardsHolder) {
        val player = event.whoClicked as? Player ?: return
        val zone = service.getZone(holder.zoneName) ?: run {
            player.closeInventory()
            return
        }
        // The whole command screen is read-only; only the slot numbers act as buttons.
        event.isCancelled = true
        val slot = event.rawSlot

        when {
            slot == 45 -> openRewards(player, zone)
            // An out-of-range page is clamped inside openCommandRewards, so paging past either end
            // redraws the nearest page.
            slot == 48 -> openCommandRewards(player, zone, holder.page - 1)
            slot == 50 -> openCommandRewards(player, zone, holder.page + 1)
            // The initial text is only an example command shown to the player. Success is decided
            // by addCommandReward's result.
            slot == 49 -> prompt(player, localized(player, "editor_labels.reward-command"), "give %player% diamond 1",
                save = { input -> service.addCommandReward(zone, input) },
                after = { openCommandRewards(player, zone, holder.page) }
            )
            // Right-click opens the removal confirm; other clicks echo the command text to the
            // player in chat.
            slot in COMMAND_LIST_SLOTS -> {
                val commands = service.getZoneRewards(zone).filterIsInstance<AfkZoneReward.Command>()
                val command = commands.getOrNull(holder.page * COMMAND_LIST_SLOTS.size + event.rawSlot) ?: return
                if (event.click.isRightClick) openCommandDeleteConfirm(player, zone, command, holder.page)
                else player.sendMsg(localized(player, "localized.afkzone_afkzoneeditor.m004", "arg0" to command.command))
            }
        }
    }

    /**
     * Replaces the default shift-click move for items going from the player's inventory into the
     * reward grid.
     */
    private fun moveFromPlayerToRewards(event: InventoryClickEvent, inventory: Inventory) {
        // For an empty or air slot nothing moves, and the click stays cancelled.
        val current = event.currentItem?.takeIf { it.type != Material.AIR } ?: return
        var remaining = current.clone()

        for (slot in PHYSICAL_REWARD_SLOTS) {
            val existing = inventory.getItem(slot) ?: continue
            // Similar stacks in the reward slots are topped up first. For example, shift-clicking
            // 40 items while a reward slot holds 50 of the same item with max 64 moves 14 there
            // and leaves 26.
            if (existing.isSimilar(remaining) && existing.amount < existing.maxStackSize) {
                val move = minOf(existing.maxStackSize - existing.amount, remaining.amount)
                existing.amount += move
                remaining.amount -= move
                inventory.setItem(slot, existing)
            }
        }

        // Any leftover goes whole into the first empty reward slot. With no empty slot, it stays
        // with the player.
        PHYSICAL_REWARD_SLOTS.firstOrNull { inventory.getItem(it) == null }?.let { slot ->
            if (remaining.amount > 0) {
                inventory.setItem(slot, remaining)
                remaining = ItemStack(Material.AIR)
            }
        }
        // Writing back currentItem updates the clicked player slot: cleared when everything moved,
        // otherwise left holding the remainder, e.g. 26.
        event.currentItem = if (remaining.type == Material.AIR || remaining.amount <= 0) null else remaining
    }

    /**
     * returnToMain decides where cancel leads: the list when opened by right-click there, or the
     * zone editor.
     */
    private fun openDeleteConfirm(player: Player, zone: AfkZone, returnToMain: Boolean) {
        val menu = Menu(Text.parse(localized(null, "localized_extra.afkzone_afkzoneeditor.m004", "arg0" to zone.name)), 27)
        menu.fillEmpty(button(Material.GRAY_STAINED_GLASS_PANE, " "))
        menu.setItem(11, MenuItem(button(Material.LIME_WOOL, localized(null, "code_texts.afkzone_afkzoneeditor.m042"))) { viewer, _ ->
            service.deleteZone(zone.name)
            viewer.sendMsg(localized(viewer, "localized.afkzone_afkzoneeditor.m005", "arg0" to zone.name))
            openMain(viewer)
        })
        menu.setItem(15, MenuItem(button(Material.RED_WOOL, localized(null, "code_texts.afkzone_afkzoneeditor.m043"))) { viewer, _ ->
            if (returnToMain) openMain(viewer) else openEditor(viewer, zone)
        })
        menu.open(player)
    }

    /**
     * Removal goes by the reward's id. Both buttons return to the same command page, which is
     * clamped if it no longer exists.
     */
    private fun openCommandDeleteConfirm(player: Player, zone: AfkZone, command: AfkZoneReward.Command, page: Int) {
        val menu = Menu(Text.parse(localized(null, "localized_extra.afkzone_afkzoneeditor.m005")), 27)
        menu.fillEmpty(button(Material.GRAY_STAINED_GLASS_PANE, " "))
        menu.setItem(11, MenuItem(button(Material.LIME_WOOL, localized(null, "code_texts.afkzone_afkzoneeditor.m042"))) { viewer, _ ->
            service.removeCommandReward(zone, command.id)
            openCommandRewards(viewer, zone, page)
        })
        menu.setItem(15, MenuItem(button(Material.RED_WOOL, localized(null, "code_texts.afkzone_afkzoneeditor.m043"))) { viewer, _ ->
            openCommandRewards(viewer, zone, page)
        })
        menu.open(player)
    }

    /**
     * Overwrites any earlier pending prompt for this player. Closing the inventory means an open
     * rewards screen is saved by onClose before the chat wait begins.
     */
    private fun prompt(player: Player, label: String, initial: String, save: (String) -> Boolean, after: () -> Unit) {
        chatPrompts[player.uniqueId] = AfkZoneChatPrompt(label, save, after)
        player.closeInventory()
        player.sendMsg(localized(player, "localized.afkzone_afkzoneeditor.m006", "arg0" to label))
        // Shows the current or suggested value so the player has a starting point to type from.
        player.sendMsg(localized(player, "localized.afkzone_afkzoneeditor.m007", "arg0" to initial))
    }

    /**
     * Zone list icon: a beacon when enabled, otherwise a redstone block. The lore shows world,
     * interval, total reward count, status and the minimum corner truncated to integers.
     */
    private fun zoneOverview(zone: AfkZone): ItemStack = button(
        if (zone.enabled) Material.BEACON else Material.REDSTONE_BLOCK,
        localized(null, "code_texts.afkzone_afkzoneeditor.m044", "arg0" to zone.name),
        listOf(
            localized(null, "code_texts.afkzone_afkzoneeditor.m045", "arg0" to zone.world),
            localized(null, "code_texts.afkzone_afkzoneeditor.m046", "arg0" to zone.rewardIntervalSeconds),
            localized(null, "code_texts.afkzone_afkzoneeditor.m047", "arg0" to service.getZoneRewards(zone).size),
            localized(null, "code_texts.afkzone_afkzoneeditor.m048", "arg0" to localized(null, if (zone.enabled) "editor_labels.zone-active" else "editor_labels.zone-inactive")),
            localized(null, "code_texts.afkzone_afkzoneeditor.m049", "arg0" to zone.minX.toInt(), "arg1" to zone.minY.toInt(), "arg2" to zone.minZ.toInt()),
            "",
            localized(null, "code_texts.afkzone_afkzoneeditor.m050"),
            localized(null, "code_texts.afkzone_afkzoneeditor.m051")
        )
    )

    /**
     * Display item for one command reward, with the command text in its lore.
     */
    private fun commandPaper(command: String): ItemStack = button(Material.PAPER,
        localized(null, "code_texts.afkzone_afkzoneeditor.m052"),
        listOf(
            localized(null, "code_texts.afkzone_afkzoneeditor.m053"),
            localized(null, "code_texts.afkzone_afkzoneeditor.m054", "arg0" to command),
            "",
            localized(null, "code_texts.afkzone_afkzoneeditor.m055"),
            localized(null, "code_texts.afkzone_afkzoneeditor.m056")
        )
    )

    /**
     * Sound name followed by volume and pitch in gray markup, or a localized fallback when no
     * sound is set.
     */
    private fun soundLabel(zone: AfkZone): String = zone.rewardSound?.let {
        "$it <gray>(${zone.rewardSoundVolume}, ${zone.rewardSoundPitch})</gray>"
    } ?: localized(null, "code_texts.afkzone_afkzoneeditor.m057")

    /**
     * Accepts a key in any case, with or without the "minecraft:" prefix, using dots or
     * underscores. For example, "ENTITY_PLAYER_LEVELUP" becomes "entity_player_levelup", which
     * matches a key "entity.player.levelup" once its dots become underscores. Returns the full key
     * string of the first match, or null.
     */
    private fun resolveSound(input: String): String? {
        val normalized = input.trim().lowercase().removePrefix("minecraft:")
        return Registry.SOUND_EVENT.firstOrNull { sound ->
            val key = Registry.SOUND_EVENT.getKey(sound)?.toString()?.lowercase()?.removePrefix("minecraft:") ?: return@firstOrNull false
            key == normalized || key.replace('.', '_') == normalized
        }?.let { Registry.SOUND_EVENT.getKey(it)?.toString() }
    }

    // Uses the Component-title overload when the server has it, otherwise the legacy String-title one.
    private fun createInventory(holder: InventoryHolder, size: Int, title: String): Inventory {
        val component = Text.parse(title)
        return runCatching {
            // first throws when no such overload exists, and runCatching turns that, or a failed
            // invoke, into the fallback below.
            val method = Bukkit::class.java.methods.first { method ->
                method.name == "createInventory" &&
                    method.parameterTypes.contentEquals(arrayOf(InventoryHolder::class.java, Int::class.javaPrimitiveType, Component::class.java))
            }
            method.invoke(null, holder, size, component) as Inventory
        }.getOrElse {
            // The fallback needs a plain String title, so the parsed component is converted back
            // to legacy text.
            val method = Bukkit::class.java.getMethod("createInventory", InventoryHolder::class.java, Int::class.javaPrimitiveType, String::class.java)
            method.invoke(null, holder, size, Text.toLegacy(component)) as Inventory
        }
    }
}
