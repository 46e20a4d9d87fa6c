/*
 * Describes a box aligned to the axes in one named world, with reward settings that stay mutable
 * after creation. fromPoints sorts two corners into min and max bounds, contains tests a location
 * against them, and getCenter rebuilds the midpoint only while that world is loaded.
 */
package org.bralevan.axoutils.modules.afkzone

import org.bukkit.Bukkit
import org.bukkit.Location

data class AfkZone(
    val name: String,
    val world: String,
    val minX: Double,
    val minY: Double,
    val minZ: Double,
    val maxX: Double,
    val maxY: Double,
    val maxZ: Double,
    var rewardMoney: Double = 10.0,
    var rewardIntervalSeconds: Int = 60,
    var enabled: Boolean = true,
    var rewardSound: String? = null,
    var rewardSoundVolume: Float = 1.0f,
    var rewardSoundPitch: Float = 1.0f
) {
    fun contains(loc: Location): Boolean {
        // The match is made by world name, so a location with no world never matches.
        if (loc.world?.name != this.world) return false
        val x = loc.x
        val y = loc.y
        val z = loc.z
        // Bounds are inclusive on every axis, so a box from x 0.0 to 10.5 contains a location at
        // exactly 10.5.
        return x in minX..maxX && y in minY..maxY && z in minZ..maxZ
    }

    fun getCenter(): Location? {
        val w = Bukkit.getWorld(world) ?: return null
        return Location(w, (minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2)
    }

    companion object {
        fun fromPoints(name: String, p1: Location, p2: Location, rewardMoney: Double = 10.0, interval: Int = 60): AfkZone {
            return AfkZone(
                name = name,
                world = p1.world?.name ?: "world",
                minX = minOf(p1.x, p2.x),
                minY = minOf(p1.y, p2.y),
                minZ = minOf(p1.z, p2.z),
                maxX = maxOf(p1.x, p2.x),
                maxY = maxOf(p1.y, p2.y),
                maxZ = maxOf(p1.z, p2.z),
                rewardMoney = rewardMoney,
                rewardIntervalSeconds = interval
            )
        }
    }
}
