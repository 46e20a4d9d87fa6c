// Stand-in of CraftEngine's API: image lookup by key.
package net.momirealms.craftengine.bukkit.api;

import net.momirealms.craftengine.core.font.BitmapImage;
import net.momirealms.craftengine.core.util.Key;
import standin.CraftEnginePlugin;

import java.util.List;

public final class CraftEngineImages {
    private CraftEngineImages() {
    }

    public static BitmapImage byId(Key id) {
        CraftEnginePlugin ce = CraftEnginePlugin.get();
        Object entry = ce == null ? null : ce.images.get(id.toString());
        if (entry == null) return null;
        return new BitmapImage(entry instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of(entry.toString()));
    }
}
