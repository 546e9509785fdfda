// Stand-in for the WorldGuard/WorldEdit API (no WorldGuard here): only the members HorizonsClaims calls.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.flags.Flag;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Takes any id without the check WorldGuard's ProtectedRegion makes, which throws on ids with
 * characters it does not allow.
 */
public abstract class ProtectedRegion {

    private final String id;
    private final Map<Flag<?>, Object> flags = new HashMap<>();
    protected BlockVector3 min;
    protected BlockVector3 max;

    protected ProtectedRegion(String id) {
        this.id = id.toLowerCase(Locale.ROOT);
    }

    public String getId() {
        return id;
    }

    public BlockVector3 getMinimumPoint() {
        return min;
    }

    public BlockVector3 getMaximumPoint() {
        return max;
    }

    public boolean contains(BlockVector3 pt) {
        return pt.getBlockX() >= min.getBlockX() && pt.getBlockX() <= max.getBlockX()
                && pt.getBlockY() >= min.getBlockY() && pt.getBlockY() <= max.getBlockY()
                && pt.getBlockZ() >= min.getBlockZ() && pt.getBlockZ() <= max.getBlockZ();
    }

    @SuppressWarnings("unchecked")
    public <T extends Flag<V>, V> V getFlag(T flag) {
        return (V) flags.get(flag);
    }

    public <T extends Flag<V>, V> void setFlag(T flag, V val) {
        if (val == null) {
            flags.remove(flag);
        } else {
            flags.put(flag, val);
        }
    }

    public Map<Flag<?>, Object> getFlags() {
        return flags;
    }
}
