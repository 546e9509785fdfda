// Stand-in for the WorldGuard/WorldEdit API (no WorldGuard here): only the members HorizonsClaims calls.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

public class BukkitAdapter {

    public static World adapt(org.bukkit.World world) {
        return world::getName;
    }
}
