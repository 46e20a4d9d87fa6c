// Stand-in of the Paper API: org.bukkit.entity.WitherSkull.
package org.bukkit.entity;

import org.bukkit.Location;

public class WitherSkull extends Fireball {
    public WitherSkull(Location location) {
        super(EntityType.WITHER_SKULL, location);
    }
}
