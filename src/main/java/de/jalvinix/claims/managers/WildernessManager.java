/*
 * Keeps per-world flag overrides for unclaimed land in a map from world name to an EnumMap of
 * flags, filled from the YAML file by reload and written back whole by save. The constructor loads
 * at once, so getFlag and getAllFlags read only memory, while setFlag and resetWorld change the
 * map and then rewrite the entire file. A world with no entry, or a flag missing from its map,
 * means no override, which getFlag reports as null rather than false. When setFlag removes the
 * last flag of a world, the world entry goes too.
 */
package de.jalvinix.claims.managers;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.models.ClaimFlag;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Per-world flag overrides for unclaimed land, kept in wilderness.yml in the data folder
 * (layout: world name -> flag name -> true/false). Lookups are served from memory.
 */
public class WildernessManager {

    private final HorizonsClaims plugin;
    private final File file;
    /**
     * Inner maps are created only through flags(), so each world present here maps to an EnumMap
     * keyed by flag.
     */
    private final Map<String, Map<ClaimFlag, Boolean>> worldFlags = new HashMap<>();

    public WildernessManager(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "wilderness.yml");
        reload();
    }

    /**
     * Re-reads wilderness.yml; an absent file leaves every flag undefined.
     */
    public void reload() {
        // Clearing first makes a reload drop overrides that were taken out of the file, instead of
        // merging them with the old ones.
        worldFlags.clear();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String worldName : yaml.getKeys(false)) {
            ConfigurationSection section = yaml.getConfigurationSection(worldName);
            // A world key holding a plain value instead of a section is skipped.
            if (section == null) continue;
            for (String flagName : section.getKeys(false)) {
                Object value = section.get(flagName);
                try {
                    // Only boolean values are kept; a string or number value is skipped without
                    // any warning.
                    if (value instanceof Boolean bool) {
                        // The receiver flags(worldName) runs before valueOf, so an unknown flag
                        // with a boolean value still leaves an empty map for that world, which
                        // save then writes nothing for. Upper-casing lets "pvp" in the file match
                        // PVP.
                        flags(worldName).put(ClaimFlag.valueOf(flagName.toUpperCase()), bool);
                    }
                } catch (IllegalArgumentException e) {
                    // Only valueOf can throw here, so this warns for unknown flag names and
                    // loading goes on with the next key.
                    plugin.getLogger().warning("Unknown wilderness flag in wilderness.yml: " + flagName);
                }
            }
        }
    }

    /**
     * @return the world's override, or null when none is set
     */
    public Boolean getFlag(String worldName, ClaimFlag flag) {
        Map<ClaimFlag, Boolean> flags = worldFlags.get(worldName);
        // Returns null both for a world with no map and for a flag that world does not set.
        return flags == null ? null : flags.get(flag);
    }

    /**
     * Sets a world's override; null clears it. Saved at once.
     */
    public void setFlag(String worldName, ClaimFlag flag, Boolean value) {
        // Clearing a flag of a world that has none does nothing to the map, but the file is still
        // rewritten below.
        if (value == null) {
            Map<ClaimFlag, Boolean> flags = worldFlags.get(worldName);
            if (flags != null) {
                flags.remove(flag);
                if (flags.isEmpty()) worldFlags.remove(worldName);
            }
        } else {
            flags(worldName).put(flag, value);
        }
        save();
    }

    /**
     * @return a copy of the flags set for the world (empty when none)
     */
    public Map<ClaimFlag, Boolean> getAllFlags(String worldName) {
        Map<ClaimFlag, Boolean> flags = worldFlags.get(worldName);
        // A new EnumMap is returned either way, so callers can change the result without touching
        // the stored overrides.
        return flags == null ? new EnumMap<>(ClaimFlag.class) : new EnumMap<>(flags);
    }

    public void resetWorld(String worldName) {
        worldFlags.remove(worldName);
        save();
    }

    private Map<ClaimFlag, Boolean> flags(String worldName) {
        // computeIfAbsent creates and stores the world's map on first use, so the caller's put
        // lands in the stored map.
        return worldFlags.computeIfAbsent(worldName, k -> new EnumMap<>(ClaimFlag.class));
    }

    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<String, Map<ClaimFlag, Boolean>> world : worldFlags.entrySet()) {
            for (Map.Entry<ClaimFlag, Boolean> entry : world.getValue().entrySet()) {
                // For world "world" and PVP the path is "world.PVP", which gives the
                // world-to-flag-to-value nesting that reload reads back.
                yaml.set(world.getKey() + "." + entry.getKey().name(), entry.getValue());
            }
        }
        try {
            // mkdirs creates the data folder when it is absent; its result is ignored, and a
            // folder that cannot be made shows up as an IOException from save.
            file.getParentFile().mkdirs();
            yaml.save(file);
        } catch (IOException e) {
            // A failed save is only logged; the change stays active in memory until the next
            // reload reads the old file.
            plugin.getLogger().severe("Could not save wilderness.yml: " + e.getMessage());
        }
    }
}
