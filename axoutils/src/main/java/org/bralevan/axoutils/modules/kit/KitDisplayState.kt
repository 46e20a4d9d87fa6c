/*
 * Lists the four kit states, and each one gets its own display icon.
 */
package org.bralevan.axoutils.modules.kit

enum class KitDisplayState { DEFAULT, COOLDOWN, NO_PERMISSION, CLAIMED }
