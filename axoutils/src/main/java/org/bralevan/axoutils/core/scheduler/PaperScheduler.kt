/*
 * Runs plugin tasks on the standard Bukkit scheduler, where one main thread does all synchronous
 * work. Immediate sync calls run inline when already on that thread; other calls go to the Bukkit
 * scheduler, with delays and periods raised to at least one tick. The location and entity variants
 * ignore their target and use the sync paths.
 */
package org.bralevan.axoutils.core.scheduler

import kotlin.math.max
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.entity.Entity
import org.bukkit.plugin.Plugin

/**
 * Implementación para Paper/Spigot (Servidor estándar Monohilo).
 */
internal class PaperScheduler(private val plugin: Plugin) : Scheduler {
    override val isFolia = false

    override fun runSync(task: () -> Unit) {
        // On the main thread the task finishes before runSync returns, and any exception it throws
        // reaches the caller; from other threads it runs on a later tick.
        if (Bukkit.isPrimaryThread()) {
            task() // Optimización: si ya estamos en el hilo principal, ejecutar directo
        } else {
            Bukkit.getScheduler().runTask(plugin, Runnable { task() })
        }
    }

    override fun runAsync(task: () -> Unit) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, Runnable { task() })
    }

    override fun runLaterSync(delayTicks: Long, task: () -> Unit) {
        // A delay of 0 or less becomes one tick, e.g. -5 becomes 1, so a delayed task never runs
        // in the current tick.
        Bukkit.getScheduler().runTaskLater(plugin, Runnable { task() }, max(1, delayTicks))
    }

    override fun runLaterAsync(delayTicks: Long, task: () -> Unit) {
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, Runnable { task() }, max(1, delayTicks))
    }

    override fun runRepeatingSync(delayTicks: Long, periodTicks: Long, task: () -> Unit) {
        Bukkit.getScheduler().runTaskTimer(plugin, Runnable { task() }, max(1, delayTicks), max(1, periodTicks))
    }

    override fun runRepeatingAsync(delayTicks: Long, periodTicks: Long, task: () -> Unit) {
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, Runnable { task() }, max(1, delayTicks), max(1, periodTicks))
    }

    override fun runAt(location: Location, task: () -> Unit) {
        runSync(task) // En Paper estándar siempre es sync
    }

    override fun runAt(entity: Entity, task: () -> Unit) {
        runSync(task) // En Paper estándar siempre es sync
    }

    override fun runLaterAt(entity: Entity, delayTicks: Long, task: () -> Unit) {
        // Delegamos a runLaterSync en Paper
        runLaterSync(delayTicks, task)
    }

    override fun cancelAll() {
        Bukkit.getScheduler().cancelTasks(plugin)
    }
}
