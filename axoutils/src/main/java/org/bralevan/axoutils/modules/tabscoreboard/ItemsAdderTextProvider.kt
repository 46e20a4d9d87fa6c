package org.bralevan.axoutils.modules.tabscoreboard

import dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent
import dev.lone.itemsadder.api.FontImages.FontImageWrapper
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.tag.Tag
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import org.bralevan.axoutils.core.text.Text
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener

/**
 * Provider de TabScoreboard para ItemsAdder.
 *
 * Usa [FontImageWrapper] de la API de ItemsAdder para resolver sus font images.
 */
internal class ItemsAdderTextProvider(
    private val onReload: () -> Unit,
) : ResourcePackTextProvider, Listener {

    override val name: String = "ItemsAdder"

    /**
     * Only the namespace and id are read. Any further arguments are ignored.
     */
    override fun resolver(player: Player): TagResolver =
        TagResolver.resolver("itemsadder") { arguments, _ ->
            val namespace = arguments.popOr("Falta el namespace en <itemsadder:namespace:id>").value()
            val id = arguments.popOr("Falta el id en <itemsadder:namespace:id>").value()
            // The API key joins both parts as "namespace:id".
            val image = FontImageWrapper("$namespace:$id")
            if (!image.exists()) {
                // Imagen inexistente: se deja el tag visible tal cual para detectarlo a la vista.
                return@resolver Tag.inserting(Component.text("<itemsadder:$namespace:$id>"))
            }
            // getString is parsed as MiniMessage before it is inserted. Remaining font images are
            // replaced later in postProcess.
            Tag.inserting(Text.parse(image.getString()))
        }

    // Sustituye los font images de ItemsAdder que queden en el componente.
    override fun postProcess(player: Player, component: Component): Component =
        FontImageWrapper.replaceFontImages(player, component)

    // Al cargar los datos de ItemsAdder se avisa al módulo.
    @EventHandler
    fun onLoaded(event: ItemsAdderLoadDataEvent) {
        // This fires each time ItemsAdder loads its data, including the first load, so the module
        // refreshes after each one.
        onReload.invoke()
    }
}
