// Stand-in of the Paper API: org.bukkit.entity.Minecart.
package org.bukkit.entity;

import org.bukkit.Location;

public class Minecart extends Entity {
    public Minecart(Location location) {
        super(EntityType.MINECART, location);
    }
}
