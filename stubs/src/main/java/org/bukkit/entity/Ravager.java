// Stand-in of the Paper API: org.bukkit.entity.Ravager.
package org.bukkit.entity;

import org.bukkit.Location;

public class Ravager extends Monster {
    public Ravager(Location location) {
        super(EntityType.RAVAGER, location);
    }
}
