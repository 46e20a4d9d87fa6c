package org.bralevan.axoutils.modules.user

import java.util.UUID

/**
 * Internal to the plug-in, like [PendingProfileSave] that holds it; equality compares every field.
 */
internal data class UserProfileSnapshot(
    val uuid: UUID,
    val name: String,
    val balance: Double,
    val walkSpeed: Float,
    val flySpeed: Float,
    val godMode: Boolean,
    val flyMode: Boolean,
    val chatEnabled: Boolean,
    val pmEnabled: Boolean,
    val mentionsEnabled: Boolean,
    val socialSpyEnabled: Boolean,
    val payEnabled: Boolean,
    val teleportEnabled: Boolean,
    val announcementsEnabled: Boolean,
    val scoreboardEnabled: Boolean,
    val nickname: String?
)
