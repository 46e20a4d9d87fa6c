/*
 * Stores a spawn point as a world name plus coordinates and rotation, and toLocation returns null
 * when no loaded world matches.
 */
package org.bralevan.axoutils.modules.teleport

import org.bukkit.Bukkit
import org.bukkit.Location

data class SpawnLocationData(
    val world: String,
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float,
    val pitch: Float
) {
    fun toLocation(): Location? {
        // An exact name lookup runs first, then a case-insensitive scan of the loaded worlds.
        val w = Bukkit.getWorld(world) ?: Bukkit.getWorlds().find { it.name.equals(world, ignoreCase = true) }
        return w?.let { Location(it, x, y, z, yaw, pitch) }
    }
}
