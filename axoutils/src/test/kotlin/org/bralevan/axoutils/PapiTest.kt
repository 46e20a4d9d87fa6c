/*
 * Checks PlaceholderAPI expansion for Steve after giving him a home, a warp, a toggled
 * private-message setting and a balance, comparing each expanded string with the expected values.
 */
package org.bralevan.axoutils

import org.bralevan.axoutils.api.AxoUtilsProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** %axoutils_<id>% through the PlaceholderAPI stand-in for an online player. */
class PapiTest : ServerTest() {
    /**
     * Takes the one output line tagged [papi] and strips the tag; single throws if there is none
     * or more than one.
     */
    private fun papi(text: String): String =
        run("papi Steve $text").single { it.startsWith("[papi]") }.removePrefix("[papi] ")

    @Test
    fun everyFamilyResolvesForAnOnlinePlayer() {
        run("join Steve", "tick 20", "op Steve", "Steve: /sethome casa", "Steve: /setwarp plaza", "Steve: /msgtoggle")
        // The balance is set through the public API, not through a command.
        AxoUtilsProvider.get().deposit(server.server().getPlayerExact("Steve")!!.uniqueId, 1234.5)
        // 1234.5 raw, then grouped with two decimals.
        assertEquals("1234.5 1,234.50", papi("%axoutils_balance% %axoutils_balance_formatted%"))
        assertEquals("1.0 1.0 false false Steve Steve",
            papi("%axoutils_fly_speed% %axoutils_walk_speed% %axoutils_is_fly% %axoutils_is_god% %axoutils_nickname% %axoutils_displayname%"))
        // toggle_pm reads false after /msgtoggle; the other toggles keep their expected starting
        // values.
        assertEquals("true false true true true true true false", papi("%axoutils_toggle_chat% %axoutils_toggle_pm% %axoutils_toggle_pay% " +
            "%axoutils_toggle_mentions% %axoutils_toggle_teleport% %axoutils_toggle_announcements% %axoutils_toggle_scoreboard% %axoutils_toggle_socialspy%"))
        assertEquals("Ninguna Ninguna false No 0s 0 0s 0 0 0 60 0%", papi("%axoutils_afkzone_current_zone% %axoutils_afkzone_zone% " +
            "%axoutils_afkzone_in_zone% %axoutils_afkzone_in_zone_formatted% %axoutils_afkzone_time_spent% %axoutils_afkzone_time_spent_raw% " +
            "%axoutils_afkzone_time_left% %axoutils_afkzone_time_left_seconds% %axoutils_afkzone_time_left_raw% %axoutils_afkzone_total_rewards% " +
            "%axoutils_afkzone_reward_interval% %axoutils_afkzone_progress_percentage%"))
        // These values depend on the configured rewards, so they are only checked to be non-empty
        // and fully resolved.
        for (id in listOf("next_reward", "next_reward_name", "next_reward_money", "next_reward_money_formatted", "progress_bar")) {
            val value = papi("%axoutils_afkzone_$id%")
            assert(value.isNotEmpty() && !value.contains("%")) { "$id -> $value" }
        }
        assertEquals("1 1", papi("%axoutils_homes_count% %axoutils_warps_count%"))
        // An unknown id comes back as the original placeholder text.
        assertEquals("%axoutils_nada%", papi("%axoutils_nada%"))
    }
}
