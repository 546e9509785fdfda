// Stand-in server (no Minecraft server here): an entity in a stand-in world, and the block display kind.
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Transformation;

class StandInEntity implements Entity {
    final UUID uuid;
    final EntityType type;
    Location location;
    boolean removed;
    boolean glowing;
    boolean persistent = true;
    String customName;
    boolean customNameVisible;

    StandInEntity(UUID uuid, EntityType type, Location location) {
        this.uuid = uuid;
        this.type = type;
        this.location = location == null ? null : location.clone();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    @Override
    public void remove() {
        removed = true;
        ((StandInWorld) getWorld()).entities.remove(this);
    }

    @Override
    public boolean isValid() {
        return !removed;
    }

    @Override
    public void setGlowing(boolean flag) {
        glowing = flag;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public void setCustomName(String name) {
        customName = name;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        customNameVisible = flag;
    }

    static final class BlockDisplayEntity extends StandInEntity implements BlockDisplay {
        BlockData block;
        Transformation transformation;
        Brightness brightness;
        float viewRange = 1;

        BlockDisplayEntity(Location location) {
            super(UUID.randomUUID(), EntityType.BLOCK_DISPLAY, location);
        }

        @Override
        public void setBlock(BlockData block) {
            this.block = block;
        }

        @Override
        public void setTransformation(Transformation transformation) {
            this.transformation = transformation;
        }

        @Override
        public void setBrightness(Brightness brightness) {
            this.brightness = brightness;
        }

        @Override
        public void setViewRange(float range) {
            viewRange = range;
        }
    }
}
