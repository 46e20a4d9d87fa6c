// Stand-in of the Paper API: org.bukkit.entity.EnderDragon.
package org.bukkit.entity;

import org.bukkit.Location;

public class EnderDragon extends LivingEntity {
    public EnderDragon(Location location) {
        super(EntityType.ENDER_DRAGON, location);
    }
}
