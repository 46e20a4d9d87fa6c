package org.bralevan.axoutils.api.events

import java.util.UUID
import org.bralevan.axoutils.modules.home.Home
import org.bukkit.event.Event
import org.bukkit.event.HandlerList

/**
 * Evento disparado quando uma home de um jogador é criada, atualizada ou deletada.
 *
 * Este evento NÃO é cancelável.
 *
 * @param playerId UUID do jogador dono da home.
 * @param home O objeto [Home] criado, atualizado ou deletado.
 * @param action A operação que causou o evento.
 */
class AxoHomeChangeEvent(
    val playerId: UUID,
    val home: Home,
    val action: Action,
) : Event() {

    /**
     * Built with Event(), so it is synchronous and must be fired from the main thread.
     */
    enum class Action { CREATED, UPDATED, DELETED }

    override fun getHandlers(): HandlerList = HANDLERS

    companion object {
        private val HANDLERS = HandlerList()
        /**
         * Static lookup Bukkit uses to register listeners for this event.
         */
        @JvmStatic fun getHandlerList(): HandlerList = HANDLERS
    }
}
