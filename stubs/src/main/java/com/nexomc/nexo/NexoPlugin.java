// Stand-in of the Nexo plug-in: serves glyphs from plugins/Nexo/glyphs.yml ("id: text" or "id: {char: text, permission: node}").
package com.nexomc.nexo;

import com.nexomc.nexo.api.events.NexoItemsLoadedEvent;
import com.nexomc.nexo.fonts.FontManager;
import org.bukkit.Bukkit;
import standin.GlyphFile;
import standin.HookPlugin;

public class NexoPlugin extends HookPlugin {
    private FontManager fontManager = new FontManager(java.util.Map.of());

    public static NexoPlugin instance() {
        return (NexoPlugin) Bukkit.getPluginManager().getPlugin("Nexo");
    }

    public FontManager fontManager() {
        return fontManager;
    }

    @Override
    public void onEnable() {
        fontManager = new FontManager(GlyphFile.read(getDataFolder(), "glyphs.yml"));
    }

    /** Called by the server once every plug-in is enabled, as Nexo does after loading its items. */
    public void loaded() {
        Bukkit.getPluginManager().callEvent(new NexoItemsLoadedEvent());
    }
}
