package org.bralevan.axoutils.modules.rtp

import java.util.concurrent.ThreadLocalRandom
import kotlin.math.cos
import kotlin.math.sin

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder

import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.core.text.sendMsg
import org.bralevan.axoutils.modules.teleport.TeleportService
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.World
import org.bukkit.entity.Player

class RtpService(
    private val scheduler: Scheduler,
    private val teleportService: TeleportService
) {

    private val prefix = "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>AxoUtils</bold></gradient> <dark_gray>»</dark_gray> "

    fun rtp(player: Player, minRadius: Int = 100, maxRadius: Int = 2500) {
        val world = player.world
        player.sendMsg(
            "<prefix><#38BDF8>Buscando una ubicación segura en el mundo... Espera un momento.</#38BDF8>",
            Placeholder.parsed("prefix", prefix)
        )

        val candidates = generateCandidates(minRadius, maxRadius)
        inspectCandidate(player, world, candidates, 0)
    }

    private fun generateCandidates(minRadius: Int, maxRadius: Int): List<Pair<Int, Int>> {
        val random = ThreadLocalRandom.current()
        return List(MAX_ATTEMPTS) {
            val angle = random.nextDouble() * 2 * Math.PI
            // nextInt throws unless minRadius is below maxRadius; distance falls in [minRadius,
            // maxRadius) from world origin 0,0, not from the player.
            val distance = random.nextInt(minRadius, maxRadius)
            (cos(angle) * distance).toInt() to (sin(angle) * distance).toInt()
        }
    }

    /**
     * Candidates are tried one at a time; the next is only inspected after the current one fails,
     * up to MAX_ATTEMPTS.
     */
    private fun inspectCandidate(player: Player, world: World, candidates: List<Pair<Int, Int>>, index: Int) {
        if (index >= candidates.size) {
            scheduler.runAt(player) {
                if (player.isOnline) {
                    player.sendMsg(
                        "<prefix><#F87171>No se encontró un lugar seguro en este intento. Inténtalo de nuevo.</#F87171>",
                        Placeholder.parsed("prefix", prefix)
                    )
                }
            }
            return
        }

        val (x, z) = candidates[index]
        val probeLoc = Location(world, x + 0.5, 0.0, z + 0.5)

        scheduler.runAt(probeLoc) {
            // x shr 4 is floor division by 16, so block -1 maps to chunk -1.
            world.getChunkAtAsync(x shr 4, z shr 4, true).whenComplete { _, error ->
                if (error != null) {
                    inspectCandidate(player, world, candidates, index + 1)
                    return@whenComplete
                }

                // The future's callback thread is not fixed, so block reads go back through the
                // scheduler at probeLoc.
                scheduler.runAt(probeLoc) {
                    val y = world.getHighestBlockYAt(x, z)
                    // A top Y at minHeight counts as no ground; otherwise the target is one block
                    // above the top block, centred.
                    val safeLoc = if (y > world.minHeight) {
                        val blockType = world.getBlockAt(x, y, z).type
                        if (isSafeGround(blockType)) Location(world, x + 0.5, y + 1.0, z + 0.5) else null
                    } else {
                        null
                    }

                    if (safeLoc == null) {
                        inspectCandidate(player, world, candidates, index + 1)
                    } else {
                        scheduler.runAt(player) {
                            // The player may have left while the chunk was loading.
                            if (player.isOnline) {
                                teleportService.teleport(player, safeLoc, 3)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun isSafeGround(material: Material): Boolean {
        if (material == Material.WATER || material == Material.LAVA || material == Material.AIR) return false
        if (material == Material.CACTUS) return false
        val name = material.name
        // Covers every leaves variant by name.
        if (name.contains("LEAVES")) return false
        return true
    }

    private companion object {
        const val MAX_ATTEMPTS = 15
    }
}
