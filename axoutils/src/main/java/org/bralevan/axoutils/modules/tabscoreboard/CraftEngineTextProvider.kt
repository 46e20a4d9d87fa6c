package org.bralevan.axoutils.modules.tabscoreboard

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.tag.Tag
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import net.momirealms.craftengine.bukkit.api.CraftEngineImages
import net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent
import net.momirealms.craftengine.core.util.Key
import org.bralevan.axoutils.core.text.Text
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener

/**
 * Provider de TabScoreboard para CraftEngine.
 *
 * Lee el `miniMessage` con el que CraftEngine registró cada imagen en su API.
 */
internal class CraftEngineTextProvider(
    private val onReload: () -> Unit,
) : ResourcePackTextProvider, Listener {

    override val name: String = "CraftEngine"

    override fun resolver(player: Player): TagResolver =
        TagResolver.resolver("image") { arguments, _ ->
            val namespace = arguments.popOr("Falta el namespace en <image:namespace:id>").value()
            val id = arguments.popOr("Falta el id en <image:namespace:id>").value()
            // Argumentos opcionales con la fila y la columna del glifo:
            // <image:namespace:id:row:column>.
            val row = if (arguments.hasNext()) arguments.pop().value().toIntOrNull() ?: 0 else 0
            val column = if (arguments.hasNext()) arguments.pop().value().toIntOrNull() ?: 0 else 0
            val image = CraftEngineImages.byId(Key.of(namespace, id))
                // Imagen inexistente: se deja el tag visible tal cual para detectarlo a la vista.
                ?: return@resolver Tag.inserting(Component.text("<image:$namespace:$id>"))
            // The glyph string is MiniMessage, so it is parsed and its own tags take effect.
            Tag.inserting(Text.parse(image.miniMessageAt(row, column)))
        }

    // Al recargar CraftEngine se avisa al módulo.
    @EventHandler
    fun onReload(event: CraftEngineReloadEvent) {
        // This only notifies the module. No cached data is kept here.
        onReload.invoke()
    }
}
