// Stand-in of the Paper API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityTargetEvent extends EntityEvent implements Cancellable {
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
    private Entity target;

    public EntityTargetEvent(Entity entity, Entity target, TargetReason reason) {
        super(entity);
        // reason is ignored, so Paper's getReason() is absent, as is setTarget().
        this.target = target;
    }

    /** Null when the entity forgets its target. */
    public Entity getTarget() {
        return target;
    }

    public enum TargetReason {
        CLOSEST_PLAYER,
        CUSTOM, UNKNOWN
    }
}
