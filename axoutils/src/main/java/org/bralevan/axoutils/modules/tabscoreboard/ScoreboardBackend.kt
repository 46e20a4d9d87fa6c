/*
 * Shows, hides and drops a per-player scoreboard of a title and lines; relinquish and ownership
 * have defaults that implementations may override.
 */
package org.bralevan.axoutils.modules.tabscoreboard

import net.kyori.adventure.text.Component
import org.bukkit.entity.Player
import java.util.UUID

interface ScoreboardBackend {
    fun update(player: Player, title: Component, lines: List<Component>)

    fun hide(player: Player)

    fun forget(playerId: UUID)

    /**
     * By default, giving a player up only forgets state by UUID; it does not hide anything.
     */
    fun relinquish(player: Player) = forget(player.uniqueId)

    fun ownership(player: Player): ScoreboardOwnership = ScoreboardOwnership.UNKNOWN
}
