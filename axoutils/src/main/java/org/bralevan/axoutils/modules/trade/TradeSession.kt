/*
 * Runs a two-player item trade in one 54-slot chest view that both players have open, where the
 * left 4x4 block holds player1's offer and the right 4x4 block holds player2's. Each player
 * toggles a confirm button, and when both are ready a scheduled countdown swaps the two offers.
 * Any item change clears both ready flags and stops a pending countdown by bumping a shared token.
 * Completion and cancellation are guarded by atomic flags and both end by closing the views and
 * calling onEnd. Construction builds the GUI, and start() must then be called to show it.
 */
package org.bralevan.axoutils.modules.trade

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.core.text.Text
import org.bralevan.axoutils.core.text.sendMsg
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.Sound
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack

/**
 * onEnd receives this session at the end of both completeTrade and cancelTrade, after both views
 * are closed.
 */
class TradeSession(
    val player1: Player,
    val player2: Player,
    private val scheduler: Scheduler,
    private val onEnd: (TradeSession) -> Unit
) {
    /**
     * 54 slots form six rows of nine, so slot = row * 9 + column; the null holder means no block
     * or entity owns this inventory.
     */
    val inventory: Inventory = Bukkit.createInventory(null, 54, 
        Text.parse("<gradient:#A855F7:#38BDF8><bold>Intercambio:</bold></gradient> <gray>${player1.name} ⇄ ${player2.name}</gray>")
    )
    
    /**
     * Outside code can read the flags, but only toggleConfirm and onItemChange change them.
     */
    var p1Ready = false
        private set
    var p2Ready = false
        private set

    /**
     * isCompleted gates completeTrade and is also checked by cancelTrade; isCancelled gates
     * cancelTrade and stops the countdown steps.
     */
    private val isCompleted = AtomicBoolean(false)
    private val isCancelled = AtomicBoolean(false)
    private val countdownActive = AtomicBoolean(false)
    /**
     * Every start and every cancel increments this token, and each countdown keeps the value it
     * started with, so a pending step from an older countdown returns without acting.
     */
    private var countdownToken = 0
    
    init {
        setupGui()
    }

    /**
     * Both players get the same Inventory object, so each sees the other's offer change live.
     */
    fun start() {
        player1.openInventory(inventory)
        player2.openInventory(inventory)
    }

    private fun setupGui() {
        // Fillers
        val separatorGlass = ItemStack(Material.GRAY_STAINED_GLASS_PANE).apply {
            itemMeta = itemMeta.apply { displayName(Text.parse("<dark_gray>|</dark_gray>")) }
        }
        SEPARATOR_SLOTS.forEach { inventory.setItem(it, separatorGlass) }

        // Bottom empty slots fillers
        val emptyGlass = ItemStack(Material.BLACK_STAINED_GLASS_PANE).apply {
            itemMeta = itemMeta.apply { displayName(Text.parse(" ")) }
        }
        // These are the bottom two rows minus the status slots (36, 44), confirm slots (45, 53),
        // info slot (40) and cancel slot (49).
        listOf(37, 38, 39, 41, 42, 43, 46, 47, 48, 50, 51, 52).forEach { slot ->
            inventory.setItem(slot, emptyGlass)
        }

        // Cancel Button
        val cancelButton = ItemStack(Material.BARRIER).apply {
            itemMeta = itemMeta.apply { 
                displayName(Text.parse("<#F87171><bold>Cancelar Intercambio</bold></#F87171>")) 
            }
        }
        // CANCEL_SLOT 49 is also in SEPARATOR_SLOTS, so this must come after the separator loop or
        // the glass would replace the button; INFO_SLOT 40 is overwritten the same way by
        // updateButtons below.
        inventory.setItem(CANCEL_SLOT, cancelButton)

        updateButtons()
    }

    /**
     * Rebuilds both status panes and both confirm buttons from the current flags on every call.
     */
    fun updateButtons() {
        // Status Glass for P1
        val p1Glass = if (p1Ready) {
            createItem(Material.LIME_STAINED_GLASS_PANE, "<#86EFAC><bold>${player1.name}: ¡Listo!</bold></#86EFAC>")
        } else {
            createItem(Material.RED_STAINED_GLASS_PANE, "<#FCA5A5>${player1.name}: Modificando oferta...</#FCA5A5>")
        }
        inventory.setItem(P1_STATUS_SLOT, p1Glass)

        // Status Glass for P2
        val p2Glass = if (p2Ready) {
            createItem(Material.LIME_STAINED_GLASS_PANE, "<#86EFAC><bold>${player2.name}: ¡Listo!</bold></#86EFAC>")
        } else {
            createItem(Material.RED_STAINED_GLASS_PANE, "<#FCA5A5>${player2.name}: Modificando oferta...</#FCA5A5>")
        }
        inventory.setItem(P2_STATUS_SLOT, p2Glass)

        // Confirm Button for P1
        val p1Button = if (p1Ready) {
            createItem(Material.LIME_TERRACOTTA, "<#86EFAC><bold>¡Confirmado!</bold></#86EFAC>", listOf("<gray>Haz clic para desmarcar</gray>"))
        } else {
            createItem(Material.RED_TERRACOTTA, "<#F87171><bold>Confirmar Oferta</bold></#F87171>", listOf("<gray>Haz clic cuando estés listo</gray>"))
        }
        inventory.setItem(P1_CONFIRM_SLOT, p1Button)

        // Confirm Button for P2
        val p2Button = if (p2Ready) {
            createItem(Material.LIME_TERRACOTTA, "<#86EFAC><bold>¡Confirmado!</bold></#86EFAC>", listOf("<gray>Haz clic para desmarcar</gray>"))
        } else {
            createItem(Material.RED_TERRACOTTA, "<#F87171><bold>Confirmar Oferta</bold></#F87171>", listOf("<gray>Haz clic cuando estés listo</gray>"))
        }
        inventory.setItem(P2_CONFIRM_SLOT, p2Button)

        // Info text
        if (!p1Ready || !p2Ready) {
            val infoItem = createItem(Material.CLOCK, "<yellow>Esperando confirmación...</yellow>")
            inventory.setItem(INFO_SLOT, infoItem)
        }
    }

    /**
     * Does nothing when neither player is ready, so ordinary edits before any confirmation make no
     * sound and leave the countdown state alone.
     */
    fun onItemChange() {
        if (p1Ready || p2Ready) {
            p1Ready = false
            p2Ready = false
            cancelCountdown()
            updateButtons()
            
            // Notify changes
            player1.playSound(player1.location, Sound.UI_BUTTON_CLICK, 0.5f, 0.8f)
            player2.playSound(player2.location, Sound.UI_BUTTON_CLICK, 0.5f, 0.8f)
        }
    }

    fun toggleConfirm(player: Player) {
        // Players are matched by uniqueId; a player who is neither trader changes no flag, but the
        // buttons are still redrawn and the sounds still play.
        when (player.uniqueId) {
            player1.uniqueId -> p1Ready = !p1Ready
            player2.uniqueId -> p2Ready = !p2Ready
        }
        updateButtons()
        
        player1.playSound(player1.location, Sound.UI_BUTTON_CLICK, 0.8f, 1.2f)
        player2.playSound(player2.location, Sound.UI_BUTTON_CLICK, 0.8f, 1.2f)

        // Cancelling here makes any countdown in progress stop when one player unconfirms.
        if (p1Ready && p2Ready) {
            startCountdown()
        } else {
            cancelCountdown()
        }
    }

    private fun startCountdown() {
        countdownActive.set(true)
        countdownToken++
        val current = countdownToken
        val seconds = AtomicInteger(3)

        // With a 20-tick step the runs show 3, 2 and 1, and the fourth run completes the trade.
        // Each run schedules the next, so the task ends with its countdown.
        fun step() {
            // Stale or interrupted countdowns do nothing
            if (!countdownActive.get() || current != countdownToken || !p1Ready || !p2Ready || isCompleted.get() || isCancelled.get()) {
                return
            }

            // getAndDecrement returns the value before decrementing, so the runs see 3, 2, 1 and
            // then 0, and the 0 run completes the trade.
            val sec = seconds.getAndDecrement()
            if (sec > 0) {
                // Update center clock with countdown
                val countdownItem = createItem(Material.EMERALD, "<#86EFAC><bold>Intercambiando en $sec...</bold></#86EFAC>")
                inventory.setItem(INFO_SLOT, countdownItem)
                
                player1.playSound(player1.location, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.5f)
                player2.playSound(player2.location, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.5f)
                scheduler.runLaterSync(20L) { step() }
            } else {
                countdownActive.set(false)
                completeTrade()
            }
        }
        // The first step also goes through the scheduler, with no delay, instead of being called
        // directly.
        scheduler.runLaterSync(0L) { step() }
    }

    /**
     * Scheduled steps are not removed; the changed token and cleared flag make them return when
     * they run.
     */
    private fun cancelCountdown() {
        countdownActive.set(false)
        countdownToken++
    }

    private fun completeTrade() {
        // Only the first caller gets past this check, so the items cannot be swapped twice.
        if (!isCompleted.compareAndSet(false, true)) return
        cancelCountdown()

        // 1. Collect items to swap
        val p1ItemsToGive = P1_SLOTS.mapNotNull { inventory.getItem(it) }.filterNot { it.type == Material.AIR }
        val p2ItemsToGive = P2_SLOTS.mapNotNull { inventory.getItem(it) }.filterNot { it.type == Material.AIR }

        // 2. Clear slots
        P1_SLOTS.forEach { inventory.setItem(it, null) }
        P2_SLOTS.forEach { inventory.setItem(it, null) }

        // 3. Give items
        p1ItemsToGive.forEach { item ->
            val remaining = player2.inventory.addItem(item)
            remaining.values.forEach { player2.world.dropItemNaturally(player2.location, it) }
        }

        p2ItemsToGive.forEach { item ->
            val remaining = player1.inventory.addItem(item)
            remaining.values.forEach { player1.world.dropItemNaturally(player1.location, it) }
        }

        // 4. Notify success
        player1.playSound(player1.location, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f)
        player2.playSound(player2.location, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f)
        
        player1.sendMsg("<prefix><#86EFAC>¡Intercambio completado con <yellow>${player2.name}</yellow> con éxito!</#86EFAC>")
        player2.sendMsg("<prefix><#86EFAC>¡Intercambio completado con <yellow>${player1.name}</yellow> con éxito!</#86EFAC>")
        
        player1.closeInventory()
        player2.closeInventory()
        onEnd(this)
    }

    fun cancelTrade(canceller: Player? = null) {
        // The cancelled flag is set before the completed check, so cancelling after completion
        // marks the session cancelled but returns no items and sends no message.
        if (!isCancelled.compareAndSet(false, true)) return
        if (isCompleted.get()) return
        cancelCountdown()

        // Return items
        P1_SLOTS.forEach { slot ->
            val item = inventory.getItem(slot)
            if (item != null && item.type != Material.AIR) {
                val remaining = player1.inventory.addItem(item)
                remaining.values.forEach { player1.world.dropItemNaturally(player1.location, it) }
                inventory.setItem(slot, null)
            }
        }

        P2_SLOTS.forEach { slot ->
            val item = inventory.getItem(slot)
            if (item != null && item.type != Material.AIR) {
                val remaining = player2.inventory.addItem(item)
                remaining.values.forEach { player2.world.dropItemNaturally(player2.location, it) }
                inventory.setItem(slot, null)
            }
        }

        // Without a canceller, both players get the generic message that does not name anyone.
        val msg = if (canceller != null) {
            "<prefix><#F87171>El intercambio fue cancelado por <yellow>${canceller.name}</yellow>.</#F87171>"
        } else {
            "<prefix><#F87171>El intercambio fue cancelado.</#F87171>"
        }

        player1.playSound(player1.location, Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f)
        player2.playSound(player2.location, Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f)

        player1.sendMsg(msg)
        player2.sendMsg(msg)

        player1.closeInventory()
        player2.closeInventory()
        onEnd(this)
    }

    /**
     * Lore is only set when lines are given, so status panes and the clock have a name but no
     * lore.
     */
    private fun createItem(material: Material, name: String, lore: List<String> = emptyList()): ItemStack {
        return ItemStack(material).apply {
            itemMeta = itemMeta.apply {
                displayName(Text.parse(name))
                if (lore.isNotEmpty()) {
                    lore(lore.map { Text.parse(it) })
                }
            }
        }
    }

    /**
     * Player 1 uses columns 0 to 3 and player 2 uses columns 5 to 8 of rows 0 to 3, and column 4
     * of every row is the separator.
     */
    companion object {
        // Player 1 slots (Left, 4x4)
        val P1_SLOTS = listOf(0, 1, 2, 3, 9, 10, 11, 12, 18, 19, 20, 21, 27, 28, 29, 30)
        // Player 2 slots (Right, 4x4)
        val P2_SLOTS = listOf(5, 6, 7, 8, 14, 15, 16, 17, 23, 24, 25, 26, 32, 33, 34, 35)
        // Separator slots
        val SEPARATOR_SLOTS = listOf(4, 13, 22, 31, 40, 49)
        
        const val P1_CONFIRM_SLOT = 45
        const val P2_CONFIRM_SLOT = 53
        const val CANCEL_SLOT = 49
        const val INFO_SLOT = 40

        const val P1_STATUS_SLOT = 36
        const val P2_STATUS_SLOT = 44
    }
}
