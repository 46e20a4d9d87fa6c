// Stand-in of the Paper API: org.bukkit.entity.LivingEntity.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private double health = 20.0;
    private boolean invisible;
    private Player killer;

    public LivingEntity(Server server, UUID uniqueId, EntityType type, Location location) {
        super(server, uniqueId, type, location);
    }

    protected LivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Creates an instance for any attribute on first use, so this never returns null; Bukkit
        // returns null for an attribute the entity type lacks.
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getHealth() {
        return health;
    }

    /** As Bukkit: from 0 to the MAX_HEALTH attribute value. */
    public void setHealth(double health) {
        double max = getAttribute(Attribute.MAX_HEALTH).getValue();
        if (health < 0 || health > max) {
            throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + max);
        }
        this.health = health;
    }

    @Override
    public boolean isDead() {
        return health <= 0 || super.isDead();
    }

    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public Player getKiller() { return killer; }
    public void setKiller(Player killer) { this.killer = killer; }

    public double getEyeHeight() {
        // Fixed for every entity here; in Bukkit it depends on type and pose.
        return 1.62;
    }

    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    /** The first solid block on the line of sight, up to maxDistance blocks (liquids and plants are passed). */
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        Vector step = eye.getDirection().multiply(0.05);
        for (double travelled = 0; travelled <= maxDistance; travelled += 0.05) {
            Block block = eye.getBlock();
            if (block.getType().isSolid()) return block;
            eye.add(step);
        }
        return null;
    }
}
