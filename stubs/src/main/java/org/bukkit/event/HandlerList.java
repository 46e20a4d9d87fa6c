// Stand-in of the Paper API: the listeners registered for one event class, kept sorted by priority.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        if (listeners.contains(listener)) {
            throw new IllegalStateException("This listener is already registered to priority " + listener.getPriority());
        }
        listeners.add(listener);
        listeners.sort(Comparator.comparingInt(l -> l.getPriority().getSlot()));
    }

    public synchronized void unregister(Plugin plugin) {
        listeners.removeIf(l -> l.getPlugin().equals(plugin));
    }

    public synchronized void unregister(Listener listener) {
        listeners.removeIf(l -> l.getListener().equals(listener));
    }

    /** A snapshot, in call order (LOWEST first, then registration order). */
    public synchronized RegisteredListener[] getRegisteredListeners() {
        return listeners.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList h : getHandlerLists()) h.unregister(plugin);
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList h : getHandlerLists()) h.unregister(listener);
    }

    public static ArrayList<HandlerList> getHandlerLists() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }
}
