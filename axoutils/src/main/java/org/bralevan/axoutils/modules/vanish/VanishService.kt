/*
 * Keeps the set of vanished player UUIDs and applies it on the server. setVanished hides or shows
 * a player to the others, onPlayerJoin hides current vanished players from newcomers, onPlayerQuit
 * drops a leaving player and shows them again, and initialize starts a repeating action-bar
 * reminder. Because only UUIDs are stored, each use looks the player up and skips anyone who is
 * offline.
 */
package org.bralevan.axoutils.modules.vanish

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.core.text.sendAction
import org.bralevan.axoutils.core.text.sendMsg
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin

class VanishService(
    private val plugin: Plugin,
    private val scheduler: Scheduler,
) {
    /**
     * A concurrent key set, so the repeating task can iterate it while commands and events add or
     * remove entries.
     */
    private val vanishedPlayers = ConcurrentHashMap.newKeySet<UUID>()

    /**
     * Returns the live set itself, typed as read-only, rather than a copy.
     */
    fun getVanishedPlayers(): Set<UUID> = vanishedPlayers

    fun initialize() {
        // Periodic action-bar reminder for every vanished player
        scheduler.runRepeatingSync(40L, 40L) {
            vanishedPlayers.forEach { uuid ->
                val player = Bukkit.getPlayer(uuid) ?: return@forEach
                player.sendAction("<gray>[<#38BDF8><bold>VANISH ACTIVO</bold></#38BDF8>] <dark_gray>- Eres invisible</dark_gray></gray>")
            }
        }
    }

    fun isVanished(player: Player): Boolean = vanishedPlayers.contains(player.uniqueId)

    fun isVanished(uuid: UUID): Boolean = vanishedPlayers.contains(uuid)

    fun toggleVanish(player: Player) {
        val willVanish = !isVanished(player)
        setVanished(player, willVanish)
    }

    /**
     * The hide or show and the status message are always applied, even when the player is already
     * in the requested state.
     */
    fun setVanished(player: Player, vanish: Boolean) {
        if (vanish) {
            vanishedPlayers.add(player.uniqueId)
            Bukkit.getOnlinePlayers().forEach { other ->
                if (other.uniqueId != player.uniqueId && !other.hasPermission("axoutils.admin.vanish.see")) {
                    other.hidePlayer(plugin, player)
                }
            }
            player.sendMsg("<prefix><#86EFAC>Modo Vanish <bold>ACTIVADO</bold>. Ahora eres invisible para los jugadores.</#86EFAC>")
        } else {
            vanishedPlayers.remove(player.uniqueId)
            Bukkit.getOnlinePlayers().forEach { other ->
                if (other.uniqueId != player.uniqueId) {
                    other.showPlayer(plugin, player)
                }
            }
            player.sendMsg("<prefix><#F87171>Modo Vanish <bold>DESACTIVADO</bold>. Vuelves a ser visible.</#F87171>")
        }
    }

    fun onPlayerJoin(joining: Player) {
        // Only the joining player's view changes. The joining player's own vanish state is not
        // checked, because onPlayerQuit always removes a player from the set.
        if (!joining.hasPermission("axoutils.admin.vanish.see")) {
            vanishedPlayers.forEach { uuid ->
                val vanishedPlayer = Bukkit.getPlayer(uuid) ?: return@forEach
                joining.hidePlayer(plugin, vanishedPlayer)
            }
        }
    }

    fun onPlayerQuit(player: Player) {
        // Removing the entry on quit means vanish never survives a reconnect; the others are shown
        // the player again so a rejoin is visible.
        if (vanishedPlayers.remove(player.uniqueId)) Bukkit.getOnlinePlayers().forEach { it.showPlayer(plugin, player) }
    }
}
