// Stand-in for the WorldGuard/WorldEdit API (no WorldGuard here): only the members HorizonsClaims calls.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class WorldGuard {

    private static final WorldGuard INSTANCE = new WorldGuard();

    public static WorldGuard getInstance() {
        return INSTANCE;
    }

    // The platform is the enabled WorldGuard plugin of the running server
    public WorldGuardPlatform getPlatform() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("WorldGuard");
        if (plugin instanceof WorldGuardPlatform platform && plugin.isEnabled()) {
            return platform;
        }
        throw new IllegalStateException("WorldGuard is not enabled");
    }
}
