package org.bralevan.axoutils.core.scheduler

import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.entity.Entity
import org.bukkit.plugin.Plugin

/**
 * Implementación para Folia (Soporte Multithreading Regionalizado).
 */
internal class FoliaScheduler(private val plugin: Plugin) : Scheduler {
    override val isFolia = true

    // Referencias a los schedulers de Folia
    private val global = Bukkit.getGlobalRegionScheduler()
    /**
     * The async scheduler counts wall-clock time, not ticks, so async delays below are converted
     * at 50 ms per tick; 20 ticks become 1000 ms.
     */
    private val async = Bukkit.getAsyncScheduler()
    private val region = Bukkit.getRegionScheduler()

    override fun runSync(task: () -> Unit) {
        // No inline shortcut here, unlike the Paper variant: the task always goes through the
        // global region scheduler, even when called from that thread.
        global.execute(plugin, Runnable { task() })
    }

    override fun runAsync(task: () -> Unit) {
        async.runNow(plugin) { task() }
    }

    override fun runLaterSync(delayTicks: Long, task: () -> Unit) {
        // Folia no acepta delay de 0, usamos 1 mínimo
        global.runDelayed(plugin, { task() }, max(1, delayTicks))
    }

    /**
     * A delay of 0 or less becomes 1 tick, so the shortest wait is 50 ms.
     */
    override fun runLaterAsync(delayTicks: Long, task: () -> Unit) {
        // Conversión manual: 1 tick Minecraft = 50ms
        async.runDelayed(plugin, { task() }, max(1, delayTicks) * 50L, TimeUnit.MILLISECONDS)
    }

    override fun runRepeatingSync(delayTicks: Long, periodTicks: Long, task: () -> Unit) {
        global.runAtFixedRate(plugin, { task() }, max(1, delayTicks), max(1, periodTicks))
    }

    override fun runRepeatingAsync(delayTicks: Long, periodTicks: Long, task: () -> Unit) {
        // Both values are clamped to 1 tick first. A delay of 3 and a period of 20 become 150 ms
        // and 1000 ms.
        async.runAtFixedRate(plugin, { task() }, max(1, delayTicks) * 50L, max(1, periodTicks) * 50L, TimeUnit.MILLISECONDS)
    }

    override fun runAt(location: Location, task: () -> Unit) {
        // Fallback sync si la ubicación no tiene World válido (raro en runtime)
        if (location.world == null) {
            runSync(task)
        } else {
            // Runs on the region that owns this location, not on the global region.
            region.execute(plugin, location, Runnable { task() })
        }
    }

    override fun runAt(entity: Entity, task: () -> Unit) {
        // Fallback sync si la entidad ha muerto o removido
        if (!entity.isValid) {
            // A removed entity has no region to run on, so the task goes to the global region
            // instead.
            runSync(task)
        } else {
            // Retraso de 1 tick, sin callback de retiro (null)
            entity.scheduler.execute(plugin, Runnable { task() }, null, 1L)
        }
    }

    /**
     * Unlike runAt(entity), validity is not checked, so an invalid entity gets no global fallback.
     */
    override fun runLaterAt(entity: Entity, delayTicks: Long, task: () -> Unit) {
        // El método runDelayed usa la firma: (callback, retiredCallback, delayTicks)
        entity.scheduler.runDelayed(plugin, { task() }, null, max(1, delayTicks))
    }

    override fun cancelAll() {
        global.cancelTasks(plugin)
        async.cancelTasks(plugin)
        // Nota: Los schedulers de región deben limpiarse individualmente o ignorarse
        // si la entidad/mundo se descargan, ya que no hay un 'cancelTasks' global para el scheduler de regiones.
    }
}
