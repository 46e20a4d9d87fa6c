// Stand-in of the Paper API (API and implementation in one): services by class, highest priority first.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new LinkedHashMap<>();

    public ServicesManager() {
    }

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new ArrayList<>());
        list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        // stable sort keeps the earlier registration first among equal priorities
        Collections.sort(list);
    }

    public synchronized void unregisterAll(Plugin plugin) {
        providers.values().forEach(l -> l.removeIf(r -> r.getPlugin().equals(plugin)));
        providers.values().removeIf(List::isEmpty);
    }

    public synchronized void unregister(Class<?> service, Object provider) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        if (list == null) return;
        list.removeIf(r -> r.getProvider() == provider);
        if (list.isEmpty()) providers.remove(service);
    }

    public synchronized void unregister(Object provider) {
        providers.values().forEach(l -> l.removeIf(r -> r.getProvider() == provider));
        providers.values().removeIf(List::isEmpty);
    }

    public synchronized <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> out = new ArrayList<>();
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        if (list != null) list.forEach(r -> out.add((RegisteredServiceProvider<T>) r));
        return out;
    }

    public synchronized List<RegisteredServiceProvider<?>> getRegistrations(Plugin plugin) {
        List<RegisteredServiceProvider<?>> out = new ArrayList<>();
        providers.values().forEach(l -> l.stream().filter(r -> r.getPlugin().equals(plugin)).forEach(out::add));
        return out;
    }

    public synchronized Set<Class<?>> getKnownServices() {
        return new HashSet<>(providers.keySet());
    }

    public synchronized <T> boolean isProvidedFor(Class<T> service) {
        return getRegistration(service) != null;
    }
}
