/*
 * Wires the kits FFA feature into the plugin. On enable it loads data for players already online,
 * since they fire no join event, then registers the editor listener, the event listener and both
 * commands. On disable it closes each online player's editor in a task scheduled for that player.
 * A shared AtomicInteger counts those tasks down so the editor listener is unregistered only after
 * the last one finishes.
 */
package org.bralevan.axoutils.modules.kitsffa

import java.util.concurrent.atomic.AtomicInteger

import org.bralevan.axoutils.core.command.CommandRegistry
import org.bralevan.axoutils.core.module.PluginModule
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bukkit.Bukkit
import org.bukkit.event.HandlerList
import org.bukkit.plugin.Plugin

class KitsFfaModule(
    private val plugin: Plugin,
    private val service: KitLayoutService,
    private val scheduler: Scheduler,
    private val commandRegistry: CommandRegistry,
) : PluginModule("kits-ffa", "Kits FFA") {

    private var editorListener: KitLayoutEditorListener = KitLayoutEditorListener()

    override fun onEnable() {
        // Each enable creates a fresh editor listener, so onDisable always tears down the instance
        // that this enable registered.
        editorListener = KitLayoutEditorListener()
        for (player in Bukkit.getOnlinePlayers()) {
            service.loadPlayerData(player.uniqueId)
        }
        registerListener(plugin, editorListener)
        registerListener(plugin, KitsFfaListener(service, scheduler))
        registerCommand(commandRegistry, KitEditorCommand(service))
        registerCommand(commandRegistry, FfaCommand(service))
    }

    override fun onReload() {}

    override fun onDisable() {
        val listener = editorListener
        val players = Bukkit.getOnlinePlayers().toList()
        // The editor listener is unregistered only after every player's editor has been closed on their own thread
        val remaining = AtomicInteger(players.size)
        // It is removed from the module's listener list so super.onDisable does not see it; the
        // countdown below unregisters it instead.
        listeners.remove(listener)
        // With no players, no task would ever bring the count to zero, so the listener is
        // unregistered here.
        if (players.isEmpty()) HandlerList.unregisterAll(listener)
        for (player in players) {
            scheduler.runAt(player) {
                try {
                    listener.closeEditor(player, service)
                } finally {
                    // The finally block counts down even if closeEditor throws. With three players
                    // the count goes 3, 2, 1, 0, and only the task that reaches 0 unregisters.
                    if (remaining.decrementAndGet() == 0) HandlerList.unregisterAll(listener)
                }
            }
        }
        super.onDisable()
    }
}
