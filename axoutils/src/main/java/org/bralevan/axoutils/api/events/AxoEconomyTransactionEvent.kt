package org.bralevan.axoutils.api.events

import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.HandlerList

/**
 * Evento disparado a cada alteração de saldo (depósito, saque ou transferência).
 *
 * Pode ser cancelado por listeners. É assíncrono quando disparado fora da thread principal.
 *
 * @param type Tipo de operação que gerou o evento.
 * @param source UUID do jogador de origem da operação, ou null.
 * @param target UUID do jogador de destino da operação, ou null.
 * @param amount Valor da operação.
 * @param balanceBefore Saldo antes da transação.
 */
class AxoEconomyTransactionEvent(
    val type: Type,
    val source: UUID?,
    val target: UUID?,
    val amount: Double,
    val balanceBefore: Double,
) : Event(!Bukkit.isPrimaryThread()), Cancellable {

    /**
     * The async flag given to Event is taken from the thread that constructs the event. Bukkit
     * rejects firing it on a different kind of thread, so build and fire it on the same thread.
     */
    enum class Type { DEPOSIT, WITHDRAW, TRANSFER }

    private var cancelled = false

    override fun isCancelled(): Boolean = cancelled
    override fun setCancelled(cancel: Boolean) { cancelled = cancel }
    override fun getHandlers(): HandlerList = HANDLERS

    companion object {
        private val HANDLERS = HandlerList()
        @JvmStatic fun getHandlerList(): HandlerList = HANDLERS
    }
}
