// Stand-in of the Paper API: org.bukkit.entity.Entity (a concrete class here, holding its state).
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    protected final Server server;
    private final int entityId = NEXT_ID.getAndIncrement();
    private final UUID uniqueId;
    private final EntityType type;
    private Location location;
    private int fireTicks;
    private boolean invulnerable;
    private boolean removed;
    private EntityDamageEvent lastDamageCause;

    public Entity(Server server, UUID uniqueId, EntityType type, Location location) {
        this.server = server;
        this.uniqueId = uniqueId;
        this.type = type;
        this.location = location;
    }

    /** A non-player entity at a location of the running server. */
    protected Entity(EntityType type, Location location) {
        this(Bukkit.getServer(), UUID.randomUUID(), type, location);
    }

    public Server getServer() { return server; }
    public UUID getUniqueId() { return uniqueId; }
    public EntityType getType() { return type; }

    /**
     * Builds the name from the type constant, so ENDER_DRAGON gives "Ender dragon"; Bukkit instead
     * gives the custom name or the translated type name, such as "Ender Dragon".
     */
    public String getName() {
        String n = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    public Location getLocation() {
        return location.clone();
    }

    public float getYaw() {
        return location.getYaw();
    }

    public float getPitch() {
        return location.getPitch();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Moves the entity (between worlds too); false when it is dead or removed. On Folia it throws, as there. */
    public boolean teleport(Location to) {
        if (server.getName().equals("Folia")) throw new UnsupportedOperationException("Must use teleportAsync while in region threading");
        return move(to);
    }

    private boolean move(Location to) {
        if (to == null || to.getWorld() == null || !isValid()) return false;
        World from = location.getWorld();
        location = to.clone();
        if (from != to.getWorld() && !(this instanceof Player)) {
            from.removeEntity(this);
            to.getWorld().addEntity(this);
        }
        return true;
    }

    /** Puts the entity there, no questions asked (the server moving a player; not Bukkit). */
    public void setLocation(Location location) {
        this.location = location.clone();
    }

    /**
     * Completes at once with the result of the same move that teleport makes, and it also works on
     * Folia, where teleport throws; Paper's future may complete later, once chunks are loaded.
     */
    public CompletableFuture<Boolean> teleportAsync(Location to) {
        return CompletableFuture.completedFuture(move(to));
    }

    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { fireTicks = ticks; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean flag) { invulnerable = flag; }
    public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }
    public void setLastDamageCause(EntityDamageEvent event) { lastDamageCause = event; }

    public boolean isDead() {
        return removed;
    }

    public boolean isValid() {
        return !removed && !isDead();
    }

    public void remove() {
        removed = true;
        if (location.getWorld() != null) location.getWorld().removeEntity(this);
    }

    /** Folia's scheduler of this entity. */
    public EntityScheduler getScheduler() {
        return server.tasks.entityScheduler(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getName() + "}";
    }
}
