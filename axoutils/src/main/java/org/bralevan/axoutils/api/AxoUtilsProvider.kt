package org.bralevan.axoutils.api

/**
 * Proveedor estático de la API de AxoUtils.
 *
 * Uso desde otro plugin:
 * ```kotlin
 * val api = AxoUtilsProvider.get()
 * val balance = api.getBalance(player.uniqueId)
 * ```
 */
object AxoUtilsProvider {

    /**
     * This stays null until register runs, and get() throws IllegalStateException while it is
     * null.
     */
    private var instance: AxoUtilsAPI? = null

    /**
     * Obtiene la instancia de la API.
     * @throws IllegalStateException si no hay ninguna instancia registrada.
     */
    fun get(): AxoUtilsAPI =
        instance ?: error("AxoUtilsAPI no está inicializada todavía.")

    /**
     * Registra la implementación.
     */
    internal fun register(api: AxoUtilsAPI) {
        // A second register call silently replaces the earlier instance.
        instance = api
    }

    /**
     * Elimina la instancia.
     */
    internal fun unregister() {
        // After this, get() throws again. References already returned by get() are not cleared.
        instance = null
    }
}
