/*
 * Keeps trade requests and running sessions in two concurrent maps keyed by player UUID.
 * sendRequest turns away self, busy sender or busy target, then either starts a session when the
 * target already asked the sender, or stores the request and schedules its expiry. A session is
 * stored under both players and removes both entries through its finish callback.
 */
package org.bralevan.axoutils.modules.trade

import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.core.text.sendMsg
import org.bukkit.entity.Player
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class TradeService(private val scheduler: Scheduler) {
    /**
     * Holds at most one request per sender; a new request from the same sender replaces the old
     * target.
     */
    private val pendingRequests = ConcurrentHashMap<UUID, UUID>() // sender -> target
    private val activeSessions = ConcurrentHashMap<UUID, TradeSession>()

    fun getSession(player: Player): TradeSession? = activeSessions[player.uniqueId]

    fun isTrading(player: Player): Boolean = activeSessions.containsKey(player.uniqueId)

    fun sendRequest(sender: Player, target: Player) {
        if (sender.uniqueId == target.uniqueId) {
            sender.sendMsg("<prefix><#F87171>No puedes intercambiar contigo mismo.</#F87171>")
            return
        }

        if (isTrading(sender)) {
            sender.sendMsg("<prefix><#F87171>Ya estás en un intercambio activo.</#F87171>")
            return
        }

        if (isTrading(target)) {
            sender.sendMsg("<prefix><#F87171><yellow>${target.name}</yellow> ya está en otro intercambio.</#F87171>")
            return
        }

        // Si el objetivo ya le ha enviado una a este sender (doble solicitud cruzada), se acepta de inmediato
        if (pendingRequests[target.uniqueId] == sender.uniqueId) {
            pendingRequests.remove(target.uniqueId)
            startSession(sender, target)
            return
        }

        pendingRequests[sender.uniqueId] = target.uniqueId
        sender.sendMsg("<prefix><#86EFAC>Solicitud de intercambio enviada a <yellow>${target.name}</yellow>.</#86EFAC>")

        target.sendMsg("<prefix><yellow>${sender.name}</yellow> <#D1D5DB>te ha enviado una solicitud de intercambio.</#D1D5DB> " +
                "<click:run_command:'/trade ${sender.name}'><#2DD4BF><bold>[ACEPTAR]</bold></#2DD4BF></click>")

        // Expira la solicitud en 30 segundos (600 ticks)
        scheduler.runLaterSync(600L) {
            // Keeps an old timer from removing a request that was since accepted or redirected to
            // another player.
            if (pendingRequests[sender.uniqueId] == target.uniqueId) {
                pendingRequests.remove(sender.uniqueId)
                if (sender.isOnline) {
                    sender.sendMsg("<prefix><#9CA3AF>La solicitud de intercambio hacia <yellow>${target.name}</yellow> ha expirado.</#9CA3AF>")
                }
            }
        }
    }

    private fun startSession(player1: Player, player2: Player) {
        val session = TradeSession(player1, player2, scheduler) { finished ->
            activeSessions.remove(finished.player1.uniqueId)
            activeSessions.remove(finished.player2.uniqueId)
        }
        // Both keys point to the same session, so getSession already resolves either player when
        // start() runs.
        activeSessions[player1.uniqueId] = session
        activeSessions[player2.uniqueId] = session
        session.start()
    }

    fun onQuit(player: Player) {
        pendingRequests.remove(player.uniqueId)
        // Also drops requests other players sent to this one, so no stale request points at a
        // player who left.
        pendingRequests.values.removeIf { it == player.uniqueId }
        activeSessions[player.uniqueId]?.cancelTrade(player)
    }
}
