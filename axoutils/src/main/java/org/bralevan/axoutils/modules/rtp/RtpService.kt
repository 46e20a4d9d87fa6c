/*
 * Runs a random teleport by picking random points in a ring around world coordinate 0,0 and
 * checking them one at a time until one has a safe spot. Each check reschedules itself: first on
 * the candidate's region, then through a chunk load callback, then back on the region to read
 * blocks, and it moves to the next index when a check fails. A found spot is handed to the
 * teleport service on the player's own scheduler with its warmup. If every candidate fails, the
 * player gets a failure message instead.
 */
package org.bralevan.axoutils.modules.rtp

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ThreadLocalRandom
import kotlin.math.cos
import kotlin.math.sin
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axoutils.core.config.LanguageManager
import org.bralevan.axoutils.core.config.localized
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.core.text.sendMsg
import org.bralevan.axoutils.modules.teleport.TeleportService
import org.bukkit.Location
import org.bukkit.World
import org.bukkit.entity.Player

class RtpService(private val scheduler: Scheduler, private val teleportService: TeleportService) {
    private val prefix: String get() = LanguageManager.instance?.prefix ?: ""

    /**
     * The ring is measured from x = 0, z = 0, not from the player. minRadius must be below
     * maxRadius, or ThreadLocalRandom.nextInt throws.
     */
    fun rtp(player: Player, world: World = player.world, minRadius: Int = 100, maxRadius: Int = 2500) {
        player.sendMsg(player.localized("localized.rtp_rtpmodule.m001"),
            Placeholder.parsed("prefix", prefix))

        val candidates = generateCandidates(minRadius, maxRadius)
        inspectCandidate(player, world, candidates, 0)
    }

    private fun generateCandidates(minRadius: Int, maxRadius: Int): List<Pair<Int, Int>> {
        val rnd = ThreadLocalRandom.current()
        // Example: an angle of π/2 and a radius of 100 give x = 0 and z = 100. toInt truncates
        // toward zero.
        return List(MAX_ATTEMPTS) {
            val angle = rnd.nextDouble() * 2 * Math.PI
            val radius = rnd.nextInt(minRadius, maxRadius)
            val x = (cos(angle) * radius).toInt()
            val z = (sin(angle) * radius).toInt()
            x to z
        }
    }

    private fun inspectCandidate(
        player: Player,
        world: World,
        candidates: List<Pair<Int, Int>>,
        index: Int
    ) {
        if (index >= candidates.size) {
            // Sent on the player's scheduler, and only if the player is still online, because the
            // search may end on another thread.
            scheduler.runAt(player) {
                if (player.isOnline) {
                    player.sendMsg(player.localized("localized.rtp_rtpmodule.m002"),
                        Placeholder.parsed("prefix", prefix))
                }
            }
            return
        }

        val (x, z) = candidates[index]
        // The y value only serves to pick the region scheduler for this column.
        val centerLoc = Location(world, x + 0.5, 0.0, z + 0.5)

        scheduler.runAt(centerLoc) {
            // Arithmetic shift floors negative coordinates, so x = -1 falls in chunk -1.
            loadChunkCompat(world, x shr 4, z shr 4) { loaded ->
                if (!loaded) {
                    inspectCandidate(player, world, candidates, index + 1)
                    return@loadChunkCompat
                }

                // The load callback can run on whichever thread finished the future, so block
                // reads are rescheduled onto the region that owns the column.
                scheduler.runAt(centerLoc) {
                    val safe = findSafeRtpLocation(world, x, z)
                    if (safe == null) {
                        inspectCandidate(player, world, candidates, index + 1)
                    } else {
                        scheduler.runAt(player) {
                            // The player may have logged out during the asynchronous search.
                            if (player.isOnline) {
                                teleportService.teleport(player, safe, teleportService.warmupSeconds)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the async chunk method by reflection so the code runs on servers with or without
     * it. The callback receives true only when the chunk is loaded.
     */
    private fun loadChunkCompat(world: World, cx: Int, cz: Int, callback: (Boolean) -> Unit) {
        try {
            val m = world.javaClass.getMethod(
                "getChunkAtAsync",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType
            )
            val paperAsync = m.invoke(world, cx, cz, true) as CompletableFuture<*>
            // Any error completing the future counts as a failed load, which skips to the next
            // candidate.
            paperAsync.whenComplete { _, err -> callback(err == null) }
        } catch (e: NoSuchMethodException) {
            // Without the async chunk API, load the chunk synchronously.
            try {
                world.loadChunk(cx, cz, true)
                callback(true)
            } catch (e: Exception) {
                callback(false)
            }
        } catch (e: Exception) {
            callback(false)
        }
    }

    private companion object {
        /**
         * Also the upper limit on chunk loads for a single request.
         */
        const val MAX_ATTEMPTS = 15
    }
}
