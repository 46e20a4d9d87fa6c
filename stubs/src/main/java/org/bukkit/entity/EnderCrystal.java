// Stand-in of the Paper API: org.bukkit.entity.EnderCrystal.
package org.bukkit.entity;

import org.bukkit.Location;

public class EnderCrystal extends Entity {
    public EnderCrystal(Location location) {
        super(EntityType.END_CRYSTAL, location);
    }
}
