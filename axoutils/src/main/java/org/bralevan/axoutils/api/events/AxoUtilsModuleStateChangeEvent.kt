package org.bralevan.axoutils.api.events

import org.bukkit.event.Event
import org.bukkit.event.HandlerList

/**
 * Evento disparado quando o estado de ativação de um módulo muda.
 *
 * @param moduleId Identificador interno do módulo.
 * @param moduleName Nome legível do módulo.
 * @param enabled `true` se o módulo foi ativado; `false` se foi desativado.
 */
class AxoUtilsModuleStateChangeEvent(
    val moduleId: String,
    val moduleName: String,
    val enabled: Boolean,
) : Event() {

    /**
     * Synchronous event, so fire it from the main thread. Listeners are found through the static
     * getHandlerList below.
     */
    override fun getHandlers(): HandlerList = HANDLERS

    companion object {
        private val HANDLERS = HandlerList()
        @JvmStatic fun getHandlerList(): HandlerList = HANDLERS
    }
}
