@file:JvmName("KitLayoutServiceKt")

package org.bralevan.axoutils.modules.kitsffa

import org.bukkit.entity.Player

/** Cache del atributo de vida máxima: varía según la versión del servidor. */
private val maxHealthAttribute: org.bukkit.attribute.Attribute? by lazy {
    // The attribute is resolved by name so either enum name works. valueOf throws on an unknown
    // name; if neither exists, the result is null and max health falls back to 20.0.
    @Suppress("DEPRECATION")
    runCatching {
        org.bukkit.attribute.Attribute.valueOf("MAX_HEALTH")
    }.getOrElse {
        runCatching { org.bukkit.attribute.Attribute.valueOf("GENERIC_MAX_HEALTH") }.getOrNull()
    }
}

/**
 * Vida máxima del jugador leyendo el atributo resuelto por nombre.
 * `MAX_HEALTH` y `GENERIC_MAX_HEALTH` son el mismo atributo según la versión;
 * si ninguno existe se devuelve 20.0.
 */
internal fun Player.getMaxHealthCompat(): Double =
    maxHealthAttribute?.let { this.getAttribute(it)?.value } ?: 20.0
