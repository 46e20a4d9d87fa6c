/*
 * Immutable reward definition holding money, commands and messages, a chance that defaults to
 * 100.0, and an optional permission.
 */
package org.bralevan.axoutils.modules.afkzone

data class AfkReward(
    val id: String,
    val displayName: String,
    val money: Double = 0.0,
    val commands: List<String> = emptyList(),
    val chance: Double = 100.0,
    val permission: String? = null,
    val messages: List<String> = emptyList()
)
