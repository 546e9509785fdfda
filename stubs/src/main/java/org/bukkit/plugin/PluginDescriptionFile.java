// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

// plugin.yml: name, version, main, author(s), softdepend, commands and permissions.
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final String description;
    private final List<String> authors = new ArrayList<>();
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> map = new Yaml(new LoaderOptions()).load(stream);
        if (map == null || map.get("name") == null || map.get("main") == null) {
            // Bukkit throws InvalidDescriptionException here and also checks the name's
            // characters.
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        name = map.get("name").toString();
        main = map.get("main").toString();
        // A missing version gives the text "null" here, while Bukkit rejects a plugin.yml without
        // one.
        version = String.valueOf(map.get("version"));
        description = map.get("description") == null ? null : map.get("description").toString();
        if (map.get("author") != null) {
            authors.add(map.get("author").toString());
        }
        authors.addAll(strings(map.get("authors")));
        softDepend = strings(map.get("softdepend"));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> m) {
                    m.forEach((k, v) -> props.put(k.toString(), v));
                }
                commands.put(e.getKey().toString(), props);
            }
        }
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> e : perms.entrySet()) {
                Map<?, ?> p = e.getValue() instanceof Map<?, ?> m ? m : Map.of();
                Object def = p.get("default");
                Map<String, Boolean> children = new LinkedHashMap<>();
                if (p.get("children") instanceof Map<?, ?> c) {
                    // Any value other than true becomes false here, where Bukkit reads a nested
                    // map as a child permission.
                    c.forEach((k, v) -> children.put(k.toString(), Boolean.TRUE.equals(v)));
                } else {
                    strings(p.get("children")).forEach(c -> children.put(c, true));
                }
                Object desc = p.get("description");
                // An unknown default gives null and so falls back to OP here, while Bukkit throws
                // for it.
                permissions.add(new Permission(e.getKey().toString(), desc == null ? null : desc.toString(),
                        def == null ? null : PermissionDefault.getByName(def.toString()), children));
            }
        }
    }

    private static List<String> strings(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof List<?> l) {
            l.forEach(o -> list.add(String.valueOf(o)));
        } else if (value != null) {
            list.add(value.toString());
        }
        return list;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getDescription() { return description; }
    public List<String> getAuthors() { return authors; }
    public List<String> getSoftDepend() { return softDepend; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public List<Permission> getPermissions() { return permissions; }
    public String getFullName() { return name + " v" + version; }
}
