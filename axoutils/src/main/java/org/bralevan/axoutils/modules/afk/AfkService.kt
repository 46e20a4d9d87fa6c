/*
 * Tracks each player's idle time and AFK state. Changing block, chatting or sending any command
 * refreshes a per-player timestamp, and a repeating async check marks a player AFK once 300
 * seconds pass without activity. Any activity while AFK clears the flag through setAfk, which
 * announces every change to all players. Leaving the server drops both records. startTasks must be
 * called, and the instance must be registered as a listener, before automatic AFK and activity
 * tracking take effect.
 */
package org.bralevan.axoutils.modules.afk

import io.papermc.paper.event.player.AsyncChatEvent
import net.kyori.adventure.text.Component
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.modules.economy.EconomyService
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerQuitEvent
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AfkService(
    private val scheduler: Scheduler,
    private val economyService: EconomyService
) : Listener {
    /**
     * Concurrent collections are used because the async repeating task and the async chat event
     * touch them alongside main-thread events.
     */
    private val lastActivity = ConcurrentHashMap<UUID, Long>()
    private val afkPlayers = ConcurrentHashMap.newKeySet<UUID>()
    private val autoAfkSeconds = 300L // 5 minutes

    fun startTasks() {
        scheduler.runRepeatingAsync(100L, 100L) {
            val now = System.currentTimeMillis()
            Bukkit.getOnlinePlayers().forEach { player ->
                val last = lastActivity.getOrPut(player.uniqueId) { now }
                // 300 * 1000 = 300000 ms. A player last active at t is flagged on the first check
                // at or after t + 300000, provided they are not already AFK.
                if (now - last >= autoAfkSeconds * 1000 && !afkPlayers.contains(player.uniqueId)) {
                    setAfk(player, true)
                }
            }
        }
    }

    fun isAfk(player: Player) = afkPlayers.contains(player.uniqueId)

    fun toggleAfk(player: Player) {
        setAfk(player, !isAfk(player))
    }

    fun setAfk(player: Player, afk: Boolean) {
        if (afk) {
            afkPlayers.add(player.uniqueId)
            Bukkit.broadcast(Component.text("§7* §e${player.name} §7ahora está AFK."))
        } else {
            afkPlayers.remove(player.uniqueId)
            // Resetting the clock when the flag is cleared, including through /afk, stops the next
            // check from marking the player AFK again straight away.
            lastActivity[player.uniqueId] = System.currentTimeMillis()
            Bukkit.broadcast(Component.text("§7* §e${player.name} §7ya no está AFK."))
        }
    }

    fun updateActivity(player: Player) {
        lastActivity[player.uniqueId] = System.currentTimeMillis()
        if (isAfk(player)) {
            setAfk(player, false)
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onMove(event: PlayerMoveEvent) {
        val to = event.to ?: return
        // Only crossing a block boundary counts as activity, so turning the head or small moves
        // inside one block leave the timer running.
        if (event.from.blockX != to.blockX || event.from.blockY != to.blockY || event.from.blockZ != to.blockZ) {
            updateActivity(event.player)
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onChat(event: AsyncChatEvent) {
        updateActivity(event.player)
    }

    /**
     * Cancelled commands still count. /afk is left to the command, which toggles the state itself.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onCommand(event: PlayerCommandPreprocessEvent) {
        // "/AxoUtils:afk now" is lowercased, cut to "/axoutils:afk", and then loses "/" and
        // "axoutils:" to become "afk", so it is skipped.
        if (event.message.lowercase().substringBefore(' ').removePrefix("/").removePrefix("axoutils:") == "afk") return
        updateActivity(event.player)
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        // Both entries are cleared, so a rejoining player is reseeded by the check rather than
        // keeping an old timestamp.
        afkPlayers.remove(event.player.uniqueId)
        lastActivity.remove(event.player.uniqueId)
    }
}
