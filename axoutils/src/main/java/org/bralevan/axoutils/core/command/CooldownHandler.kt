package org.bralevan.axoutils.core.command

import org.bralevan.axoutils.core.config.ConfigManager
import org.bukkit.entity.Player
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Eine Thread-sichere Verwaltung von Spieler-Cooldowns.
 * Speichert für jeden Spieler, wann er einen bestimmten Befehl erneut verwenden darf.
 */
class CooldownHandler(private val configManager: ConfigManager) {

    // Speichert: UUID Spielers -> Befehlsname -> Zeitstempel (ms) der Ablaufzeit
    private val cooldowns = ConcurrentHashMap<UUID, ConcurrentHashMap<String, Long>>()

    /**
     * Prüft, ob ein Spieler für einen bestimmten Befehl noch auf Cooldown ist.
     * Ignoriert Cooldowns für Spieler mit der Permission "axoutils.bypass.cooldown" 
     * oder "axoutils.bypass.cooldown.<Befehlsname>".
     *
     * @param player Der Spieler, der den Befehl senden möchte.
     * @param command Der Name des Befehls.
     * @return `true`, wenn der Befehl noch nicht wieder verwendet werden darf.
     */
    fun isOnCooldown(player: Player, command: String): Boolean {
        // Bypass is checked before any stored entry. The per-command permission uses the name as
        // passed, while stored keys are lowercased.
        if (player.hasPermission("axoutils.bypass.cooldown") || 
            player.hasPermission("axoutils.bypass.cooldown.$command")) {
            return false
        }

        // A player without any entry is never on cooldown.
        val playerCooldowns = cooldowns[player.uniqueId] ?: return false
        val expireTime = playerCooldowns[command.lowercase()] ?: return false
        
        // The check is strict, so at exactly the expiry millisecond the command is usable again.
        return System.currentTimeMillis() < expireTime
    }

    /**
     * Prüft, wie viele Sekunden ein Spieler noch warten muss, bis er einen Befehl 
     * erneut verwenden darf.
     *
     * @param player Der Spieler, für den der Cooldown geprüft wird.
     * @param command Der Name des Befehls.
     * @return Die Restzeit in Sekunden oder 0, wenn kein Cooldown besteht.
     */
    fun getRemainingSeconds(player: Player, command: String): Long {
        // Unlike isOnCooldown, bypass permissions are not checked here.
        val playerCooldowns = cooldowns[player.uniqueId] ?: return 0L
        val expireTime = playerCooldowns[command.lowercase()] ?: return 0L
        
        val diff = expireTime - System.currentTimeMillis()
        // This rounds up. For example, a diff of 1500 ms gives 2, 1 ms gives 1, and exactly 1000
        // ms gives 1.
        return if (diff > 0) (diff + 999) / 1000 else 0L
    }

    /**
     * Setzt einen neuen Cooldown für einen Spieler und einen Befehl.
     *
     * @param player Der Spieler.
     * @param command Der Name des Befehls.
     * @param seconds Cooldown-Dauer in Sekunden.
     */
    fun setCooldown(player: Player, command: String, seconds: Long) {
        // Zero or negative seconds leave any existing cooldown in place.
        if (seconds <= 0) return
        
        // computeIfAbsent is atomic here, so concurrent first calls for one player share the same
        // inner map.
        val playerCooldowns = cooldowns.computeIfAbsent(player.uniqueId) { ConcurrentHashMap() }
        // This overwrites any earlier expiry. For example, 5 seconds gives now + 5000 ms.
        playerCooldowns[command.lowercase()] = System.currentTimeMillis() + (seconds * 1000L)
    }

    /**
     * Cooldown-Dauer eines Befehls aus modulos/cooldowns.yml (`<befehl>: <sekunden>`); 0 ohne Eintrag.
     */
    fun configuredSeconds(command: String): Long =
        configManager.get("modulos/cooldowns.yml").getLong(command.lowercase(), 0L)

    /**
     * Löscht einen bestehenden Cooldown für einen Spieler und einen Befehl.
     *
     * @param uuid Die UUID des Spielers.
     * @param command Der Name des Befehls.
     */
    fun clearCooldown(uuid: UUID, command: String) {
        // This does nothing if no entry exists; the player's inner map is kept even when it
        // becomes empty.
        cooldowns[uuid]?.remove(command.lowercase())
    }
}
