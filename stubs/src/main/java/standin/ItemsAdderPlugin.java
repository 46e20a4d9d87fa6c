// Stand-in of the ItemsAdder plug-in: serves font images from plugins/ItemsAdder/font_images.yml ("namespace:id: text").
package standin;

import dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent;
import org.bukkit.Bukkit;

import java.util.Map;

public class ItemsAdderPlugin extends HookPlugin {
    public Map<String, Object> images = Map.of();

    @Override
    public void onEnable() {
        images = GlyphFile.read(getDataFolder(), "font_images.yml");
    }

    /** Called by the server once every plug-in is enabled, as ItemsAdder does after loading its data. */
    public void loaded() {
        Bukkit.getPluginManager().callEvent(new ItemsAdderLoadDataEvent(ItemsAdderLoadDataEvent.Cause.FIRST_LOAD));
    }

    public static ItemsAdderPlugin get() {
        return Bukkit.getPluginManager().getPlugin("ItemsAdder") instanceof ItemsAdderPlugin p && p.isEnabled() ? p : null;
    }
}
