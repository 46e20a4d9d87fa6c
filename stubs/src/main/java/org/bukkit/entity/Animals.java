// Stand-in of the Paper API: org.bukkit.entity.Animals.
package org.bukkit.entity;

import org.bukkit.Location;

public class Animals extends LivingEntity {
    protected Animals(EntityType type, Location location) {
        super(type, location);
    }
}
