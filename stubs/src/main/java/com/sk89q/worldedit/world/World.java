// Stand-in for the WorldGuard/WorldEdit API (no WorldGuard here): only the members HorizonsClaims calls.
package com.sk89q.worldedit.world;

public interface World {

    String getName();
}
