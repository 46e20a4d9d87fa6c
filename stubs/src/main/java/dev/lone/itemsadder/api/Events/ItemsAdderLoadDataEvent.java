// Stand-in of ItemsAdder's API: fired when ItemsAdder has loaded its data.
package dev.lone.itemsadder.api.Events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ItemsAdderLoadDataEvent extends Event {
    public enum Cause { FIRST_LOAD, RELOAD }

    private static final HandlerList HANDLERS = new HandlerList();

    public ItemsAdderLoadDataEvent(Cause cause) {
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
