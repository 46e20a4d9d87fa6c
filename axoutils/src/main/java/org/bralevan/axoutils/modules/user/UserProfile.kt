/*
 * Holds one player's mutable settings and state, keyed by a UUID that cannot change. Speeds are
 * multipliers of the defaults, so 1.0 keeps normal speed.
 */
package org.bralevan.axoutils.modules.user

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

data class UserProfile(
    val uuid: UUID,
    var name: String,
    var balance: Double = 0.0,
    var walkSpeed: Float = 1.0f,
    var flySpeed: Float = 1.0f,
    var godMode: Boolean = false,
    var flyMode: Boolean = false,
    var chatEnabled: Boolean = true,
    var pmEnabled: Boolean = true,
    var mentionsEnabled: Boolean = true,
    var socialSpyEnabled: Boolean = false,
    var payEnabled: Boolean = true,
    var teleportEnabled: Boolean = true,
    var announcementsEnabled: Boolean = true,
    var scoreboardEnabled: Boolean = true,
    var nickname: String? = null,
    var lastSeen: Long = System.currentTimeMillis(),
    val createdAt: Long = System.currentTimeMillis(),
    val ignoredUsers: MutableSet<UUID> = ConcurrentHashMap.newKeySet()
)
