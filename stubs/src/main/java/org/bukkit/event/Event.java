// Stand-in of the Paper API: base of every event.
package org.bukkit.event;


public abstract class Event {
    private String name;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
    }

    public abstract HandlerList getHandlers();

    public String getEventName() {
        if (name == null) name = getClass().getSimpleName();
        return name;
    }

    public enum Result { DENY, DEFAULT, ALLOW }
}
