package org.bralevan.axoutils.modules.tabscoreboard

import java.lang.reflect.Method
import java.util.UUID

/**
 * Detecta si un jugador está conectado desde Bedrock a través de Floodgate.
 * Usa la API por reflexión; si Floodgate no está instalado (o su API cambia),
 * simplemente devuelve `false` y el módulo asume que todo es Java.
 */
internal class FloodgateDetector {
    private val api: Any?
    private val method: Method?

    init {
        var instance: Any? = null
        var isPlayer: Method? = null
        // Catching Throwable covers both a missing class and linkage errors from a changed API.
        try {
            val clazz = Class.forName("org.geysermc.floodgate.api.FloodgateApi")
            instance = clazz.getMethod("getInstance").invoke(null)
            isPlayer = clazz.getMethod("isFloodgatePlayer", UUID::class.java)
        } catch (e: Throwable) {
            // Floodgate no disponible: se queda sin detección.
        }
        api = instance
        method = isPlayer
    }

    fun isBedrock(uuid: UUID): Boolean =
        runCatching { api != null && method?.invoke(api, uuid) == true }.getOrDefault(false)
}
