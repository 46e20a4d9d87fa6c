// Stand-in of the Paper API: org.bukkit.entity.Creeper.
package org.bukkit.entity;

import org.bukkit.Location;

public class Creeper extends Monster {
    public Creeper(Location location) {
        super(EntityType.CREEPER, location);
    }
}
