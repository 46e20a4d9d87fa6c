/*
 * Resolves PlaceholderAPI placeholders for AxoUtils by mapping each request parameter to a string
 * built from AxoUtilsAPI data about the requesting player. onRequest reads the player's profile
 * once, then a single when picks economy, toggle, AFK-zone, count or name values. Profile-based
 * values fall back to fixed defaults when no profile is returned. AFK-zone values need the online
 * player, and each branch returns its own default string when the player is offline. Parameters
 * that match no branch yield null.
 */
package org.bralevan.axoutils.core.hooks

import me.clip.placeholderapi.expansion.PlaceholderExpansion
import org.bralevan.axoutils.api.AxoUtilsAPI
import org.bukkit.OfflinePlayer
import org.bukkit.plugin.Plugin

/**
 * Expansión de PlaceholderAPI para AxoUtils.
 */
class AxoUtilsPapiExpansion(
    private val plugin: Plugin,
    private val api: AxoUtilsAPI
) : PlaceholderExpansion() {

    /**
     * With this identifier, placeholders are written as %axoutils_<params>%, and the part after
     * the underscore arrives here as params.
     */
    override fun getIdentifier(): String = "axoutils"

    override fun getAuthor(): String = "ExampleAuthor"

    override fun getVersion(): String = plugin.pluginMeta.version

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    override fun persist(): Boolean = true

    override fun canRegister(): Boolean = true

    override fun onRequest(player: OfflinePlayer?, params: String): String? {
        // A null player gets an empty string for every parameter, including unknown ones, so null
        // is never returned in that case.
        if (player == null) return ""

        val uuid = player.uniqueId
        // A null profile is tolerated: speeds then default to 1.0, fly, god and social spy to
        // false, and the other toggles to true.
        val profile = api.getUserProfile(uuid)

        // Matching ignores case because params is lowercased, and comma-separated keys are aliases
        // for the same value.
        return when (params.lowercase()) {
            // 1. Economía
            "balance" -> api.getBalance(uuid).toString()
            "balance_formatted" -> String.format(java.util.Locale.US, "%,.2f", api.getBalance(uuid))

            // 2. Moderación / Toggles
            "fly_speed" -> (profile?.flySpeed ?: 1.0f).toString()
            "walk_speed" -> (profile?.walkSpeed ?: 1.0f).toString()
            "is_fly" -> (profile?.flyMode ?: false).toString()
            "is_god" -> (profile?.godMode ?: false).toString()

            "toggle_chat" -> (profile?.chatEnabled ?: true).toString()
            "toggle_pm" -> (profile?.pmEnabled ?: true).toString()
            "toggle_pay" -> (profile?.payEnabled ?: true).toString()
            "toggle_mentions" -> (profile?.mentionsEnabled ?: true).toString()
            "toggle_teleport" -> (profile?. teleportEnabled ?: true).toString()
            "toggle_announcements" -> (profile?.announcementsEnabled ?: true).toString()

            "toggle_scoreboard" -> (profile?.scoreboardEnabled ?: true).toString()
            "toggle_socialspy" -> (profile?. socialSpyEnabled ?: false).toString()

            // 3. Zona AFK
            "afkzone_current_zone", "afkzone_zone" -> {
                // The return inside the elvis exits onRequest itself, so the default is the whole
                // placeholder result.
                val onlinePlayer = player.player ?: return "Ninguna"
                api.getAfkZone(onlinePlayer)?. name ?: "Ninguna"
            }
            "afkzone_in_zone" -> {
                val onlinePlayer = player.player ?: return "false"
                api.isInAfkZone(onlinePlayer).toString()
            }
            "afkzone_in_zone_formatted" -> {
                val onlinePlayer = player.player ?: return "No"
                if (api.isInAfkZone(onlinePlayer)) "Sí" else "No"
            }
            "afkzone_time_spent" -> {
                val onlinePlayer = player.player ?: return "0s"
                val spent = api.getAfkTimeSpent(onlinePlayer)
                // For example, 125 seconds becomes "02:05" and 45 becomes "45s". Minutes are not
                // capped at two digits, so 6000 becomes "100:00".
                if (spent >= 60) {
                    String.format("%02d:%02d", spent / 60, spent % 60)
                } else {
                    "${spent}s"
                }
            }
            "afkzone_time_spent_raw" -> {
                val onlinePlayer = player.player ?: return "0"
                api.getAfkTimeSpent(onlinePlayer).toString()
            }
            "afkzone_time_left_seconds", "afkzone_time_left_raw" -> {
                val onlinePlayer = player.player ?: return "0"
                api.getAfkTimeRemaining(onlinePlayer).toString()
            }
            "afkzone_time_left" -> {

                val onlinePlayer = player.player ?: return "0s"
                val remaining = api.getAfkTimeRemaining(onlinePlayer)
                if (remaining >= 60) {
                    String.format("%02d:%02d", remaining / 60, remaining % 60)
                } else {
                    "${remaining}s"
                }
            }
            "afkzone_total_rewards" -> {
                val onlinePlayer = player.player ?: return "0"
                api.getTotalAfkRewards(onlinePlayer).toString()
            }
            "afkzone_next_reward", "afkzone_next_reward_name" -> {

                val onlinePlayer = player.player ?: return "Ninguna"
                api.getNextAfkReward(onlinePlayer)?. displayName ?: "Ninguna"
            }
            "afkzone_reward_interval" -> {
                // Offline players and players outside any zone both get 60.
                val onlinePlayer = player.player ?: return "60"
                val zone = api.getAfkZone(onlinePlayer)
                (zone?.rewardIntervalSeconds ?: 60).toString()
            }
            "afkzone_next_reward_money" -> {
                val onlinePlayer = player.player ?: return "0.0"
                val reward = api.getNextAfkReward(onlinePlayer)
                (reward?.money ?: 0.0).toString()
            }
            "afkzone_next_reward_money_formatted" -> {
                val onlinePlayer = player.player ?: return "0.00"
                val reward = api.getNextAfkReward(onlinePlayer)
                val money = reward?.money ?: 0.0
                // The US locale fixes a comma for grouping and a dot for decimals, so 1234.5
                // becomes "1,234.50".
                String.format(java.util.Locale.US, "%,.2f", money)
            }
            "afkzone_progress_percentage" -> {
                val onlinePlayer = player.player ?: return "0%"
                val zone = api.getAfkZone(onlinePlayer) ?: return "0%"
                val totalTime = zone.rewardIntervalSeconds
                val spent = api.getAfkTimeSpent(onlinePlayer)

                // With a 60-second interval and 45 seconds spent, this gives 75%. Time beyond the
                // interval is clamped to 100, and an interval of zero or less gives 0, which
                // avoids dividing by zero.
                val percentage = if (totalTime > 0) {
                    ((spent. toDouble() / totalTime.toDouble()) * 100).toInt().coerceIn(0, 100)
                } else 0
                "$percentage%"
            }
            "afkzone_progress_bar" -> {
                val onlinePlayer = player.player ?: return ""
                // The bar is requested with a length of 10, and an offline player gets an empty
                // string.
                api.getAfkProgressBar(onlinePlayer, 10)
            }

            // 4. Estadísticas
            "homes_count" -> api.getHomes(uuid).size.toString()
            "warps_count" -> api.getWarps().size.toString()

            // 5. Extras
            "nickname", "displayname" -> profile?.nickname ?: player.name ?: ""

            else -> null
        }
    }
}
