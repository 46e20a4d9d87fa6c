// Stand-in of the Paper API: org.bukkit.entity.TNTPrimed.
package org.bukkit.entity;

import org.bukkit.Location;

public class TNTPrimed extends Entity {
    public TNTPrimed(Location location) {
        super(EntityType.TNT, location);
    }
}
