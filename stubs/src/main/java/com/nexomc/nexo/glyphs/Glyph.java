// Stand-in of Nexo's API: a glyph (its text and the permission needed to use it; blank = everyone).
package com.nexomc.nexo.glyphs;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public class Glyph {
    private final String character;
    private final String permission;

    public Glyph(String id, String character, String permission) {
        this.character = character;
        this.permission = permission;
    }

    public boolean hasPermission(Player player) {
        return permission.isEmpty() || player == null || player.hasPermission(permission);
    }

    public Component glyphComponent() {
        return Component.text(character);
    }
}
