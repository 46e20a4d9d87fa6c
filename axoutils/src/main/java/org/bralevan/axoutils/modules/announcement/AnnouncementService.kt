/*
 * Cycles through the message groups in modulos/broadcasts.yml on a repeating scheduled task and
 * sends each group to every online player who has announcements on.
 */
package org.bralevan.axoutils.modules.announcement

import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.core.text.sendMsg
import org.bralevan.axoutils.modules.user.UserService
import org.bukkit.Bukkit

class AnnouncementService(
    private val scheduler: Scheduler,
    private val configManager: ConfigManager,
    private val userService: UserService
) {
    /**
     * The counter persists across runs and only ever grows. The modulo below turns it into a
     * position in the key list.
     */
    private var currentIndex = 0

    fun startBroadcasts() {
        val bcastConfig = configManager.get("modulos/broadcasts.yml")
        // If enabled is false, no task is scheduled at all.
        if (!bcastConfig.getBoolean("enabled", true)) return

        // The interval is set in seconds and converted to ticks at 20 per second. The default of
        // 300 gives 6000 ticks for both the first delay and the period.
        val intervalTicks = bcastConfig.getLong("interval", 300L) * 20L
        
        scheduler.runRepeatingAsync(intervalTicks, intervalTicks) {
            val messagesSec = bcastConfig.getConfigurationSection("messages") ?: return@runRepeatingAsync
            // The section is read again on every run from the config object captured above.
            val keys = messagesSec.getKeys(false).toList()
            if (keys.isEmpty()) return@runRepeatingAsync

            // For example, with 3 keys and currentIndex at 4, key index 1 is sent.
            val currentKey = keys[currentIndex % keys.size]
            // The index moves on before the empty check below, so a group with no lines uses up
            // its turn silently.
            currentIndex++

            val lines = messagesSec.getStringList(currentKey)
            if (lines.isEmpty()) return@runRepeatingAsync

            // Send broadcast to all active players (filtering by player profile announcement toggle)
            for (player in Bukkit.getOnlinePlayers()) {
                val profile = userService.getProfile(player)
                if (profile.announcementsEnabled) {
                    for (line in lines) {
                        player.sendMsg(line)
                    }
                }
            }
        }
    }
}
