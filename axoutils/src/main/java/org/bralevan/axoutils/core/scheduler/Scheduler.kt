package org.bralevan.axoutils.core.scheduler

import org.bukkit.Location
import org.bukkit.command.CommandSender
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin

/**
 * Interfaz unificada para tareas asíncronas/síncronas.
 * Maneja automáticamente la compatibilidad entre Paper y Folia.
 */
interface Scheduler {
    /**
     * True only for FoliaScheduler.
     */
    val isFolia: Boolean

    /** Ejecuta en el hilo principal (Global en Folia). */
    fun runSync(task: () -> Unit)

    /** Ejecuta en un hilo asíncrono separado. */
    fun runAsync(task: () -> Unit)

    /** Ejecuta en el hilo principal con retraso en ticks (1s = 20 ticks). */
    fun runLaterSync(delayTicks: Long, task: () -> Unit)

    /** Ejecuta asíncronamente con retraso en ticks. */
    fun runLaterAsync(delayTicks: Long, task: () -> Unit)

    /** Ejecuta síncronamente en intervalos fijos. */
    fun runRepeatingSync(delayTicks: Long, periodTicks: Long, task: () -> Unit)

    /**
     * Ejecuta en un intervalo fijo asíncronamente.
     * Nota: Folia usa AsyncScheduler que trabaja con millis internamente, pero esto lo maneja automáticamente si se supone 20 ticks/seg (50ms).
     */
    fun runRepeatingAsync(delayTicks: Long, periodTicks: Long, task: () -> Unit)

    // --- MÉTODOS ESPECÍFICOS DE FOLIA (RegionScheduler) ---

    /**
     * Ejecuta una tarea en la región donde se encuentra la ubicación (Multithreading).
     * En Paper estándar, se comporta como runSync.
     */
    fun runAt(location: Location, task: () -> Unit)

    /**
     * Ejecuta una tarea en la región donde se encuentra la entidad.
     * En Paper estándar, se comporta como runSync.
     */
    fun runAt(entity: Entity, task: () -> Unit)

    /**
     * Both implementations raise a delay below 1 to 1 tick.
     */
    fun runLaterAt(entity: Entity, delayTicks: Long, task: () -> Unit)

    /**
     * Ejecuta en el hilo del remitente: la región del jugador (solo si sigue conectado) o el
     * hilo global para la consola.
     */
    fun runForSender(sender: CommandSender, task: () -> Unit) {
        if (sender is Player) runAt(sender) { if (sender.isOnline) task() } else runSync(task)
    }

    /**
     * On Folia, only global and async tasks are cancelled. Region and entity tasks stay scheduled.
     */
    fun cancelAll()

    companion object {
        /**
         * FACTORY: Crea la instancia adecuada según el servidor.
         */
        fun create(plugin: Plugin): Scheduler {
            // Detection only checks whether the class exists and never uses it. Only
            // ClassNotFoundException is caught.
            val isFolia = try {
                Class.forName("io.papermc.paper.threadedregions.RegionizedServer")
                true
            } catch (_: ClassNotFoundException) {
                false
            }
            // Each call builds a new instance and logs a line, so callers should create it once
            // and keep it.
            return if (isFolia) {
                plugin.logger.info("Entorno Folia detectado (Regionized Schedulers activados).")
                FoliaScheduler(plugin)
            } else {
                plugin.logger.info("Entorno Paper/Spigot detectado (Standard Scheduler activado).")
                PaperScheduler(plugin)
            }
        }
    }
}
