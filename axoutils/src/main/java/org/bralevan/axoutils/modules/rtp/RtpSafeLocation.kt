/*
 * Finds a spot where a player can stand at a given column, or returns null. Outside the Nether
 * only the topmost solid block is tried. In the Nether every height is scanned from just under the
 * ceiling downward. A spot needs a solid, non-hazard ground block with two passable, non-liquid,
 * non-hazard blocks above it.
 */
package org.bralevan.axoutils.modules.rtp

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.World
import org.bukkit.block.Block

private val rtpHazards = setOf(
    Material.WATER,
    Material.LAVA,
    Material.FIRE,
    Material.SOUL_FIRE,
    Material.CAMPFIRE,
    Material.SOUL_CAMPFIRE,
    Material.MAGMA_BLOCK,
    Material.CACTUS,
    Material.SWEET_BERRY_BUSH,
    Material.POWDER_SNOW,
    Material.WITHER_ROSE
)

/**
 * Moet op de thread af van de [world]-chunk; regio-scheduler roept dit aan vanaf inspectCandidate.
 */
fun findSafeRtpLocation(world: World, x: Int, z: Int): Location? {
    val env = world.environment
    val isNether = env == World.Environment.NETHER
    // In the Nether the search is capped at 128 or lower, so the roof above the logical height is
    // never used.
    val searchTopExclusive = if (isNether) {
        minOf(128, world.logicalHeight, world.maxHeight)
    } else {
        world.maxHeight
    }
    val highest = if (isNether) {
        // Three below the exclusive top, so that y+2 (the head block) is still inside the range.
        searchTopExclusive - 3
    } else {
        // Example: highest block 70 and maxHeight 320 give min(70, 317) = 70, and because lowest
        // equals highest, only y = 70 is checked.
        minOf(world.getHighestBlockYAt(x, z), searchTopExclusive - 3)
    }
    val lowest = if (isNether) {
        world.minHeight
    } else {
        highest
    }
    if (highest < world.minHeight) {
        return null
    }

    for (y in highest downTo lowest) {
        val ground = world.getBlockAt(x, y, z)
        if (ground.isPassable || ground.isLiquid || ground.type in rtpHazards) {
            continue
        }
        // Leaves are matched by material name, so every leaf variant is rejected without listing
        // each one.
        if (ground.type.name.contains("LEAVES")) {
            continue
        }
        if (isNether && ground.type == Material.BEDROCK) continue

        val feet = world.getBlockAt(x, y + 1, z)
        if (!feet.isSafeRtpSpace()) continue

        val head = world.getBlockAt(x, y + 2, z)
        if (!head.isSafeRtpSpace()) continue

        // Centred in the block, with the feet standing on top of the ground block.
        return Location(world, x + 0.5, y + 1.0, z + 0.5)
    }
    return null
}

/**
 * Fire and similar blocks are passable, so the hazard set is checked as well as passability.
 */
private fun Block.isSafeRtpSpace(): Boolean =
    isPassable && !isLiquid && type !in rtpHazards
