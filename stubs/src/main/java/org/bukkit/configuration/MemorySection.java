// Stand-in for the Paper API (stubs/): an in-memory configuration section with dotted paths, not Paper's own code.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;
    /** Only used on a root section: values added with addDefault. */
    private MemorySection defaults;

    /** Creates an empty root section. */
    public MemorySection() {
        // Bukkit's no-argument constructor is protected and throws IllegalStateException unless
        // the object is a Configuration; this stub builds a root section for any caller.
        this.root = this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    // ---- keys and lookup ----

    @Override
    public Set<String> getKeys(boolean deep) {
        // Only stored keys are listed here; Bukkit also adds the defaults' keys when the root's
        // copyDefaults option is on.
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(this, "", deep, keys);
        return keys;
    }

    private static void collectKeys(MemorySection section, String prefix, boolean deep, Set<String> out) {
        for (Map.Entry<String, Object> e : section.values.entrySet()) {
            String path = prefix + e.getKey();
            out.add(path);
            if (deep && e.getValue() instanceof MemorySection child) {
                collectKeys(child, path + ".", true, out);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return find(path) != null || defaultValue(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return find(path) != null;
    }

    @Override
    public Object get(String path) {
        Object value = find(path);
        return value != null ? value : defaultValue(path);
    }

    @Override
    public Object get(String path, Object def) {
        Object value = find(path);
        return value != null ? value : def;
    }

    /** The stored value (or child section) at a path, ignoring defaults; null when absent. */
    protected Object find(String path) {
        if (path == null) {
            return null;
        }
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        // Paths always split on a dot here; Bukkit uses the path separator set in the root's
        // options.
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.values.get(parts[i]) instanceof MemorySection child)) {
                return null;
            }
            section = child;
        }
        return section.values.get(parts[parts.length - 1]);
    }

    private Object defaultValue(String path) {
        MemorySection defs = root.defaults;
        if (defs == null || path == null) {
            return null;
        }
        return defs.find(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    /** The root's defaults section, created on demand when {@code create} is true (else may be null). */
    protected MemorySection defaultsSection(boolean create) {
        if (root.defaults == null && create) {
            root.defaults = new MemorySection();
        }
        return root.defaults;
    }

    // ---- setting ----

    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set an empty path");
        }
        // Take a snapshot first, so that copying a section into itself works.
        Map<String, Object> sectionCopy = null;
        if (value instanceof ConfigurationSection section) {
            sectionCopy = toMap(section);
        } else if (value instanceof Map<?, ?> map) {
            sectionCopy = plainCopy(map);
        }

        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.values.get(parts[i]);
            if (next instanceof MemorySection child) {
                section = child;
            } else if (value == null) {
                return; // nothing to remove
            } else {
                MemorySection child = new MemorySection(section, parts[i]);
                section.values.put(parts[i], child);
                section = child;
            }
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.values.remove(key);
        } else if (sectionCopy != null) {
            MemorySection child = new MemorySection(section, key);
            child.fill(sectionCopy);
            section.values.put(key, child);
        } else {
            section.values.put(key, value);
        }
    }

    /** Replaces this section's contents with the given nested map (nested maps become child sections). */
    protected void fill(Map<?, ?> map) {
        values.clear();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = String.valueOf(e.getKey());
            Object value = e.getValue();
            if (value instanceof Map<?, ?> nested) {
                MemorySection child = new MemorySection(this, key);
                child.fill(nested);
                values.put(key, child);
            } else if (value instanceof ConfigurationSection nested) {
                MemorySection child = new MemorySection(this, key);
                child.fill(toMap(nested));
                values.put(key, child);
            } else if (value != null) {
                values.put(key, value);
            }
        }
    }

    /** A deep copy of a section as nested LinkedHashMaps (stored values only). */
    protected static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (section instanceof MemorySection memory) {
            for (Map.Entry<String, Object> e : memory.values.entrySet()) {
                Object value = e.getValue();
                out.put(e.getKey(), value instanceof ConfigurationSection child ? toMap(child) : value);
            }
        } else {
            for (String key : section.getKeys(false)) {
                Object value = section.get(key);
                out.put(key, value instanceof ConfigurationSection child ? toMap(child) : value);
            }
        }
        return out;
    }

    private static Map<String, Object> plainCopy(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object value = e.getValue();
            if (value instanceof Map<?, ?> nested) {
                value = plainCopy(nested);
            } else if (value instanceof ConfigurationSection nested) {
                value = toMap(nested);
            }
            out.put(String.valueOf(e.getKey()), value);
        }
        return out;
    }

    // ---- typed getters ----

    @Override
    public String getString(String path) {
        return getString(path, asString(defaultValue(path), null));
    }

    @Override
    public String getString(String path, String def) {
        // Only strings, numbers, booleans and characters become text here; Bukkit returns the
        // toString of any other non-null value, such as a list, instead of the default.
        return asString(find(path), def);
    }

    @Override
    public int getInt(String path) {
        return getInt(path, defaultValue(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return find(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, defaultValue(path) instanceof Number n ? n.doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return find(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, defaultValue(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return find(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (isScalar(element)) {
                    out.add(String.valueOf(element));
                }
            }
        }
        return out;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // A section found only among the defaults gives null here; Bukkit then creates an empty
        // section at that path and returns it.
        return find(path) instanceof ConfigurationSection section ? section : null;
    }

    private static boolean isScalar(Object value) {
        return value instanceof String || value instanceof Number
                || value instanceof Boolean || value instanceof Character;
    }

    private static String asString(Object value, String def) {
        return isScalar(value) ? String.valueOf(value) : def;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', values=" + toMap(this) + "]";
    }
}
