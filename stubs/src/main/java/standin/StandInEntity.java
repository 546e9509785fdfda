// Stand-in server (no Minecraft server here): an entity in a stand-in world, of the API kind (animal, monster,
// vehicle, projectile, ...) that its type has on a real server.
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.GlowItemFrame;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Slime;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.entity.WaterMob;
import org.bukkit.entity.minecart.ExplosiveMinecart;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;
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

    /**
     * Always moves the entity and returns true, even once it is removed; a real server returns
     * false for a removed entity or one carrying passengers.
     */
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

    /** A new entity of the type, of the kind a real server gives it; a projectile is shot by shooter. */
    static StandInEntity of(EntityType type, Location l, ProjectileSource shooter) {
        return switch (type) {
            case BLOCK_DISPLAY -> new BlockDisplayEntity(l);
            case BLAZE, CAVE_SPIDER, CREEPER, DROWNED, ELDER_GUARDIAN, ENDERMAN, ENDERMITE, EVOKER, GUARDIAN, HUSK,
                 ILLUSIONER, PIGLIN, PIGLIN_BRUTE, PILLAGER, RAVAGER, SILVERFISH, SKELETON, SPIDER, STRAY, VEX,
                 VINDICATOR, WARDEN, WITCH, WITHER, WITHER_SKELETON, ZOGLIN, ZOMBIE, ZOMBIE_VILLAGER,
                 ZOMBIFIED_PIGLIN -> new MonsterEntity(type, l);
            case AXOLOTL, BEE, CAT, CHICKEN, COW, DONKEY, FOX, FROG, GOAT, HOGLIN, HORSE, LLAMA, MOOSHROOM, MULE,
                 OCELOT, PANDA, PARROT, PIG, POLAR_BEAR, RABBIT, SHEEP, SKELETON_HORSE, SNIFFER, STRIDER,
                 TRADER_LLAMA, TURTLE, WOLF, ZOMBIE_HORSE -> new AnimalEntity(type, l);
            case COD, DOLPHIN, GLOW_SQUID, PUFFERFISH, SALMON, SQUID, TADPOLE, TROPICAL_FISH -> new WaterMobEntity(type, l);
            case SLIME, MAGMA_CUBE -> new SlimeEntity(type, l);
            case PHANTOM -> new PhantomEntity(type, l);
            case VILLAGER -> new VillagerEntity(type, l);
            case WANDERING_TRADER -> new TraderEntity(type, l);
            case ARMOR_STAND -> new ArmorStandEntity(type, l);
            // Here these are only LivingEntity; on a real server they also have narrower kinds,
            // such as Golem for the golems and the shulker, Ambient for the bat and Flying for the
            // ghast.
            case ALLAY, BAT, GHAST, IRON_GOLEM, SHULKER, SNOW_GOLEM -> new Living(type, l);
            case ITEM_FRAME -> new FrameEntity(type, l);
            case GLOW_ITEM_FRAME -> new GlowFrameEntity(type, l);
            case PAINTING -> new PaintingEntity(type, l);
            case MINECART, OAK_BOAT -> new VehicleEntity(type, l);
            case TNT_MINECART -> new TntMinecartEntity(type, l);
            case END_CRYSTAL -> new CrystalEntity(type, l);
            case LIGHTNING_BOLT -> new LightningEntity(type, l);
            case ENDER_PEARL -> new PearlEntity(type, l, shooter);
            case EGG -> new EggEntity(type, l, shooter);
            case POTION -> new PotionEntity(type, l, shooter);
            // Any other type, arrows and snowballs included, is a plain Entity here, lacking
            // subinterfaces such as Projectile that a real server gives it.
            default -> new StandInEntity(UUID.randomUUID(), type, l);
        };
    }

    static class Living extends StandInEntity implements LivingEntity {
        Living(EntityType type, Location location) {
            super(UUID.randomUUID(), type, location);
        }

        /**
         * Always null, as if no block were in sight; a real server ray-traces up to maxDistance
         * blocks and returns the first one hit.
         */
        @Override
        public Block getTargetBlockExact(int maxDistance) {
            return null;
        }
    }

    static final class MonsterEntity extends Living implements Monster {
        MonsterEntity(EntityType type, Location location) {
            super(type, location);
        }
    }

    static final class AnimalEntity extends Living implements Animals {
        AnimalEntity(EntityType type, Location location) {
            super(type, location);
        }
    }

    static final class WaterMobEntity extends Living implements WaterMob {
        WaterMobEntity(EntityType type, Location location) {
            super(type, location);
        }
    }

    static final class SlimeEntity extends Living implements Slime {
        SlimeEntity(EntityType type, Location location) {
            super(type, location);
        }
    }

    static final class PhantomEntity extends Living implements Phantom {
        PhantomEntity(EntityType type, Location location) {
            super(type, location);
        }
    }

    static final class VillagerEntity extends Living implements Villager {
        VillagerEntity(EntityType type, Location location) {
            super(type, location);
        }
    }

    static final class TraderEntity extends Living implements WanderingTrader {
        TraderEntity(EntityType type, Location location) {
            super(type, location);
        }
    }

    static final class ArmorStandEntity extends Living implements ArmorStand {
        ArmorStandEntity(EntityType type, Location location) {
            super(type, location);
        }
    }

    static class FrameEntity extends StandInEntity implements ItemFrame {
        FrameEntity(EntityType type, Location location) {
            super(UUID.randomUUID(), type, location);
        }
    }

    static final class GlowFrameEntity extends FrameEntity implements GlowItemFrame {
        GlowFrameEntity(EntityType type, Location location) {
            super(type, location);
        }
    }

    static final class PaintingEntity extends StandInEntity implements Painting {
        PaintingEntity(EntityType type, Location location) {
            super(UUID.randomUUID(), type, location);
        }
    }

    static class VehicleEntity extends StandInEntity implements Vehicle {
        VehicleEntity(EntityType type, Location location) {
            super(UUID.randomUUID(), type, location);
        }
    }

    static final class TntMinecartEntity extends VehicleEntity implements ExplosiveMinecart {
        TntMinecartEntity(EntityType type, Location location) {
            super(type, location);
        }
    }

    static final class CrystalEntity extends StandInEntity implements EnderCrystal {
        CrystalEntity(EntityType type, Location location) {
            super(UUID.randomUUID(), type, location);
        }
    }

    static final class LightningEntity extends StandInEntity implements LightningStrike {
        LightningEntity(EntityType type, Location location) {
            super(UUID.randomUUID(), type, location);
        }
    }

    static final class ItemEntity extends StandInEntity implements Item {
        final ItemStack stack;

        ItemEntity(Location location, ItemStack stack) {
            super(UUID.randomUUID(), EntityType.ITEM, location);
            this.stack = stack;
        }

        @Override
        public ItemStack getItemStack() {
            return stack;
        }
    }

    static class Shot extends StandInEntity implements Projectile {
        final ProjectileSource shooter;

        Shot(EntityType type, Location location, ProjectileSource shooter) {
            super(UUID.randomUUID(), type, location);
            this.shooter = shooter;
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }
    }

    static final class PearlEntity extends Shot implements EnderPearl {
        PearlEntity(EntityType type, Location location, ProjectileSource shooter) {
            super(type, location, shooter);
        }
    }

    static final class EggEntity extends Shot implements Egg {
        EggEntity(EntityType type, Location location, ProjectileSource shooter) {
            super(type, location, shooter);
        }
    }

    static final class PotionEntity extends Shot implements ThrownPotion {
        PotionEntity(EntityType type, Location location, ProjectileSource shooter) {
            super(type, location, shooter);
        }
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
