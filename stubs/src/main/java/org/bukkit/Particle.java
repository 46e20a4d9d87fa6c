// Stand-in of the Paper API: org.bukkit.Particle.
package org.bukkit;

import java.util.Locale;

public enum Particle implements Keyed {
    PORTAL, FLAME, HEART, CLOUD, SMOKE, EXPLOSION, END_ROD, HAPPY_VILLAGER, ANGRY_VILLAGER, ENCHANT,
    WITCH, TOTEM_OF_UNDYING, NOTE, CRIT, DUST, FIREWORK, SOUL_FIRE_FLAME;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
