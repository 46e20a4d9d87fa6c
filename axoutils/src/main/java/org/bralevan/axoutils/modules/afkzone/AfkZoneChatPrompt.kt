/*
 * Groups a label with a String-to-Boolean save callback and a no-argument after callback.
 */
package org.bralevan.axoutils.modules.afkzone

internal data class AfkZoneChatPrompt(
    val label: String,
    val save: (String) -> Boolean,
    val after: () -> Unit,
)
