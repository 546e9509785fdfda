// Stand-in for the WorldGuard/WorldEdit API (no WorldGuard here): only the members HorizonsClaims calls.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public interface WorldGuardPlatform {

    RegionContainer getRegionContainer();
}
