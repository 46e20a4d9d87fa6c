// Stand-in of the Paper API: shares EntitySpawnEvent's handler list, as in Bukkit.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntitySpawnEvent {
    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        // spawnReason is ignored, so Paper's getSpawnReason() is absent.
        super(spawnee);
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public enum SpawnReason {
        NATURAL, SPAWNER, EGG, LIGHTNING,
        NETHER_PORTAL,
        INFECTION, CURED, ENDER_PEARL, DROWNED, SHEARED,
        EXPLOSION, PIGLIN_ZOMBIFIED, FROZEN, METAMORPHOSIS, ENCHANTMENT,
        BUCKET, CUSTOM, DEFAULT
    }
}
