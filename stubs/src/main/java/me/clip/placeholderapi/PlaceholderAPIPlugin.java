// Stand-in of the PlaceholderAPI plug-in: holds the registered expansions.
package me.clip.placeholderapi;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import standin.HookPlugin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlaceholderAPIPlugin extends HookPlugin {
    final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /**
     * Null when the plug-in is absent or disabled, unlike PlaceholderAPI, which returns its stored
     * instance.
     */
    public static PlaceholderAPIPlugin getInstance() {
        return org.bukkit.Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin p && p.isEnabled() ? p : null;
    }

    public boolean register(PlaceholderExpansion expansion) {
        expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    @Override
    public void onDisable() {
        expansions.clear();
    }
}
