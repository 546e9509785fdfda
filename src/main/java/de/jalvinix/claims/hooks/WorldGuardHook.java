/*
 * Queries WorldGuard regions so that claims can avoid them and PvP can follow the region PvP flag.
 * The constructor sets the enabled flag once, based on whether the WorldGuard plugin is present
 * and its API class loads. Each public query returns a neutral answer when disabled, when the
 * world has no region manager, or when WorldGuard throws: false, an empty list, or true for PvP.
 * Exceptions are logged as warnings, except for the inner flag lookup in canPlayerPvP. Point
 * queries use applicable-region lookups at a block position. Area queries compare 2D bounding
 * boxes, and every query ignores the "__global__" region.
 */
package de.jalvinix.claims.hooks;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import de.jalvinix.claims.HorizonsClaims;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Integration with WorldGuard for region protection.
 * Prevents claims from overlapping with WorldGuard regions.
 */
public class WorldGuardHook {

    private final HorizonsClaims plugin;
    /**
     * Written only in the constructor; every public method checks it first.
     */
    private boolean enabled = false;

    public WorldGuardHook(HorizonsClaims plugin) {
        this.plugin = plugin;

        // getPlugin checks only that WorldGuard is installed, not that it is enabled; the class
        // load below confirms the API is reachable from this plugin.
        if (Bukkit.getPluginManager().getPlugin("WorldGuard") != null) {
            try {
                // Check if WorldGuard API is accessible
                Class.forName("com.sk89q.worldguard.WorldGuard");
                enabled = true;
                plugin.getLogger().info("WorldGuard found! Region protection enabled.");
            } catch (ClassNotFoundException e) {
                plugin.getLogger().warning("WorldGuard found but API not accessible. Region protection disabled.");
            }
        } else {
            plugin.getLogger().info("WorldGuard not found. Region protection disabled.");
        }
    }

    /**
     * Check if WorldGuard integration is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Check if a location is inside a WorldGuard region
     */
    public boolean isInRegion(Location location) {
        if (!enabled) {
            return false;
        }

        try {
            RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
            // The container returns null for a world without region data, which is handled as "no
            // region" below.
            RegionManager regionManager = container.get(BukkitAdapter.adapt(location.getWorld()));

            if (regionManager == null) {
                return false;
            }

            BlockVector3 position = BlockVector3.at(location.getBlockX(), location.getBlockY(), location.getBlockZ());
            ApplicableRegionSet regions = regionManager.getApplicableRegions(position);

            // Check if there are any regions at this location
            for (ProtectedRegion region : regions) {
                // Ignore global region
                if (!region.getId().equals("__global__")) {
                    // The first region other than "__global__" decides. The global region is
                    // WorldGuard's world-wide region, so counting it would report every location
                    // as inside a region.
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking WorldGuard region: " + e.getMessage());
            return false;
        }
    }

    /**
     * Check if a claim area would overlap with any WorldGuard region
     */
    public boolean overlapsRegion(World world, int minX, int minZ, int maxX, int maxZ) {
        if (!enabled) {
            return false;
        }

        try {
            RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
            RegionManager regionManager = container.get(BukkitAdapter.adapt(world));

            if (regionManager == null) {
                return false;
            }

            // Check multiple points in the claim area
            // Check corners and center at multiple heights
            int[] yLevels = {world.getMinHeight(), 64, world.getMaxHeight()};

            // Samples nine points per height at three heights: the world minimum, a fixed 64 and
            // the world maximum. For example, bounds x 0..10 and z 0..20 probe x 0, 5, 10 against
            // z 0, 10, 20.
            for (int y : yLevels) {
                // Check corners
                if (hasRegionAt(regionManager, minX, y, minZ)) return true;
                if (hasRegionAt(regionManager, maxX, y, minZ)) return true;
                if (hasRegionAt(regionManager, minX, y, maxZ)) return true;
                if (hasRegionAt(regionManager, maxX, y, maxZ)) return true;

                // Check the center and the center of each edge
                int midX = (minX + maxX) / 2;
                // Integer division truncates toward zero, so minZ -5 and maxZ 0 give a midpoint of
                // -2.
                int midZ = (minZ + maxZ) / 2;
                if (hasRegionAt(regionManager, midX, y, midZ)) return true;
                if (hasRegionAt(regionManager, midX, y, minZ)) return true;
                if (hasRegionAt(regionManager, midX, y, maxZ)) return true;
                if (hasRegionAt(regionManager, minX, y, midZ)) return true;
                if (hasRegionAt(regionManager, maxX, y, midZ)) return true;
            }

            // Also check if any WorldGuard region overlaps with our area bounds
            // by checking the bounds of every region in the world
            for (ProtectedRegion region : regionManager.getRegions().values()) {
                if (region.getId().equals("__global__")) continue;

                // Check if regions overlap in 2D (ignoring Y)
                if (regionsOverlap2D(minX, minZ, maxX, maxZ, region)) {
                    return true;
                }
            }

            // Reached only when no sampled point hit a region and no region's bounding box touches
            // the area. The bounding-box pass catches regions lying between the sampled points.
            return false;
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking WorldGuard region overlap: " + e.getMessage());
            return false;
        }
    }

    /**
     * Check if there's a WorldGuard region at specific coordinates
     */
    private boolean hasRegionAt(RegionManager regionManager, int x, int y, int z) {
        // The y value is used as given, so the min and max world heights from overlapsRegion are
        // probed directly.
        BlockVector3 position = BlockVector3.at(x, y, z);
        ApplicableRegionSet regions = regionManager.getApplicableRegions(position);

        for (ProtectedRegion region : regions) {
            if (!region.getId().equals("__global__")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if two 2D rectangles overlap
     */
    private boolean regionsOverlap2D(int minX1, int minZ1, int maxX1, int maxZ1, ProtectedRegion region) {
        // For non-cuboid regions these points describe the enclosing box, so overlap is judged
        // against that box rather than the exact shape.
        BlockVector3 min = region.getMinimumPoint();
        BlockVector3 max = region.getMaximumPoint();

        // The test that follows is inclusive and ignores Y, so a claim with maxX 10 and a region
        // with minX 10 count as overlapping when their Z ranges also meet.
        int minX2 = min.getBlockX();
        int minZ2 = min.getBlockZ();
        int maxX2 = max.getBlockX();
        int maxZ2 = max.getBlockZ();

        // Check for 2D overlap
        return maxX1 >= minX2 && minX1 <= maxX2 && maxZ1 >= minZ2 && minZ1 <= maxZ2;
    }

    /**
     * Get list of region names at a location
     */
    public List<String> getRegionNames(Location location) {
        // Created first so that every exit, including the disabled, missing-manager and exception
        // paths, returns a list rather than null.
        List<String> names = new ArrayList<>();

        if (!enabled) {
            return names;
        }

        try {
            RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
            RegionManager regionManager = container.get(BukkitAdapter.adapt(location.getWorld()));

            if (regionManager == null) {
                return names;
            }

            BlockVector3 position = BlockVector3.at(location.getBlockX(), location.getBlockY(), location.getBlockZ());
            ApplicableRegionSet regions = regionManager.getApplicableRegions(position);

            for (ProtectedRegion region : regions) {
                if (!region.getId().equals("__global__")) {
                    names.add(region.getId());
                }
            }
        } catch (Exception e) {
            // Names added before the exception are kept and returned.
            plugin.getLogger().warning("Error getting WorldGuard region names: " + e.getMessage());
        }

        return names;
    }

    /**
     * Get all region names that overlap with a 2D area
     */
    public List<String> getOverlappingRegionNames(World world, int minX, int minZ, int maxX, int maxZ) {
        List<String> names = new ArrayList<>();

        if (!enabled) {
            return names;
        }

        try {
            RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
            RegionManager regionManager = container.get(BukkitAdapter.adapt(world));

            if (regionManager == null) {
                return names;
            }

            // Scans every region in the world instead of a point lookup, so the cost grows with
            // the number of regions.
            for (ProtectedRegion region : regionManager.getRegions().values()) {
                if (region.getId().equals("__global__")) continue;

                if (regionsOverlap2D(minX, minZ, maxX, maxZ, region)) {
                    names.add(region.getId());
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting overlapping region names: " + e.getMessage());
        }

        return names;
    }

    /**
     * Check if PvP is allowed at a location according to WorldGuard
     */
    public boolean canPlayerPvP(Location location) {
        // When disabled, this method answers true, unlike the other checks that answer false, so
        // PvP stays permitted without WorldGuard.
        if (!enabled) {
            return true;
        }

        try {
            RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
            RegionManager regionManager = container.get(BukkitAdapter.adapt(location.getWorld()));

            if (regionManager == null) {
                return true;
            }

            BlockVector3 position = BlockVector3.at(location.getBlockX(), location.getBlockY(), location.getBlockZ());
            ApplicableRegionSet regions = regionManager.getApplicableRegions(position);

            // Look up the PvP flag reflectively
            try {
                // Reads the static PVP field by reflection, so get receives null. If the field is
                // missing or is not a StateFlag, the method falls through to true.
                Object pvpFlagObj = Flags.class.getField("PVP").get(null);

                if (pvpFlagObj instanceof StateFlag) {
                    StateFlag pvpFlag = (StateFlag) pvpFlagObj;
                    // Passing null as the subject evaluates the flag without any particular
                    // player. A null state, meaning no region sets the flag, counts as allowed
                    // because only DENY blocks.
                    StateFlag.State state = regions.queryState(null, pvpFlag);
                    return state != StateFlag.State.DENY;
                }
            } catch (Exception e) {
                // If we can't access the PvP flag, allow PvP by default
                return true;
            }

            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking WorldGuard PvP: " + e.getMessage());
            return true;
        }
    }
}
