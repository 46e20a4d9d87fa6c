// Stand-in of the Paper API: org.bukkit.Registry (the sound and enchantment registries, by key).
package org.bukkit;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.enchantments.Enchantment;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Sound> SOUND_EVENT = new SimpleRegistry<>(Sound.values());
    Registry<Enchantment> ENCHANTMENT = new SimpleRegistry<>(Enchantment.values().toArray(new Enchantment[0]));

    default NamespacedKey getKey(T value) {
        return value == null ? null : value.getKey();
    }

    /** A registry over a fixed set of values. */
    final class SimpleRegistry<T extends Keyed> implements Registry<T> {
        private final Map<NamespacedKey, T> byKey = new LinkedHashMap<>();

        @SafeVarargs
        SimpleRegistry(T... values) {
            Arrays.stream(values).forEach(v -> byKey.put(v.getKey(), v));
        }

        @Override
        public Iterator<T> iterator() {
            return byKey.values().iterator();
        }
    }
}
