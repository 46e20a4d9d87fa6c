package org.bralevan.axoutils.core.command

import org.bralevan.axoutils.core.config.LanguageManager
import org.bukkit.Bukkit
import org.bukkit.command.CommandMap
import org.bukkit.permissions.Permission
import org.bukkit.plugin.Plugin

/**
 * Verwaltet die Registrierung von [BaseCommand]-Objekten in der Server-CommandMap.
 * Es kapselt die BukkitCommandBridge und die grundlegende Konfiguration.
 *
 * @property plugin Die Plugin-Instanz.
 * @property languageManager Der LanguageManager für Nachrichten.
 * @property cooldownHandler Der CooldownHandler für Befehle.
 */
class CommandRegistry(
    private val plugin: Plugin,
    private val languageManager: LanguageManager,
    private val cooldownHandler: CooldownHandler
) {

    // Lazy-Initialisierung der CommandMap
    private val commandMap: CommandMap by lazy {
        // The command map is fetched on the first register call, not when the registry is
        // constructed.
        Bukkit.getCommandMap()
    }

    /**
     * Names are stored lowercased and only ever appended, so registering the same name twice keeps
     * both entries.
     */
    private val registeredCommands = mutableListOf<String>()

    /**
     * Bestimmt Labels, Berechtigungen und überträgt die Befehlsklasse an die Bridge.
     *
     * @param command Der zu registrierende Befehl.
     */
    fun register(command: BaseCommand) {
        // Berechtigungen im PluginManager registrieren
        command.permission?.let { permName ->
            val pm = Bukkit.getPluginManager()
            // An existing permission is reused, so registering again does not add it a second
            // time. Its description stays as it was first registered.
            var perm = pm.getPermission(permName)
            if (perm == null) {
                perm = Permission(permName, command.description, command.defaultPermission)
                pm.addPermission(perm)
            } else {
                // Default aktualisieren, falls sich was geändert hat
                perm.default = command.defaultPermission
            }
            // Recalculating applies the possibly changed default to permissibles that already hold
            // it.
            pm.recalculatePermissionDefaults(perm)
        }

        // A new bridge is created on every call, even for a command that was already registered.
        val bukkitBridge = BukkitCommandBridge(
            base = command,
            languageManager = languageManager,
            cooldownHandler = cooldownHandler
        )

        // Im CommandMap registrieren, mit dem Plugin-Namen als Fallback-Präfix
        commandMap.register(plugin.name.lowercase(), bukkitBridge)
        
        registeredCommands.add(command.name.lowercase())
    }

    /**
     * Registriert mehrere Befehle auf einmal.
     *
     * @param commands Die zu registrierenden Befehle.
     */
    fun registerAll(vararg commands: BaseCommand) {
        commands.forEach { register(it) }
    }
}
