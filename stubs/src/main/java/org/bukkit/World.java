// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit;

import java.util.List;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

public interface World extends WorldInfo {
    Block getBlockAt(int x, int y, int z);
    int getHighestBlockYAt(int x, int z);
    Chunk getChunkAt(Location location);
    Location getSpawnLocation();
    Entity spawnEntity(Location location, EntityType type);
    Item dropItem(Location location, ItemStack item);
    List<Entity> getEntities();
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
}
