// Stand-in for the Bukkit API, not the real Bukkit.
package org.bukkit.configuration.file;

import java.util.*;

public class FileConfiguration {
    private final Map<?, ?> root;

    public FileConfiguration(Map<?, ?> root) { this.root = root == null ? Map.of() : root; }

    private Object get(String path) {
        Object o = root;
        for (String key : path.split("\\.")) {
            if (!(o instanceof Map<?, ?> m)) return null;
            // Numeric YAML keys miss this string lookup; Bukkit stores every key as a string.
            o = m.get(key);
        }
        return o;
    }

    public String getString(String path, String def) {
        Object o = get(path);
        return o == null || o instanceof Map || o instanceof List ? def : o.toString();
    }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
}
