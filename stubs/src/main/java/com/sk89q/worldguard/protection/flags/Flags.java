// Stand-in for the WorldGuard/WorldEdit API (no WorldGuard here): only the members HorizonsClaims calls.
package com.sk89q.worldguard.protection.flags;

public final class Flags {

    public static final StateFlag PVP = new StateFlag("pvp");

    private Flags() {
    }
}
