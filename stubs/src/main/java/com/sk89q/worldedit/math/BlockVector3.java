// Stand-in for the WorldGuard/WorldEdit API (no WorldGuard here): only the members HorizonsClaims calls.
package com.sk89q.worldedit.math;

/**
 * Has no equals or hashCode, so two points with the same coordinates compare unequal, unlike
 * WorldEdit's BlockVector3.
 */
public final class BlockVector3 {

    private final int x;
    private final int y;
    private final int z;

    private BlockVector3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockVector3 at(int x, int y, int z) {
        return new BlockVector3(x, y, z);
    }

    public int getBlockX() {
        return x;
    }

    public int getBlockY() {
        return y;
    }

    public int getBlockZ() {
        return z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
