/*
 * Renders input text for one player by merging tag resolvers from the resource-pack text providers
 * that started, then passing the result through each provider's post-processing in registration
 * order. Providers are built once, during construction, and those that are also Bukkit listeners
 * are registered with the server. close() unregisters those listeners and empties the list, so
 * later parse calls use Text.parse with no extra resolvers.
 */
package org.bralevan.axoutils.modules.tabscoreboard

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import org.bralevan.axoutils.core.hooks.HookManager
import org.bralevan.axoutils.core.text.Text
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.plugin.Plugin

/**
 * Collects text resolvers from the resource-pack integrations that the hook manager reports as enabled.
 *
 * A provider that fails to start is skipped; a provider that fails while parsing is ignored for that call.
 */
class ResourcePackTextResolver(
    private val plugin: Plugin,
    hookManager: HookManager,
    private val onResourcesReloaded: () -> Unit,
) {
    /**
     * Order here sets the post-processing order below; only addProvider adds to it and only close
     * empties it.
     */
    private val providers = mutableListOf<ResourcePackTextProvider>()

    init {
        if (hookManager.isCraftEngine) addProvider { CraftEngineTextProvider(onResourcesReloaded) }
        if (hookManager.isNexo) addProvider { NexoTextProvider(onResourcesReloaded) }
        if (hookManager.isItemsAdder) addProvider { ItemsAdderTextProvider(onResourcesReloaded) }
    }

    fun parse(player: Player, input: String): Component {
        val resolvers: Array<TagResolver> = providers.mapNotNull { provider ->
            runCatching { provider.resolver(player) }.onFailure { warn(provider, it) }.getOrNull()
        }.toTypedArray()
        var output = Text.parse(input, *resolvers)
        // Each provider gets the previous provider's output; if one throws, the component it
        // received is kept and passed on.
        providers.forEach { provider ->
            output = runCatching { provider.postProcess(player, output) }
                .onFailure { warn(provider, it) }
                .getOrDefault(output)
        }
        return Text.withoutItalic(output)
    }

    fun close() {
        providers.filterIsInstance<Listener>().forEach(HandlerList::unregisterAll)
        providers.clear()
    }

    /**
     * runCatching also catches exceptions from the provider's constructor, so a failed provider is
     * neither stored nor registered as a listener.
     */
    private fun addProvider(factory: () -> ResourcePackTextProvider) {
        runCatching(factory)
            .onSuccess {
                providers += it
                if (it is Listener) Bukkit.getPluginManager().registerEvents(it, plugin)
                plugin.logger.info("Integración de texto activada: ${it.name}")
            }
            .onFailure { plugin.logger.warning("No se pudo iniciar una integración de resource-pack: ${it.message}") }
    }

    private fun warn(provider: ResourcePackTextProvider, throwable: Throwable) {
        // Logged at fine level, below the default INFO threshold, because this runs on every parse
        // call.
        plugin.logger.fine("${provider.name} no pudo resolver texto: ${throwable.message}")
    }
}
