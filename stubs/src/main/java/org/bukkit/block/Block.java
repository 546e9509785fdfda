// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Location getLocation();
    Material getType();
    BlockData getBlockData();
    World getWorld();
    int getX();
    int getZ();
    Block getRelative(BlockFace face);
    BlockState getState();
}
