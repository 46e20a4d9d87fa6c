// Stand-in of the Paper API: org.bukkit.entity.EntityType.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    PLAYER, ITEM, EXPERIENCE_ORB, ARROW, CREEPER, ZOMBIE, SKELETON, SPIDER, ENDERMAN, RAVAGER, WITHER, ENDER_DRAGON,
    SHEEP, COW, PIG, CHICKEN, VILLAGER, FIREBALL, SMALL_FIREBALL, WITHER_SKULL, TNT, END_CRYSTAL, MINECART,
    LIGHTNING_BOLT, ARMOR_STAND, UNKNOWN;

    @Override
    public NamespacedKey getKey() {
        // UNKNOWN gives minecraft:unknown here; Bukkit's UNKNOWN throws instead.
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
