package org.bralevan.axoutils.modules.teleport

import java.util.UUID

/**
 * Representa una petición de teletransporte entre dos jugadores.
 */
data class TeleportRequest(
    val requester: UUID,
    val target: UUID,
    val isHere: Boolean,
    val createdAt: Long = System.currentTimeMillis()
) {
    // La petición caduca a los 60 segundos
    fun isExpired(): Boolean = System.currentTimeMillis() - createdAt > 60000L
}
