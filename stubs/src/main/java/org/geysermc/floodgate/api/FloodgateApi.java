// Stand-in of Floodgate's API: answers whether a player joined from Bedrock (console "join NAME bedrock").
package org.geysermc.floodgate.api;

import org.bukkit.Bukkit;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FloodgateApi {
    /** UUIDs of the online Bedrock players; the console adds on join and removes on quit. */
    public static final Set<UUID> BEDROCK = ConcurrentHashMap.newKeySet();
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    /** The API, or null when the floodgate plug-in is not enabled. */
    public static FloodgateApi getInstance() {
        var plugin = Bukkit.getPluginManager().getPlugin("floodgate");
        return plugin != null && plugin.isEnabled() ? INSTANCE : null;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return BEDROCK.contains(uuid);
    }
}
