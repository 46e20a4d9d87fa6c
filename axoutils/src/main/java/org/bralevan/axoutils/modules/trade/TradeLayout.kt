/*
 * Builds the trade menu's slot layout from a configuration section, using built-in default slots
 * for any missing key. Separators and the six single-purpose slots are resolved first and
 * reserved, then each player's offer area is trimmed so it never overlaps them, and player two's
 * area also never overlaps player one's.
 */
package org.bralevan.axoutils.modules.trade

import org.bralevan.axoutils.core.menu.MenuYamlLoader
import org.bralevan.axoutils.core.menu.parseSlots
import org.bukkit.configuration.ConfigurationSection

/**
 * Resolved slot layout for the trade menu.
 */
data class TradeLayout(
    val size: Int,
    val playerOneSlots: Set<Int>,
    val playerTwoSlots: Set<Int>,
    val separatorSlots: Set<Int>,
    val playerOneStatusSlot: Int,
    val playerTwoStatusSlot: Int,
    val playerOneConfirmSlot: Int,
    val playerTwoConfirmSlot: Int,
    val cancelSlot: Int,
    val infoSlot: Int
) {
    companion object {
        fun from(config: ConfigurationSection): TradeLayout {
            val size = MenuYamlLoader.menuSize(config, 6)
            val separator = fromSlots(config, size, "separator-slots", listOf(4, 13, 22, 31, 40, 49))
            val playerOneStatus = fromSlot(config, size, "player-one-status-slot", 36)
            val playerTwoStatus = fromSlot(config, size, "player-two-status-slot", 44)
            val playerOneConfirm = fromSlot(config, size, "player-one-confirm-slot", 45)
            val playerTwoConfirm = fromSlot(config, size, "player-two-confirm-slot", 53)
            val cancel = fromSlot(config, size, "cancel-slot", 49)
            val info = fromSlot(config, size, "info-slot", 40)
            // Duplicates collapse here; by default the cancel slot 49 and the info slot 40 are
            // also separator slots.
            val reserved = separator + setOf(playerOneStatus, playerTwoStatus, playerOneConfirm, playerTwoConfirm, cancel, info)
            val playerOne = fromSlots(config, size, "player-one-offer-slots", listOf(0, 1, 2, 3, 9, 10, 11, 12, 18, 19, 20, 21, 27, 28, 29, 30)).minus(reserved)
            // Removing player one's slots gives player one priority when both lists name a slot;
            // for example, slot 5 in both lists goes only to player one.
            val playerTwo = fromSlots(config, size, "player-two-offer-slots", listOf(5, 6, 7, 8, 14, 15, 16, 17, 23, 24, 25, 26, 32, 33, 34, 35)).minus(reserved).minus(playerOne)

            return TradeLayout(
                size = size,
                playerOneSlots = playerOne,
                playerTwoSlots = playerTwo,
                separatorSlots = separator,
                playerOneStatusSlot = playerOneStatus,
                playerTwoStatusSlot = playerTwoStatus,
                playerOneConfirmSlot = playerOneConfirm,
                playerTwoConfirmSlot = playerTwoConfirm,
                cancelSlot = cancel,
                infoSlot = info
            )
        }

        /**
         * A missing key uses the fallback list; entries outside 0 until size are dropped, so the
         * result can be empty.
         */
        private fun fromSlots(config: ConfigurationSection, size: Int, key: String, fallback: List<Int>): Set<Int> =
            (if (config.contains(key)) parseSlots(config.getList(key)) else fallback).filter { it in 0 until size }.toSet()

        private fun fromSlot(config: ConfigurationSection, size: Int, key: String, fallback: Int): Int {
            val slot = config.getInt(key, fallback)
            // An out-of-range value becomes slot 0, not the fallback; with size 27, the default 36
            // also becomes 0.
            return if (slot in 0 until size) slot else 0
        }
    }
}
