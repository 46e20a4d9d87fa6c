// Stand-in of ItemsAdder's API: a font image looked up by "namespace:id".
package dev.lone.itemsadder.api.FontImages;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import standin.ItemsAdderPlugin;

import java.util.Map;

public class FontImageWrapper {
    private final String namespacedId;

    public FontImageWrapper(String namespacedId) {
        this.namespacedId = namespacedId;
    }

    public boolean exists() {
        ItemsAdderPlugin ia = ItemsAdderPlugin.get();
        return ia != null && ia.images.containsKey(namespacedId);
    }

    public String getString() {
        ItemsAdderPlugin ia = ItemsAdderPlugin.get();
        Object text = ia == null ? null : ia.images.get(namespacedId);
        return text == null ? "" : text.toString();
    }

    /** Replaces each ":id:" shortcode of a known font image in the component by its text. */
    public static Component replaceFontImages(Player player, Component component) {
        ItemsAdderPlugin ia = ItemsAdderPlugin.get();
        if (ia == null) return component;
        Component out = component;
        for (Map.Entry<String, Object> e : ia.images.entrySet()) {
            String id = e.getKey().substring(e.getKey().indexOf(':') + 1);
            String text = String.valueOf(e.getValue());
            out = out.replaceText(b -> b.matchLiteral(":" + id + ":").replacement(text));
        }
        return out;
    }
}
