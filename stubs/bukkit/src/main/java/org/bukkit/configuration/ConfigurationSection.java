// Stand-in for the server API's configuration: nested maps as SnakeYAML reads and writes them, reached by dotted paths.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> map;

    public ConfigurationSection(Map<String, Object> map) { this.map = map; }

    public boolean contains(String path) { return get(path) != null; }

    private Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        ConfigurationSection section = getConfigurationSection(path.substring(0, dot));
        return section == null ? null : section.get(path.substring(dot + 1));
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value) : null;
    }

    /**
     * The deep flag is ignored and the map's live key set is returned, unlike Bukkit, which with
     * deep true also lists nested paths and returns a separate set.
     */
    public Set<String> getKeys(boolean deep) { return map.keySet(); }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public long getLong(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public List<?> getList(String path) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : null;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value);
            return;
        }
        String key = path.substring(0, dot);
        if (!(map.get(key) instanceof Map)) {
            if (value == null) return;
            map.put(key, new LinkedHashMap<String, Object>());
        }
        new ConfigurationSection((Map<String, Object>) map.get(key)).set(path.substring(dot + 1), value);
    }
}
