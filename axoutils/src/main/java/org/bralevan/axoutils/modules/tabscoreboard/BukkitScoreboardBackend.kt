package org.bralevan.axoutils.modules.tabscoreboard

import io.papermc.paper.scoreboard.numbers.NumberFormat
import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.scoreboard.Criteria
import org.bukkit.scoreboard.DisplaySlot
import org.bukkit.scoreboard.Scoreboard
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Gestor de scoreboards del sidebar de cada jugador, con un [Scoreboard] propio
 * por jugador.
 *
 * Para cada jugador se crea un scoreboard nuevo y se recuerda el que tenía antes,
 * para devolvérselo al ocultar el sidebar.
 */
class BukkitScoreboardBackend : ScoreboardBackend {

    /**
     * Keyed by player UUID. An entry exists only while this backend manages that player's sidebar,
     * and hide, forget and relinquish all drop it.
     */
    private val states = ConcurrentHashMap<UUID, State>()

    override fun update(player: Player, title: Component, lines: List<Component>) {
        // The previous board is captured only when the state is first created, so later updates
        // never overwrite it with this backend's own board.
        val state = states.computeIfAbsent(player.uniqueId) {
            State(
                board = Bukkit.getScoreboardManager().newScoreboard,
                previousBoard = player.scoreboard,
            )
        }
        val objective = state.board.getObjective(OBJECTIVE_NAME)
            ?: state.board.registerNewObjective(OBJECTIVE_NAME, Criteria.DUMMY, title)
                .also { it.displaySlot = DisplaySlot.SIDEBAR }

        if (state.title != title) {
            objective.displayName(title)
            state.title = title
        }

        // Lines past 15 are dropped because each line needs its own colour-code entry, and only §0
        // to §e exist.
        val visible = lines.take(MAX_LINES)
        visible.forEachIndexed { index, content ->
            val entry = lineEntry(index)
            val team = state.board.getTeam(teamName(index)) ?: state.board.registerNewTeam(teamName(index))
            val previous = state.lines.getOrNull(index)
            // The prefix is resent only when the text changed, so unchanged lines cause no team
            // update.
            if (previous != content) {
                team.prefix(content)
            }
            if (previous == null) {
                // Entrada nueva: se conecta al equipo y se le asigna un score para
                // que aparezca en el sidebar.
                team.addEntry(entry)
                objective.getScore(entry).apply {
                    // Earlier lines get higher scores so they sort to the top: index 0 scores 15
                    // and index 14 scores 1.
                    score = MAX_LINES - index
                    // Oculta el número del score.
                    numberFormat(NumberFormat.blank())
                }
            }
        }

        // Limpia entradas y equipo sobrantes si antes había más líneas visibles que ahora.
        for (stale in visible.size until state.lines.size) {
            val entry = lineEntry(stale)
            state.board.resetScores(entry)
            state.board.getTeam(teamName(stale))?.let { team ->
                team.removeEntry(entry)
                // The team is kept for reuse. If the line count grows again, previous is null for
                // this index, so the entry is re-added and the prefix is set again.
                team.prefix(Component.empty())
            }
        }

        state.lines = visible
        // This also takes the sidebar back if something else switched the player's board since the
        // last update.
        if (player.scoreboard != state.board) {
            player.scoreboard = state.board
        }
    }

    override fun hide(player: Player) {
        val state = states.remove(player.uniqueId) ?: return
        // The previous board is restored only while the player still shows this backend's board. A
        // board set by another plugin is left in place.
        if (player.scoreboard == state.board) {
            player.scoreboard = state.previousBoard
        }
    }

    override fun forget(playerId: UUID) {
        // Only the state is dropped. The player's current scoreboard is not touched.
        states.remove(playerId)
    }

    override fun relinquish(player: Player) {
        states.remove(player.uniqueId)
    }

    override fun ownership(player: Player): ScoreboardOwnership {
        val state = states[player.uniqueId]
        if (state != null) {
            // A state exists, but the player shows another board, so the sidebar is held by
            // someone else.
            return if (player.scoreboard == state.board) ScoreboardOwnership.OWNED else ScoreboardOwnership.FOREIGN
        }
        // Sin estado propio pero ya con un objetivo en el sidebar: pertenece a otro.
        val pinned = player.scoreboard.getObjective(DisplaySlot.SIDEBAR)
        return if (pinned != null) ScoreboardOwnership.FOREIGN else ScoreboardOwnership.NONE
    }

    private fun teamName(index: Int): String = "axoline$index"

    /** Entrada invisible del score: un código de color sin otro contenido. */
    private fun lineEntry(index: Int): String = "§" + "0123456789abcde"[index]

    private data class State(
        val board: Scoreboard,
        val previousBoard: Scoreboard,
        var title: Component? = null,
        var lines: List<Component> = emptyList(),
    )

    private companion object {
        const val OBJECTIVE_NAME = "axoutils"

        /** Máximo de líneas mostradas: una por cada entrada `§0`–`§e`. */
        const val MAX_LINES = 15
    }
}
