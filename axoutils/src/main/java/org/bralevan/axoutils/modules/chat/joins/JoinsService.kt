/*
 * Runs the join and quit actions set in the chat module config. handleJoin and handleQuit check
 * the enabled flag and the silent permissions, then take the first format the player may use from
 * getFormats, which sorts by descending priority. They pass its action list to executeActions.
 * That method runs each entry through executeSingleAction, and a positive delay entry schedules
 * the rest of the list and stops. Each action's text gets player placeholders and then HookManager
 * placeholders before it is broadcast, messaged, shown, played or run as a command.
 */
package org.bralevan.axoutils.modules.chat.joins

import net.kyori.adventure.text.minimessage.MiniMessage
import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.hooks.HookManager
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.core.text.Text
import org.bukkit.Bukkit
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.entity.Player

class JoinsService(
    private val configManager: ConfigManager,
    private val hookManager: HookManager,
    private val scheduler: Scheduler
) {
    /**
     * Fetched from configManager on every access rather than held in a field.
     */
    val config: FileConfiguration
        get() = configManager.get("modulos/chat.yml")

    fun isEnabled(): Boolean {
        // A missing key counts as enabled.
        return config.getBoolean("joins.enabled", true)
    }

    fun getFormats(): List<JoinFormat> {
        // With no formats section there are no formats, so neither join nor quit does anything.
        val formatsSec = config.getConfigurationSection("joins.formats") ?: return emptyList()
        val list = mutableListOf<JoinFormat>()
        for (key in formatsSec.getKeys(false)) {
            // Keys whose value is not a section are skipped.
            val sec = formatsSec.getConfigurationSection(key) ?: continue
            val priority = sec.getInt("priority", 0)
            // A missing permission becomes an empty string, which matches treats as open to
            // everyone.
            val permission = sec.getString("permission", "") ?: ""
            val isFirstJoin = sec.getBoolean("first-join", false)
            val joinActions = sec.getStringList("join.actions")
            val quitActions = sec.getStringList("quit.actions")

            list.add(JoinFormat(key, priority, permission, isFirstJoin, joinActions, quitActions))
        }
        // The sort is stable, so for priorities 0, 5, 5 the two 5s come first and keep the order
        // getKeys gave them.
        return list.sortedByDescending { it.priority }
    }

    fun handleJoin(player: Player, isFirstJoin: Boolean) {
        if (!isEnabled()) return
        // Either the general silent permission or the join-only one suppresses all join actions.
        if (player.hasPermission("axoutils.join.silent") || player.hasPermission("axoutils.join.silentjoin")) return

        val allFormats = getFormats()
        
        // On a first join, prefer a matching first-join format and fall back to a regular one
        val joinFormat = if (isFirstJoin) {
            allFormats.firstOrNull { it.isFirstJoin && matches(player, it) }
                ?: allFormats.firstOrNull { !it.isFirstJoin && matches(player, it) }
        } else {
            // A returning player never gets a first-join format.
            allFormats.firstOrNull { !it.isFirstJoin && matches(player, it) }
        }

        if (joinFormat != null) {
            executeActions(player, joinFormat.joinActions)
        }
    }

    fun handleQuit(player: Player) {
        if (!isEnabled()) return
        if (player.hasPermission("axoutils.join.silent") || player.hasPermission("axoutils.join.silentquit")) return

        val allFormats = getFormats()
        // Quit actions come only from regular formats, so quitActions on a first-join format never
        // run.
        val quitFormat = allFormats.firstOrNull { !it.isFirstJoin && matches(player, it) }

        if (quitFormat != null) {
            executeActions(player, quitFormat.quitActions)
        }
    }

    private fun matches(player: Player, format: JoinFormat): Boolean {
        // A blank permission means the format applies to every player.
        if (format.permission.isBlank()) return true
        return player.hasPermission(format.permission)
    }

    /**
     * A delayed callback uses startIndex to resume right after its delay entry.
     */
    private fun executeActions(player: Player, actions: List<String>, startIndex: Int = 0) {
        if (actions.isEmpty()) return

        for (index in startIndex until actions.size) {
            val action = actions[index]
            val upper = action.uppercase()

            if (upper.startsWith("[DELAY]")) {
                // substring(7) drops the seven-character tag. A missing or non-numeric value gives
                // 0.
                val ticks = action.substring(7).trim().toLongOrNull() ?: 0L
                if (ticks > 0) {
                    // For the list [MESSAGE] a, [DELAY] 20, [MESSAGE] b, the player gets a now and
                    // b 20 ticks later on the sync scheduler. The break keeps b from also running
                    // now.
                    scheduler.runLaterSync(ticks) {
                        // Nothing more runs if the player has left or the delay was the last
                        // entry.
                        if (player.isOnline && index + 1 < actions.size) {
                            executeActions(player, actions, index + 1)
                        }
                    }
                    break
                }
                // A delay of zero or less is ignored and the next entry runs at once.
                continue
            }

            executeSingleAction(player, action)
        }
    }

    private fun executeSingleAction(player: Player, rawAction: String) {
        val upper = rawAction.uppercase()
        // Everything after the first ']' is the content, whatever the tag is. Without a bracket
        // the whole string is used.
        val content = if (rawAction.contains("]")) {
            rawAction.substring(rawAction.indexOf(']') + 1).trim()
        } else {
            rawAction.trim()
        }

        val formatted = replacePlaceholders(player, content)

        // Tags are matched case-insensitively through upper. An unknown tag does nothing.
        if (upper.startsWith("[BROADCAST]")) {
            val component = Text.parse(formatted)
            Bukkit.broadcast(component)
        } else if (upper.startsWith("[MESSAGE]")) {
            val component = Text.parse(formatted)
            player.sendMessage(component)
        } else if (upper.startsWith("[ACTIONBAR]")) {
            Text.sendActionBar(player, formatted)
        } else if (upper.startsWith("[TITLE]")) {
            val parts = formatted.split(";")
            // Five or more ';' parts give title, subtitle and timings, which default to 10, 40 and
            // 10 when not numeric. Two to four parts use only title and subtitle. One part sends
            // nothing.
            if (parts.size >= 5) {
                val title = parts[0]
                val subtitle = parts[1]
                val fadeIn = parts[2].trim().toIntOrNull() ?: 10
                val stay = parts[3].trim().toIntOrNull() ?: 40
                val fadeOut = parts[4].trim().toIntOrNull() ?: 10
                Text.sendTitle(player, title, subtitle, fadeIn, stay, fadeOut)
            } else if (parts.size >= 2) {
                Text.sendTitle(player, parts[0], parts[1])
            }
        } else if (upper.startsWith("[SOUND]")) {
            val parts = formatted.split(";")
            val soundName = parts[0].trim()
            // Volume and pitch default to 1 when missing or not numeric.
            val vol = parts.getOrNull(1)?.trim()?.toFloatOrNull() ?: 1f
            val pitch = parts.getOrNull(2)?.trim()?.toFloatOrNull() ?: 1f
            // Any exception from playSound is dropped, so the remaining actions still run.
            try {
                player.playSound(player.location, soundName, vol, pitch)
            } catch (e: Exception) {
            }
        } else if (upper.startsWith("[PLAYER]")) {
            // A leading slash is removed before the command runs as the player.
            player.performCommand(formatted.removePrefix("/"))
        } else if (upper.startsWith("[CONSOLE]")) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), formatted.removePrefix("/"))
        }
    }

    private fun replacePlaceholders(player: Player, text: String): String {
        var str = text
        
        // Display name as MiniMessage, falling back to legacy format
        val serializedDisplay = try {
            MiniMessage.miniMessage().serialize(player.displayName())
        } catch (e: Exception) {
            Text.toLegacy(player.displayName())
        }
        str = str.replace("%player_displayname%", serializedDisplay)
        // Both %player_name% and %player% become the plain account name.
        str = str.replace("%player_name%", player.name)
        str = str.replace("%player%", player.name)

        // Resolve further placeholders via HookManager
        str = hookManager.setPlaceholders(player, str)
        return str
    }
}
