// Stand-in server (no Minecraft server here): a flat world, solid below y 64 and air from 64 up; changed
// blocks are stored sparsely.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

/**
 * Block queries read the changed map first and otherwise fall back to a generated flat column.
 * setType fills that map and also clears the position's facing and inventory when the type
 * differs. Entities are kept in one list that add and spawn append to.
 */
final class StandInWorld implements World {
    private record Pos(int x, int y, int z) {
    }

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Pos, Material> changed = new HashMap<>();
    private final Map<Pos, BlockFace> facings = new HashMap<>();
    private final Map<Pos, StandInInventory> inventories = new HashMap<>();
    final List<Entity> entities = new ArrayList<>();

    StandInWorld(String name) {
        this.name = name;
    }

    Material typeAt(int x, int y, int z) {
        Material m = changed.get(new Pos(x, y, z));
        if (m != null) {
            return m;
        }
        return y >= 64 || y < getMinHeight() ? Material.AIR : y == 63 ? Material.GRASS_BLOCK : y >= 60 ? Material.DIRT : Material.STONE;
    }

    // A block of another type keeps neither the old one's facing nor its contents.
    void setType(int x, int y, int z, Material type) {
        Pos pos = new Pos(x, y, z);
        if (changed.put(pos, type) != type) {
            facings.remove(pos);
            inventories.remove(pos);
        }
    }

    // Where a directional block faces; north unless set, as a real server's default block data.
    BlockFace facingAt(int x, int y, int z) {
        return facings.getOrDefault(new Pos(x, y, z), BlockFace.NORTH);
    }

    void setFacing(int x, int y, int z, BlockFace facing) {
        facings.put(new Pos(x, y, z), facing);
    }

    // A container block's inventory, kept with the block.
    StandInInventory inventoryAt(StandInBlock block, InventoryType type) {
        return inventories.computeIfAbsent(new Pos(block.x(), block.y(), block.z()), pos -> new StandInInventory.OfBlock(block, type));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    /**
     * Every world here spans -64 to 320, whatever its environment; on a real server the nether and
     * the end use other height ranges.
     */
    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public StandInBlock getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        int y = getMaxHeight() - 1;
        while (y > getMinHeight() && typeAt(x, y, z) == Material.AIR) {
            y--;
        }
        return y;
    }

    // Every chunk is loaded.
    @Override
    public Chunk getChunkAt(Location location) {
        return new Chunk() {
            @Override
            public boolean isLoaded() {
                return true;
            }

            @Override
            public boolean load() {
                return true;
            }
        };
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0.5, getHighestBlockYAt(0, 0) + 1, 0.5);
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        return add(StandInEntity.of(type, location, null));
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        return (Item) add(new StandInEntity.ItemEntity(location, item));
    }

    // As on a real server a living entity spawned by a plugin fires a CreatureSpawnEvent first; cancelled, it stays out.
    StandInEntity add(StandInEntity entity) {
        if (entity instanceof LivingEntity living) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(living, CreatureSpawnEvent.SpawnReason.CUSTOM);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                entity.removed = true;
                return entity;
            }
        }
        entities.add(entity);
        return entity;
    }

    /**
     * Only BlockDisplay can be spawned through this method, and any other class throws, whereas a
     * real server spawns most entity classes this way.
     */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        if (clazz != BlockDisplay.class) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
        }
        T entity = clazz.cast(new StandInEntity.BlockDisplayEntity(location));
        if (function != null) {
            function.accept(entity);
        }
        entities.add(entity);
        return entity;
    }
}
