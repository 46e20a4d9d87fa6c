// Stand-in of the Paper API: org.bukkit.attribute.Attribute (1.21.3+ names, with their defaults).
package org.bukkit.attribute;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    MAX_HEALTH(20.0), MOVEMENT_SPEED(0.1), FLYING_SPEED(0.4), ATTACK_DAMAGE(1.0), ATTACK_SPEED(4.0), ARMOR(0.0),
    ARMOR_TOUGHNESS(0.0), KNOCKBACK_RESISTANCE(0.0), LUCK(0.0), MAX_ABSORPTION(0.0), SCALE(1.0),
    BLOCK_INTERACTION_RANGE(4.5), ENTITY_INTERACTION_RANGE(3.0), GRAVITY(0.08), JUMP_STRENGTH(0.42),
    SAFE_FALL_DISTANCE(3.0), STEP_HEIGHT(0.6);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
