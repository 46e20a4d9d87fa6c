package org.bralevan.axoutils.core.module

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandRegistry
import org.bukkit.Bukkit
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.plugin.Plugin

abstract class PluginModule(val id: String, val name: String) {
    
    var isEnabled: Boolean = false
        /**
         * Only code in this Kotlin module, such as ModuleManager, can change this flag.
         */
        internal set

    protected val listeners = mutableListOf<Listener>()
    protected val commands = mutableListOf<BaseCommand>()

    /**
     * Se llama cuando el módulo se habilita.
     */
    abstract fun onEnable()

    /**
     * Se llama cuando el módulo se deshabilita.
     * Anula el registro de todos los listeners registrados y vacía las listas.
     */
    open fun onDisable() {
        // Subclasses that override onDisable must call super, or their listeners stay registered.
        listeners.forEach { HandlerList.unregisterAll(it) }
        listeners.clear()
        commands.clear()
    }

    /**
     * Se llama cuando se recargan los módulos.
     */
    open fun onReload() {
        // Implementación por defecto: no hace nada
    }

    fun registerListener(plugin: Plugin, listener: Listener) {
        // Recorded first so that onDisable can unregister it later.
        listeners.add(listener)
        Bukkit.getPluginManager().registerEvents(listener, plugin)
    }

    fun registerCommand(commandRegistry: CommandRegistry, command: BaseCommand) {
        commands.add(command)
        commandRegistry.register(command)
    }
}
