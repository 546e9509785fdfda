// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

// A tree of values addressed by dotted paths; a path missing here falls back to the root's defaults.
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /**
     * A subclass that is not a Configuration fails here with ClassCastException, where Bukkit
     * throws IllegalStateException.
     */
    protected MemorySection() {
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection defaults = defaultSection();
        if (defaults != null && root.options().copyDefaults()) {
            keys.addAll(defaults.getKeys(deep));
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String sub : s.getKeys(true)) {
                    keys.add(e.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    public boolean contains(String path) { return get(path) != null; }

    @Override
    public boolean isSet(String path) {
        return root.options().copyDefaults() ? contains(path) : get(path, null) != null;
    }

    public Object get(String path) { return get(path, getDefault(path)); }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        // A dot always splits the path here, while Bukkit splits on the character set through
        // options().pathSeparator(), which is a dot by default.
        int dot = path.indexOf('.');
        Object value = map.get(dot < 0 ? path : path.substring(0, dot));
        if (dot >= 0) {
            return value instanceof ConfigurationSection s ? s.get(path.substring(dot + 1), def) : def;
        }
        return value != null ? value : def;
    }

    @Override
    public void set(String path, Object value) {
        // An empty path is stored as a key of its own here, where Bukkit rejects it with
        // IllegalArgumentException.
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else {
                map.put(path, value);
            }
            return;
        }
        String head = path.substring(0, dot);
        Object child = map.get(head);
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) {
                return;
            }
            child = new MemorySection(this, head);
            map.put(head, child);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object child = map.get(head);
        if (!(child instanceof MemorySection) || dot < 0) {
            child = new MemorySection(this, head);
            map.put(head, child);
        }
        return dot < 0 ? (ConfigurationSection) child : ((MemorySection) child).createSection(path.substring(dot + 1));
    }

    @Override
    public void addDefault(String path, Object value) {
        if (root.getDefaults() == null) {
            root.setDefaults(new MemoryConfiguration());
        }
        root.getDefaults().set(fullPath(path), value);
    }

    public String getString(String path) { return Objects.toString(get(path), null); }
    public String getString(String path, String def) { return Objects.toString(get(path, def), def); }
    public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    public long getLong(String path) { return get(path) instanceof Number n ? n.longValue() : 0; }
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    public List<?> getList(String path) { return get(path) instanceof List<?> list ? list : null; }

    // Strings, numbers, booleans and characters of the list as text; an absent list gives an empty one.
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value == null && getDefault(path) instanceof ConfigurationSection) {
            return createSection(path);
        }
        return value instanceof ConfigurationSection s ? s : null;
    }

    // The values as nested maps, as YAML writes them.
    public Map<String, Object> getValues(boolean deep) {
        // Bukkit's deep result is flat instead, with dotted keys and section objects as values,
        // and it also takes in the defaults when copyDefaults is on; this stub nests maps and
        // leaves defaults out.
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            result.put(e.getKey(), deep && v instanceof MemorySection s ? s.getValues(true) : v);
        }
        return result;
    }

    private String fullPath(String path) {
        return fullPath.isEmpty() ? path : fullPath + "." + path;
    }

    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath(path));
    }

    private ConfigurationSection defaultSection() {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : fullPath.isEmpty() ? defaults : defaults.getConfigurationSection(fullPath);
    }

    public String toString() { return getClass().getSimpleName() + "[path='" + fullPath + "']"; }
}
