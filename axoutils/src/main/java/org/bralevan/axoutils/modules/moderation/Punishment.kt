/*
 * Holds the record of one sanction: target, issuing staff, type, reason and timestamps.
 */
package org.bralevan.axoutils.modules.moderation

import java.util.UUID

data class Punishment(
    val id: Int = 0,
    val targetUuid: UUID,
    val targetName: String,
    val staffUuid: UUID?,
    val staffName: String,
    val type: PunishmentType,
    val reason: String,
    val createdAt: Long = System.currentTimeMillis(),
    val expiresAt: Long = 0,
    var active: Boolean = true
) {
    /**
     * An expiresAt of 0 never expires; otherwise it is true once now passes it, e.g. expiresAt
     * 1000 at now 1001.
     */
    val isExpired: Boolean
        get() = expiresAt > 0 && System.currentTimeMillis() > expiresAt
}
