// Stand-in of the Paper API: org.bukkit.entity.Enderman.
package org.bukkit.entity;

import org.bukkit.Location;

public class Enderman extends Monster {
    public Enderman(Location location) {
        super(EntityType.ENDERMAN, location);
    }
}
