/*
 * Supplies a <glyph:id> MiniMessage tag that expands to Nexo font glyphs, and calls onReload each
 * time Nexo finishes loading its items. onLoaded only fires once this object is registered as a
 * Bukkit listener.
 */
package org.bralevan.axoutils.modules.tabscoreboard

import com.nexomc.nexo.NexoPlugin
import com.nexomc.nexo.api.events.NexoItemsLoadedEvent

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.tag.Tag
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener

internal class NexoTextProvider(
    private val onReload: () -> Unit
) : ResourcePackTextProvider, Listener {
    override val name = "Nexo"

    override fun resolver(player: Player): TagResolver =
        TagResolver.resolver("glyph") { arguments, _ ->
            val id = arguments.popOr("Falta el id en <glyph:id>").value()
            val glyph = NexoPlugin.instance().fontManager().glyphFromID(id)
                ?: return@resolver Tag.inserting(Component.text("<glyph:$id>"))
            // A player without the glyph's permission gets empty text.
            if (!glyph.hasPermission(player)) return@resolver Tag.inserting(Component.empty())
            Tag.inserting(glyph.glyphComponent())
        }

    @EventHandler
    fun onLoaded(event: NexoItemsLoadedEvent) {
        onReload()
    }
}
