// Stand-in for the WorldGuard/WorldEdit API (no WorldGuard here): only the members HorizonsClaims calls.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Iterator;
import java.util.List;

public class RegionResultSet implements ApplicableRegionSet {

    private final List<ProtectedRegion> regions;

    public RegionResultSet(List<ProtectedRegion> regions) {
        this.regions = regions;
    }

    // DENY in any region wins over ALLOW; null when no region sets the flags
    @Override
    public StateFlag.State queryState(RegionAssociable subject, StateFlag... flags) {
        StateFlag.State result = null;
        for (ProtectedRegion region : regions) {
            for (StateFlag flag : flags) {
                StateFlag.State state = region.getFlag(flag);
                if (state == StateFlag.State.DENY) {
                    return state;
                }
                if (state != null) {
                    result = state;
                }
            }
        }
        return result;
    }

    @Override
    public Iterator<ProtectedRegion> iterator() {
        return regions.iterator();
    }
}
