// Stand-in server (no Minecraft server here): a block of a stand-in world, its state and its block data.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Dispenser;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
    record Data(Material material) implements BlockData {
        @Override
        public Material getMaterial() {
            return material;
        }
    }

    // The data of dispensers and droppers, which face one way.
    record DispenserData(Material material, BlockFace facing) implements Dispenser {
        @Override
        public Material getMaterial() {
            return material;
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }
    }

    // A snapshot of the block; update puts its type into the world, as a server does with the states of an event.
    static class State implements BlockState {
        private final StandInBlock block;
        private Material type;

        State(StandInBlock block) {
            this.block = block;
            this.type = block.getType();
        }

        @Override
        public Location getLocation() {
            return block.getLocation();
        }

        @Override
        public Material getType() {
            return type;
        }

        @Override
        public void setType(Material type) {
            this.type = type;
        }

        @Override
        public boolean update(boolean force) {
            block.world.setType(block.x, block.y, block.z, type);
            return true;
        }
    }

    // The state of a container block, which holds the block's inventory.
    static final class ContainerState extends State implements InventoryHolder {
        private final Inventory inventory;

        ContainerState(StandInBlock block, Inventory inventory) {
            super(block);
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public BlockState getState() {
        InventoryType inventory = switch (getType()) {
            case CHEST, TRAPPED_CHEST -> InventoryType.CHEST;
            case BARREL -> InventoryType.BARREL;
            case HOPPER -> InventoryType.HOPPER;
            case DISPENSER -> InventoryType.DISPENSER;
            case DROPPER -> InventoryType.DROPPER;
            default -> null;
        };
        return inventory == null ? new State(this) : new ContainerState(this, world.inventoryAt(this, inventory));
    }

    @Override
    public Material getType() {
        return world.typeAt(x, y, z);
    }

    @Override
    public BlockData getBlockData() {
        Material type = getType();
        // Only dispensers and droppers get typed data here; a server gives many other materials,
        // such as stairs or chests, their own BlockData subtypes.
        return type == Material.DISPENSER || type == Material.DROPPER ? new DispenserData(type, world.facingAt(x, y, z)) : new Data(type);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Block getRelative(BlockFace face) {
        return new StandInBlock(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }
}
