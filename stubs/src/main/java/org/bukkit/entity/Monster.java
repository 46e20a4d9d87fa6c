// Stand-in of the Paper API: org.bukkit.entity.Monster.
package org.bukkit.entity;

import org.bukkit.Location;

public class Monster extends LivingEntity {
    protected Monster(EntityType type, Location location) {
        super(type, location);
    }
}
