// Stand-in of the Paper API: base of every event.
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {
    private final boolean async;
    private String name;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public abstract HandlerList getHandlers();

    public String getEventName() {
        if (name == null) name = getClass().getSimpleName();
        return name;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    /** Paper: fires this event; false if it ended cancelled. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable c) || !c.isCancelled();
    }

    public enum Result { DENY, DEFAULT, ALLOW }
}
