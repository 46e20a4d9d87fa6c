// Stand-in of the Paper API.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityTransformEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
    private final Entity converted;
    private final TransformReason transformReason;

    public EntityTransformEvent(Entity original, List<Entity> convertedList, TransformReason transformReason) {
        super(original);
        // Keeps just the first entity, or null for an empty list, and never exposes it; Paper
        // offers getTransformedEntity() and getTransformedEntities().
        this.converted = convertedList.isEmpty() ? null : convertedList.get(0);
        this.transformReason = transformReason;
    }

    public TransformReason getTransformReason() {
        return transformReason;
    }

    public enum TransformReason {
        CURED, FROZEN, INFECTION, DROWNED, LIGHTNING, SHEARED, SPLIT, PIGLIN_ZOMBIFIED, METAMORPHOSIS, UNKNOWN
    }
}
