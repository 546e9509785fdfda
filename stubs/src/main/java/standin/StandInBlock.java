// Stand-in server (no Minecraft server here): a block of a stand-in world, its state and its block data.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
    record Data(Material material) implements BlockData {
        @Override
        public Material getMaterial() {
            return material;
        }
    }

    // A snapshot of the block; update puts its type into the world, as a server does with the states of an event.
    static final class State implements BlockState {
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

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public BlockState getState() {
        return new State(this);
    }

    @Override
    public Material getType() {
        return world.typeAt(x, y, z);
    }

    @Override
    public BlockData getBlockData() {
        return new Data(getType());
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
