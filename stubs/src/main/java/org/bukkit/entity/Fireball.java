// Stand-in of the Paper API: org.bukkit.entity.Fireball.
package org.bukkit.entity;

import org.bukkit.Location;

public class Fireball extends Entity {
    public Fireball(Location location) {
        this(EntityType.FIREBALL, location);
    }

    protected Fireball(EntityType type, Location location) {
        super(type, location);
    }
}
