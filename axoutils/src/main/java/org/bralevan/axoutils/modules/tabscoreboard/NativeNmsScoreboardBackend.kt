/*
 * Shows a per-player sidebar by sending packets directly and remembering, per player, what was
 * last sent. update() compares the new title and lines with that state and sends only the
 * differences, hide() removes the objective on the client and drops the state, and forget() drops
 * the state without sending anything.
 */
package org.bralevan.axoutils.modules.tabscoreboard

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import net.kyori.adventure.text.Component

import org.bukkit.entity.Player

class NativeNmsScoreboardBackend : ScoreboardBackend {
    private companion object {
        const val OBJECTIVE_NAME = "axoutils_sb"
        const val METHOD_ADD = 0
        const val METHOD_REMOVE = 1
        const val METHOD_CHANGE = 2
        /**
         * Lines past the fifteenth are dropped, and scores count down from this value.
         */
        const val MAX_LINES = 15
    }

    private val nms = NativeNmsAccess()
    private val states = ConcurrentHashMap<UUID, State>()

    override fun update(player: Player, title: Component, lines: List<Component>) {
        val previous = states[player.uniqueId]
        // An equal title reuses the stored objective; otherwise a new one is sent, with ADD the
        // first time and CHANGE later, which retitles it because the name never changes.
        val objective = if (previous != null && previous.title == title) {
            previous.objective
        } else {
            nms.objective(OBJECTIVE_NAME, title).also { objective ->
                nms.send(player, nms.objectivePacket(objective, if (previous == null) METHOD_ADD else METHOD_CHANGE))
            }
        }
        // Only the first update after nothing was shown assigns the sidebar slot; hide() clears
        // the state, so the next update adds and displays again.
        if (previous == null) {
            nms.send(player, nms.displayPacket(objective))
        }
        val visibleLines = lines.take(MAX_LINES)
        // Only lines that changed are resent; higher scores sit at the top of the sidebar
        visibleLines.forEachIndexed { index, component ->
            if (previous?.lines?.getOrNull(index) != component) {
                // Index 0 gets score 15 and index 14 gets score 1, keeping the first line on top.
                nms.send(player, nms.scorePacket(lineId(index), OBJECTIVE_NAME, MAX_LINES - index, component))
            }
        }
        // If 5 lines were shown and now 3 are, this resets axu_line_3 and axu_line_4.
        for (index in visibleLines.size until (previous?.lines?.size ?: 0)) {
            nms.send(player, nms.resetScorePacket(lineId(index), OBJECTIVE_NAME))
        }
        // The truncated list is stored so the next comparison matches what the client actually
        // has.
        states[player.uniqueId] = State(title, visibleLines, objective)
    }

    override fun hide(player: Player) {
        val state = states.remove(player.uniqueId) ?: return
        nms.send(player, nms.objectivePacket(state.objective, METHOD_REMOVE))
    }

    override fun forget(playerId: UUID) {
        states.remove(playerId)
    }

    private fun lineId(index: Int) = "axu_line_$index"

    private data class State(val title: Component, val lines: List<Component>, val objective: Any)
}
