// Stand-in for Bukkit's FileConfiguration: nested maps read and written by dotted paths, saved as YAML.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    protected Map<String, Object> map = new LinkedHashMap<>();

    public Object get(String path) {
        Object o = map;
        for (String key : path.split("\\.")) o = o instanceof Map<?, ?> m ? m.get(key) : null;
        return o;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> m = map;
        for (int i = 0; i < keys.length - 1; i++) m = (Map<String, Object>) m.computeIfAbsent(keys[i], k -> new LinkedHashMap<>());
        String last = keys[keys.length - 1];
        // Item stacks are kept as their serialized map, so get returns a map, unlike Bukkit, which
        // keeps the ItemStack itself.
        if (value == null) m.remove(last);
        else m.put(last, value instanceof ItemStack s ? s.serialize() : value);
    }

    public boolean contains(String path) { return get(path) != null; }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { return get(path) == null ? def : get(path).toString(); }
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }
    public ItemStack getItemStack(String path) { return get(path) instanceof Map<?, ?> m ? ItemStack.deserialize(m) : null; }
    /**
     * Ignores deep and gives top-level keys only, unlike Bukkit, which lists nested paths when
     * deep is true.
     */
    public Set<String> getKeys(boolean deep) { return map.keySet(); }

    @SuppressWarnings("unchecked")
    public FileConfiguration getConfigurationSection(String path) {
        if (!(get(path) instanceof Map<?, ?> m)) return null;
        FileConfiguration section = new FileConfiguration();
        section.map = (Map<String, Object>) m;
        return section;
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(map);
    }
}
