// Stand-in of the Paper API: org.bukkit.entity.Wither.
package org.bukkit.entity;

import org.bukkit.Location;

public class Wither extends Monster {
    public Wither(Location location) {
        super(EntityType.WITHER, location);
    }
}
