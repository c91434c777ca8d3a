// Stand-in for Bukkit's PersistentDataContainer: tagged values on an entity.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        values.put(key, value);
    }

    public boolean has(NamespacedKey key, PersistentDataType<?> type) {
        // Unlike Bukkit, the type is not checked.
        return values.containsKey(key);
    }
}
