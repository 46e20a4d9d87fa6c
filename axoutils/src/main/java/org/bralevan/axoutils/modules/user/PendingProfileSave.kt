/*
 * Pairs a user profile snapshot with a revision number; data-class equality compares both fields.
 */
package org.bralevan.axoutils.modules.user

internal data class PendingProfileSave(
    val revision: Long,
    val snapshot: UserProfileSnapshot
)
