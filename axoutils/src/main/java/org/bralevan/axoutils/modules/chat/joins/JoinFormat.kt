/*
 * Holds one join/quit format entry as read by JoinsService.getFormats.
 */
package org.bralevan.axoutils.modules.chat.joins

data class JoinFormat(
    val key: String,
    val priority: Int,
    val permission: String,
    val isFirstJoin: Boolean,
    val joinActions: List<String>,
    val quitActions: List<String>
)
