package org.bralevan.axoutils.core.hooks

import me.clip.placeholderapi.PlaceholderAPI
import net.luckperms.api.LuckPerms
import net.luckperms.api.LuckPermsProvider
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin

/**
 * Gestor de Hooks para integraciones externas usando sintaxis moderna de Kotlin.
 * Centraliza la comprobación de plugins como Vault o LuckPerms.
 */
@Suppress("unused")
class HookManager(private val plugin: Plugin) {

    // --- Integraciones de Estado ---
    var isVault: Boolean = false
        private set

    var isLuckPerms: Boolean = false
        private set

    var isPlaceholderAPI: Boolean = false
        private set

    var isWorldGuard: Boolean = false
        private set

    var isNexo: Boolean = false
        private set

    var isItemsAdder: Boolean = false
        private set

    var isCraftEngine: Boolean = false
        private set

    /**
     * Inicializa y verifica todos los plugins de soporte configurados.
     */
    fun initialize() {
        // Flags are read only here. They stay false before this runs and do not follow plugins
        // enabled or disabled afterwards.
        isVault = isPluginEnabled("Vault")
        isLuckPerms = isPluginEnabled("LuckPerms")
        isPlaceholderAPI = isPluginEnabled("PlaceholderAPI")
        isWorldGuard = isPluginEnabled("WorldGuard")
        isNexo = isPluginEnabled("Nexo")
        isItemsAdder = isPluginEnabled("ItemsAdder")
        isCraftEngine = isPluginEnabled("CraftEngine")

        plugin.logger.info("Integraciones detectadas -> Vault: $isVault, LuckPerms: $isLuckPerms, PAPI: $isPlaceholderAPI, WorldGuard: $isWorldGuard, Nexo: $isNexo, ItemsAdder: $isItemsAdder, CraftEngine: $isCraftEngine")
    }

    /**
     * A plugin that is installed but not enabled counts as absent.
     */
    private fun isPluginEnabled(name: String): Boolean {
        val p = Bukkit.getPluginManager().getPlugin(name)
        return p != null && p.isEnabled
    }

    /**
     * Sustituye placeholders en un texto usando PlaceholderAPI si está presente.
     * @param player El jugador para el cual se procesarán los placeholders.
     * @param text El texto donde buscar los placeholders.
     * @return El texto con los placeholders sustituidos.
     */
    fun setPlaceholders(player: Player?, text: String): String {
        // Without PlaceholderAPI or a player, the text is returned unchanged. An exception during
        // substitution also returns the original text.
        if (isPlaceholderAPI && player != null) {
            return try {
                PlaceholderAPI.setPlaceholders(player, text)
            } catch (e: Exception) {
                text
            }
        }
        return text
    }

    // --- API Pública de LuckPerms ---

    /**
     * Obtiene el grupo primario de un jugador desde LuckPerms.
     * @param player El jugador conectado.
     * @return El nombre del grupo o null si LuckPerms no está activo o ocurre un error.
     */
    fun getPrimaryGroup(player: Player): String? {
        if (!isLuckPerms) return null

        return try {
            // LuckPermsProvider.get() throws if the API is not loaded, and the catch below turns
            // that into null.
            val api: LuckPerms = LuckPermsProvider.get()
            // getUser returns null when the user is not loaded in memory, so lookup falls back to
            // the player adapter for this online player.
            val user = api.userManager.getUser(player.uniqueId)
                ?: api.getPlayerAdapter(Player::class.java).getUser(player)

            user.primaryGroup
        } catch (e: Exception) {
            null
        }
    }
}
