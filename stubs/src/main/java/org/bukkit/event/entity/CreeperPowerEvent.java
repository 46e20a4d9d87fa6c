// Stand-in of the Paper API: fired when a creeper is charged, by lightning or by a plug-in.
package org.bukkit.event.entity;

import org.bukkit.entity.Creeper;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class CreeperPowerEvent extends EntityEvent implements Cancellable {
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
    private final PowerCause cause;

    /**
     * Paper's getEntity() here returns Creeper, but this stub inherits the Entity-typed one and
     * has no getLightning().
     */
    public CreeperPowerEvent(Creeper creeper, PowerCause cause) {
        super(creeper);
        this.cause = cause;
    }

    public PowerCause getCause() {
        return cause;
    }

    public enum PowerCause {
        LIGHTNING, SET_ON, SET_OFF
    }
}
