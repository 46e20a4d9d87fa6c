/*
 * Holds a sound name with volume and pitch, both defaulting to 1.0f.
 */
package org.bralevan.axoutils.modules.kit

data class KitSound(
    val sound: String,
    val volume: Float = 1.0f,
    val pitch: Float = 1.0f
)
