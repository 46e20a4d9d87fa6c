// Stand-in of the CraftEngine plug-in: serves bitmap images from plugins/CraftEngine/images.yml ("namespace:id: [row, row...]", each row a string of glyphs).
package standin;

import org.bukkit.Bukkit;

import java.util.Map;

public class CraftEnginePlugin extends HookPlugin {
    public Map<String, Object> images = Map.of();

    @Override
    public void onEnable() {
        images = GlyphFile.read(getDataFolder(), "images.yml");
    }

    public static CraftEnginePlugin get() {
        return Bukkit.getPluginManager().getPlugin("CraftEngine") instanceof CraftEnginePlugin p && p.isEnabled() ? p : null;
    }
}
