// Stand-in of the Paper API (API and implementation in one): plug-ins, listeners, event dispatch, permissions.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A class holding the state here, whereas Bukkit declares PluginManager as an interface
 * implemented by SimplePluginManager.
 */
public class PluginManager {
    private static final Logger LOG = Logger.getLogger("Minecraft");
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Plugin> lookupNames = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();

    public PluginManager() {
    }

    /** Stand-in: the plug-in loader adds each loaded plug-in here (in load order). */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.add(plugin);
        lookupNames.put(plugin.getDescription().getName(), plugin);
    }

    public synchronized Plugin getPlugin(String name) {
        return lookupNames.get(name.replace(' ', '_'));
    }

    public synchronized Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    /** Calls onEnable; a plug-in whose onEnable throws is logged and disabled again. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, then cancels its tasks, drops its services and listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
        }
        Bukkit.getScheduler().cancelTasks(plugin);
        Bukkit.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    /** Disables all plug-ins, last loaded first. */
    public void disablePlugins() {
        Plugin[] all = getPlugins();
        for (int i = all.length - 1; i >= 0; i--) disablePlugin(all[i]);
    }

    // ---- events ----

    /** Calls every registered handler of the event, LOWEST first, skipping disabled plug-ins. */
    public void callEvent(Event event) {
        // No check that the event's async flag matches the calling thread, which Bukkit enforces
        // with IllegalStateException.
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                LOG.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    /** Registers every @EventHandler method of the listener (public, inherited or declared). */
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) methods.add(m);
        for (Method m : listener.getClass().getDeclaredMethods()) methods.add(m);
        for (Method method : methods) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                LOG.severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = method.getParameterTypes()[0].asSubclass(Event.class);
            if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
                method.setAccessible(true);
            }
            EventExecutor executor = (l, event) -> {
                if (!eventClass.isAssignableFrom(event.getClass())) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            getEventListeners(eventClass).register(new RegisteredListener(listener, executor, eh.priority(), plugin, eh.ignoreCancelled()));
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + event + " while not enabled");
        }
        EventExecutor checked = (l, e) -> {
            if (event.isAssignableFrom(e.getClass())) executor.execute(l, e);
        };
        getEventListeners(event).register(new RegisteredListener(listener, checked, priority, plugin, ignoreCancelled));
    }

    /** The HandlerList of the class, or of the nearest superclass that declares getHandlerList(). */
    private static HandlerList getEventListeners(Class<? extends Event> type) {
        Class<?> clazz = type;
        while (clazz != null && clazz != Event.class) {
            try {
                Method method = clazz.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            } catch (ReflectiveOperationException e) {
                throw new IllegalPluginAccessException("Error while getting the handler list of " + type.getName() + ": " + e);
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    // ---- permissions ----

    public synchronized Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    public synchronized void addPermission(Permission perm) {
        String name = perm.getName().toLowerCase(Locale.ROOT);
        if (permissions.containsKey(name)) {
            throw new IllegalArgumentException("The permission " + name + " is already defined!");
        }
        permissions.put(name, perm);
    }

    /** The registered permissions given by default to ops (op=true) or to everyone else. */
    public synchronized Set<Permission> getDefaultPermissions(boolean op) {
        Set<Permission> out = new LinkedHashSet<>();
        // Built anew and modifiable at each call, whereas Bukkit returns an unmodifiable copy of
        // sets it caches when permissions are added or recalculated.
        for (Permission p : permissions.values()) if (p.getDefault().getValue(op)) out.add(p);
        return out;
    }

    /** Nothing is cached here: Permissibles resolve defaults at every check, so a changed default applies at once. */
    public void recalculatePermissionDefaults(Permission perm) {
    }
}
