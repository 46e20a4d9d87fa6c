/*
 * Holds one chat group that ChatService.resolveFormat builds, sorts and matches.
 */
package org.bralevan.axoutils.modules.chat

data class ConfiguredGroup(
    val key: String,
    val priority: Int,
    val permission: String?,
    val format: String
)
