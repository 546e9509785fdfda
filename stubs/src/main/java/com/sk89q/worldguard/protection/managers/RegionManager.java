// Stand-in for the WorldGuard/WorldEdit API (no WorldGuard here): only the members HorizonsClaims calls.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.RegionResultSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class RegionManager {

    private final Map<String, ProtectedRegion> regions = Collections.synchronizedMap(new TreeMap<>());

    public void addRegion(ProtectedRegion region) {
        regions.put(region.getId(), region);
    }

    public boolean hasRegion(String id) {
        return regions.containsKey(id.toLowerCase(Locale.ROOT));
    }

    public Map<String, ProtectedRegion> getRegions() {
        return Collections.unmodifiableMap(regions);
    }

    /**
     * Returns every region whose box holds the point, with no priorities, parent regions or global
     * region, all of which WorldGuard's query takes into account.
     */
    public ApplicableRegionSet getApplicableRegions(BlockVector3 position) {
        List<ProtectedRegion> found = new ArrayList<>();
        synchronized (regions) {
            for (ProtectedRegion region : regions.values()) {
                if (region.contains(position)) {
                    found.add(region);
                }
            }
        }
        return new RegionResultSet(found);
    }
}
