/*
 * Enforces land-claim protection by handling Bukkit block, player, entity, world and inventory
 * events at HIGH priority, cancelling them or trimming the blocks they affect when a claim's rules
 * forbid the change. Actions that have an acting player are checked through the claim manager's
 * per-player flag lookup. Natural events such as spread, growth, explosions and spawns read the
 * flag a claim grants its VISITOR role, and some handlers fall back to per-world wilderness flags
 * outside claims. Handlers for pistons, liquids, hoppers, sponges and dispensers compare the
 * claims on both sides of a movement to stop changes crossing boundaries. Deny messages share one
 * per-player cooldown map, which is cleared when the player quits.
 */
package de.jalvinix.claims.listeners;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.managers.ClaimManager;
import de.jalvinix.claims.managers.ConfigManager;
import de.jalvinix.claims.managers.WildernessManager;
import de.jalvinix.claims.models.Claim;
import de.jalvinix.claims.models.ClaimFlag;
import de.jalvinix.claims.models.ClaimRole;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.type.Dispenser;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.GlowItemFrame;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Slime;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.entity.WaterMob;
import org.bukkit.entity.minecart.ExplosiveMinecart;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BellRingEvent;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockReceiveGameEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.EntityBlockFormEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.block.SpongeAbsorbEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerHarvestBlockEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.player.PlayerTakeLecternBookEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.raid.RaidTriggerEvent;
import org.bukkit.event.vehicle.VehicleCreateEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Listener for all protection-related events.
 */
public class ProtectionListener implements Listener {

    /**
     * Block types whose right-click counts as container access; the check against this set also
     * needs the container-access config toggle to be on. Furnaces, blast furnaces and smokers are
     * handled separately under USE_FURNACE, and lecterns and bee hives have their own handlers
     * further down.
     */
    private static final Set<Material> CONTAINERS = Set.of(
        Material.CHEST, Material.TRAPPED_CHEST,
        Material.BARREL, Material.SHULKER_BOX,
        Material.WHITE_SHULKER_BOX, Material.ORANGE_SHULKER_BOX,
        Material.MAGENTA_SHULKER_BOX, Material.LIGHT_BLUE_SHULKER_BOX,
        Material.YELLOW_SHULKER_BOX, Material.LIME_SHULKER_BOX,
        Material.PINK_SHULKER_BOX, Material.GRAY_SHULKER_BOX,
        Material.LIGHT_GRAY_SHULKER_BOX, Material.CYAN_SHULKER_BOX,
        Material.PURPLE_SHULKER_BOX, Material.BLUE_SHULKER_BOX,
        Material.BROWN_SHULKER_BOX, Material.GREEN_SHULKER_BOX,
        Material.RED_SHULKER_BOX, Material.BLACK_SHULKER_BOX,
        Material.HOPPER, Material.DROPPER, Material.DISPENSER,
        Material.BREWING_STAND
    );

    /**
     * Doors, trapdoors and fence gates, all guarded by DOOR_ACCESS on right-click with no config
     * toggle; Set.of builds an immutable set, so a new wood type means editing this literal.
     */
    private static final Set<Material> DOORS = Set.of(
        Material.OAK_DOOR, Material.SPRUCE_DOOR, Material.BIRCH_DOOR,
        Material.JUNGLE_DOOR, Material.ACACIA_DOOR, Material.DARK_OAK_DOOR,
        Material.MANGROVE_DOOR, Material.CHERRY_DOOR, Material.BAMBOO_DOOR,
        Material.CRIMSON_DOOR, Material.WARPED_DOOR, Material.IRON_DOOR,
        Material.OAK_TRAPDOOR, Material.SPRUCE_TRAPDOOR, Material.BIRCH_TRAPDOOR,
        Material.JUNGLE_TRAPDOOR, Material.ACACIA_TRAPDOOR, Material.DARK_OAK_TRAPDOOR,
        Material.MANGROVE_TRAPDOOR, Material.CHERRY_TRAPDOOR, Material.BAMBOO_TRAPDOOR,
        Material.CRIMSON_TRAPDOOR, Material.WARPED_TRAPDOOR, Material.IRON_TRAPDOOR,
        Material.OAK_FENCE_GATE, Material.SPRUCE_FENCE_GATE, Material.BIRCH_FENCE_GATE,
        Material.JUNGLE_FENCE_GATE, Material.ACACIA_FENCE_GATE, Material.DARK_OAK_FENCE_GATE,
        Material.MANGROVE_FENCE_GATE, Material.CHERRY_FENCE_GATE, Material.BAMBOO_FENCE_GATE,
        Material.CRIMSON_FENCE_GATE, Material.WARPED_FENCE_GATE
    );

    /**
     * Levers and buttons guarded by BUTTON_LEVER; bells reach the same flag through onBellRing,
     * not through this set.
     */
    private static final Set<Material> BUTTONS_LEVERS = Set.of(
        Material.LEVER, Material.STONE_BUTTON, Material.OAK_BUTTON,
        Material.SPRUCE_BUTTON, Material.BIRCH_BUTTON, Material.JUNGLE_BUTTON,
        Material.ACACIA_BUTTON, Material.DARK_OAK_BUTTON, Material.MANGROVE_BUTTON,
        Material.CHERRY_BUTTON, Material.BAMBOO_BUTTON, Material.CRIMSON_BUTTON,
        Material.WARPED_BUTTON, Material.POLISHED_BLACKSTONE_BUTTON
    );

    /**
     * Right-clickable redstone components whose setting a click changes, guarded by
     * REDSTONE_INTERACT with no config toggle.
     */
    private static final Set<Material> REDSTONE = Set.of(
        Material.REPEATER, Material.COMPARATOR, Material.DAYLIGHT_DETECTOR,
        Material.NOTE_BLOCK
    );

    private final HorizonsClaims plugin;
    /**
     * Config, claim and wilderness managers are taken from the plugin once in the constructor and
     * reused by every handler, so the plugin must have created them before this listener is built.
     */
    private final ConfigManager config;
    private final ClaimManager claimManager;
    private final WildernessManager wildernessManager;

    /**
     * Per-player expiry time in epoch milliseconds before which deny messages are suppressed; a
     * ConcurrentHashMap allows reads and writes without extra locking, and entries are removed
     * when the player quits.
     */
    private final Map<UUID, Long> messageCooldowns = new ConcurrentHashMap<>();

    public ProtectionListener(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.claimManager = plugin.getClaimManager();
        this.wildernessManager = plugin.getWildernessManager();
    }

    // ==================== Helper Methods ====================

    /**
     * Check if a player has a specific flag in a claim.
     */
    private boolean hasFlag(Player player, Location loc, ClaimFlag flag) {
        // Every player-specific check in this class goes through this delegate, so role, trust and
        // bypass rules live in the claim manager's hasFlag, not here.
        return claimManager.hasFlag(player, loc, flag);
    }

    /**
     * Send deny message with cooldown.
     */
    private void sendDenyMessage(Player player) {
        // Only the feedback is throttled: the caller has already cancelled the event, so a
        // suppressed message never lets the action through.
        if (!canSendMessage(player)) {
            return;
        }
        // Uses the generic denied text from config; the overload below takes a specific text such
        // as the PVP messages.
        ConfigManager.sendMessage(player, config.getMessage("protection.denied"));
        setMessageCooldown(player);
    }

    /**
     * Send the given deny message with cooldown.
     */
    private void sendDenyMessage(Player player, String message) {
        // Same gate and cooldown update as the default variant, so a PVP message and a generic
        // denial share one timer per player.
        if (!canSendMessage(player)) {
            return;
        }
        ConfigManager.sendMessage(player, message);
        setMessageCooldown(player);
    }

    /**
     * Check if player can receive message (cooldown).
     */
    private boolean canSendMessage(Player player) {
        UUID uuid = player.getUniqueId();
        // No entry means no message has been sent yet or cooldowns are disabled. Example: with a
        // stored expiry of 13000, messages stay blocked while the clock reads below 13000 and are
        // allowed again from 13000 on.
        Long expiry = messageCooldowns.get(uuid);
        if (expiry != null && System.currentTimeMillis() < expiry) {
            return false;
        }
        return true;
    }

    /**
     * Set message cooldown for player.
     */
    private void setMessageCooldown(Player player) {
        // A zero or negative configured cooldown stores nothing, so every denial then sends a
        // message. Example: with 3000 ms and a denial at time 10000, expiry becomes 13000 and a
        // second denial at 12000 stays silent.
        int cooldownMs = config.getDenyMessageCooldown();
        if (cooldownMs <= 0) {
            return;
        }
        long expiry = System.currentTimeMillis() + cooldownMs;
        messageCooldowns.put(player.getUniqueId(), expiry);
    }

    // ==================== Block Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Both block handlers return without any check when their protection toggle is off,
        // leaving the event untouched.
        if (!config.isBlockBreakProtected()) {
            return;
        }

        Player player = event.getPlayer();
        Location loc = event.getBlock().getLocation();

        // Uses the broken block's position, not the player's, so reaching into a claim from
        // outside is still checked.
        if (!hasFlag(player, loc, ClaimFlag.BLOCK_BREAK)) {
            event.setCancelled(true);
            sendDenyMessage(player);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!config.isBlockPlaceProtected()) {
            return;
        }

        Player player = event.getPlayer();
        Location loc = event.getBlock().getLocation();

        // BlockPlaceEvent reports the block being placed, so this is the claim the new block would
        // sit in.
        if (!hasFlag(player, loc, ClaimFlag.BLOCK_PLACE)) {
            event.setCancelled(true);
            sendDenyMessage(player);
        }
    }

    // ==================== Interaction Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Clicks on air carry no block and are ignored here, so bone meal or other items used
        // without a clicked block are never checked by this handler.
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }

        Player player = event.getPlayer();
        Material type = block.getType();
        Location loc = block.getLocation();

        // Dragon egg - guarded by the block break flag
        if (type == Material.DRAGON_EGG) {
            // Left and right clicks both make a dragon egg teleport, so either counts as breaking
            // it; any other action on the egg returns unchecked, and the egg never reaches the
            // later branches.
            if (event.getAction() == Action.LEFT_CLICK_BLOCK ||
                event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                if (!hasFlag(player, loc, ClaimFlag.BLOCK_BREAK)) {
                    event.setCancelled(true);
                    sendDenyMessage(player);
                }
            }
            return;
        }

        // Check basic interactions
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.PHYSICAL) {
            // Only right-clicks and physical actions continue; left-clicks on other blocks are
            // left to onBlockBreak.
            return;
        }

        // Handle PHYSICAL interactions (farmland trampling)
        if (event.getAction() == Action.PHYSICAL) {
            // Farmland trampling
            if (type == Material.FARMLAND && config.isBlockBreakProtected()) {
                // Trampling is gated by the block-break toggle rather than a toggle of its own,
                // and is cancelled without a message; every other physical action, such as
                // stepping on pressure plates, returns below unchecked.
                if (!hasFlag(player, loc, ClaimFlag.TRAMPLE_CROPS)) {
                    event.setCancelled(true);
                }
            }
            return;
        }

        // Check containers
        if (CONTAINERS.contains(type) && config.isContainerAccessProtected()) {
            // The category checks below return only when they deny; an allowed click falls
            // through, so the workstation switch and the bone meal check still run for the same
            // block.
            if (!hasFlag(player, loc, ClaimFlag.CONTAINER_ACCESS)) {
                event.setCancelled(true);
                sendDenyMessage(player);
                return;
            }
        }

        // Check doors
        if (DOORS.contains(type)) {
            // Doors, buttons and redstone have no config toggle and always apply.
            if (!hasFlag(player, loc, ClaimFlag.DOOR_ACCESS)) {
                event.setCancelled(true);
                sendDenyMessage(player);
                return;
            }
        }

        // Check buttons/levers
        if (BUTTONS_LEVERS.contains(type)) {
            if (!hasFlag(player, loc, ClaimFlag.BUTTON_LEVER)) {
                event.setCancelled(true);
                sendDenyMessage(player);
                return;
            }
        }

        // Check redstone
        if (REDSTONE.contains(type)) {
            if (!hasFlag(player, loc, ClaimFlag.REDSTONE_INTERACT)) {
                event.setCancelled(true);
                sendDenyMessage(player);
                return;
            }
        }

        // Check specific workstations
        switch (type) {
            // Furnaces
            case FURNACE, BLAST_FURNACE, SMOKER -> {
                // Furnaces share the container-access toggle with CONTAINERS but need their own
                // USE_FURNACE flag. The switch cases do not return after a denial, so the bone
                // meal check below still runs and a second message falls under the cooldown.
                if (config.isContainerAccessProtected() && !hasFlag(player, loc, ClaimFlag.USE_FURNACE)) {
                    event.setCancelled(true);
                    sendDenyMessage(player);
                }
            }

            // Anvils
            case ANVIL, CHIPPED_ANVIL, DAMAGED_ANVIL -> {
                // Anvils, enchanting tables, crafting stations, beacons, beds and respawn anchors
                // each use their own flag and have no config toggle.
                if (!hasFlag(player, loc, ClaimFlag.USE_ANVIL)) {
                    event.setCancelled(true);
                    sendDenyMessage(player);
                }
            }

            // Enchanting table
            case ENCHANTING_TABLE -> {
                if (!hasFlag(player, loc, ClaimFlag.USE_ENCHANT_TABLE)) {
                    event.setCancelled(true);
                    sendDenyMessage(player);
                }
            }

            // Crafting stations
            case CRAFTING_TABLE, CARTOGRAPHY_TABLE, FLETCHING_TABLE, 
                 GRINDSTONE, LOOM, SMITHING_TABLE, STONECUTTER -> {
                if (!hasFlag(player, loc, ClaimFlag.USE_CRAFTING)) {
                    event.setCancelled(true);
                    sendDenyMessage(player);
                }
            }

            // Beacon
            case BEACON -> {
                if (!hasFlag(player, loc, ClaimFlag.USE_BEACON)) {
                    event.setCancelled(true);
                    sendDenyMessage(player);
                }
            }

            // Beds
            case RED_BED, WHITE_BED, ORANGE_BED, MAGENTA_BED, LIGHT_BLUE_BED,
                 YELLOW_BED, LIME_BED, PINK_BED, GRAY_BED, LIGHT_GRAY_BED,
                 CYAN_BED, PURPLE_BED, BLUE_BED, BROWN_BED, GREEN_BED, BLACK_BED -> {
                // Right-clicking a bed is checked here, and lying down is checked again in
                // onPlayerBedEnter, both with USE_BED.
                if (!hasFlag(player, loc, ClaimFlag.USE_BED)) {
                    event.setCancelled(true);
                    sendDenyMessage(player);
                }
            }

            // Respawn anchor
            case RESPAWN_ANCHOR -> {
                if (!hasFlag(player, loc, ClaimFlag.USE_RESPAWN_ANCHOR)) {
                    event.setCancelled(true);
                    sendDenyMessage(player);
                }
            }

            // Harvest berries/vines
            case SWEET_BERRY_BUSH -> {
                // Picking sweet berries uses HARVEST_BERRIES, while cave vines fall under
                // FARM_CROPS like other harvesting.
                if (!hasFlag(player, loc, ClaimFlag.HARVEST_BERRIES)) {
                    event.setCancelled(true);
                    sendDenyMessage(player);
                }
            }
            case CAVE_VINES, CAVE_VINES_PLANT -> {
                if (!hasFlag(player, loc, ClaimFlag.FARM_CROPS)) {
                    event.setCancelled(true);
                    sendDenyMessage(player);
                }
            }
        }

        // Bonemeal check (item in hand)
        ItemStack item = player.getInventory().getItemInMainHand();
        // Reads the main hand only, so bone meal in the off hand is not matched here; the check
        // applies to any right-clicked block, not just crops.
        if (item.getType() == Material.BONE_MEAL) {
            if (!hasFlag(player, loc, ClaimFlag.USE_BONEMEAL)) {
                event.setCancelled(true);
                sendDenyMessage(player);
            }
        }
    }

    // ==================== Bucket Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Bucket use has no config toggle; the event's block is where liquid would be placed or
        // taken, and emptying and filling share USE_BUCKETS.
        Player player = event.getPlayer();
        Location loc = event.getBlock().getLocation();

        if (!hasFlag(player, loc, ClaimFlag.USE_BUCKETS)) {
            event.setCancelled(true);
            sendDenyMessage(player);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        Player player = event.getPlayer();
        Location loc = event.getBlock().getLocation();

        if (!hasFlag(player, loc, ClaimFlag.USE_BUCKETS)) {
            event.setCancelled(true);
            sendDenyMessage(player);
        }
    }

    // ==================== Entity Interaction Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        // When entity-interaction protection is off, none of the branches below run;
        // onAllayInteract still enforces ENTITY_INTERACT for allays regardless of this toggle.
        if (!config.isEntityInteractProtected()) {
            return;
        }

        Player player = event.getPlayer();
        Entity entity = event.getRightClicked();
        Location loc = entity.getLocation();

        // Villager
        if (entity instanceof Villager || entity instanceof WanderingTrader) {
            // Each specific branch returns after its check, so an entity is judged by one flag:
            // traders, armor stands, item frames, then breeding, then the generic ENTITY_INTERACT
            // fallback.
            if (!hasFlag(player, loc, ClaimFlag.VILLAGER_TRADE)) {
                event.setCancelled(true);
                sendDenyMessage(player);
            }
            return;
        }

        // Armor stands
        if (entity instanceof ArmorStand) {
            if (!hasFlag(player, loc, ClaimFlag.ARMOR_STAND)) {
                event.setCancelled(true);
                sendDenyMessage(player);
            }
            return;
        }

        // Item frames
        if (entity instanceof ItemFrame || entity instanceof GlowItemFrame) {
            if (!hasFlag(player, loc, ClaimFlag.ITEM_FRAME)) {
                event.setCancelled(true);
                sendDenyMessage(player);
            }
            return;
        }

        // Animal feeding/breeding
        if (entity instanceof Animals) {
            // An animal clicked with an item outside the breeding list, such as a lead or name
            // tag, is not returned here and falls through to the general ENTITY_INTERACT check.
            ItemStack item = player.getInventory().getItemInMainHand();
            // Check if it's a breeding item
            if (isBreedingItem(entity, item)) {
                if (!hasFlag(player, loc, ClaimFlag.BREED_ANIMALS)) {
                    event.setCancelled(true);
                    sendDenyMessage(player);
                }
                return;
            }
        }

        // General entity interaction
        if (!hasFlag(player, loc, ClaimFlag.ENTITY_INTERACT)) {
            event.setCancelled(true);
            sendDenyMessage(player);
        }
    }

    /**
     * Matches only the item type against a fixed list; the entity is not consulted, so wheat
     * counts as breeding for any animal. Food outside the list, for example fish or seagrass,
     * sends the click to ENTITY_INTERACT instead. A null item returns false.
     */
    private boolean isBreedingItem(Entity entity, ItemStack item) {
        if (item == null) {
            return false;
        }
        // Simplified check - common breeding items
        Material type = item.getType();
        return type == Material.WHEAT ||
               type == Material.CARROT ||
               type == Material.POTATO ||
               type == Material.BEETROOT ||
               type == Material.WHEAT_SEEDS ||
               type == Material.MELON_SEEDS ||
               type == Material.PUMPKIN_SEEDS ||
               type == Material.BEETROOT_SEEDS ||
               type == Material.GOLDEN_CARROT ||
               type == Material.GOLDEN_APPLE ||
               type == Material.HAY_BLOCK ||
               type == Material.APPLE ||
               type == Material.SWEET_BERRIES;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Resolves the responsible player: a direct hit, or a projectile whose shooter is a
        // player. Damage from mobs, explosions or non-player projectiles returns below unchecked.
        Entity damager = event.getDamager();
        Entity victim = event.getEntity();

        Player attacker = null;
        if (damager instanceof Player) {
            attacker = (Player) damager;
        } else if (damager instanceof Projectile projectile) {
            if (projectile.getShooter() instanceof Player) {
                attacker = (Player) projectile.getShooter();
            }
        }

        if (attacker == null) {
            return;
        }

        // PVP is judged at both positions, so a hit is cancelled if either the attacker or the
        // victim stands where PVP is off.
        Location victimLoc = victim.getLocation();
        Location attackerLoc = attacker.getLocation();

        // Player vs Player (PVP)
        if (victim instanceof Player && config.isPvpProtected()) {
            Player victimPlayer = (Player) victim;
            
            // Check attacker's location claim
            Claim attackerClaim = claimManager.getClaimAt(attackerLoc);
            // Inside a claim PVP follows the flag granted to VISITOR, whatever the attacker's own
            // role in that claim.
            if (attackerClaim != null) {
                // Check pvp flag for visitors
                if (!attackerClaim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.PVP)) {
                    event.setCancelled(true);
                    sendDenyMessage(attacker, config.getMessage("protection.pvp-disabled"));
                    return;
                }
            } else {
                // In wilderness - check world-specific pvp flag
                String worldName = attackerLoc.getWorld().getName();
                // A world without a PVP wilderness flag yields null and allows the hit; only an
                // explicit false cancels it. Example: attacker in wilderness with null, victim in
                // a claim whose visitors lack PVP, so the victim check cancels with the claim
                // message.
                Boolean wildernessPvp = wildernessManager.getFlag(worldName, ClaimFlag.PVP);
                if (wildernessPvp != null && !wildernessPvp) {
                    event.setCancelled(true);
                    sendDenyMessage(attacker, config.getMessage("wilderness.pvp-disabled"));
                    return;
                }
            }
            
            // Check victim's location claim
            Claim victimClaim = claimManager.getClaimAt(victimLoc);
            // Reached only when the attacker's side allowed the hit.
            if (victimClaim != null) {
                if (!victimClaim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.PVP)) {
                    event.setCancelled(true);
                    sendDenyMessage(attacker, config.getMessage("protection.pvp-disabled"));
                    return;
                }
            } else {
                // In wilderness - check world-specific pvp flag
                String worldName = victimLoc.getWorld().getName();
                Boolean wildernessPvp = wildernessManager.getFlag(worldName, ClaimFlag.PVP);
                if (wildernessPvp != null && !wildernessPvp) {
                    event.setCancelled(true);
                    sendDenyMessage(attacker, config.getMessage("wilderness.pvp-disabled"));
                    return;
                }
            }
        }

        // Entity damage (non-player, non-monster)
        if (config.isEntityDamageProtected()) {
            // PVP that passed both checks continues here, but player and Monster victims are
            // skipped, so attacks on monsters are never blocked by this handler.
            if (!(victim instanceof Player) && !(victim instanceof Monster)) {
                // Armor stands
                if (victim instanceof ArmorStand) {
                    // Armor stands and item frames are judged by their own flags instead of
                    // ENTITY_DAMAGE, each returning after its check.
                    if (!hasFlag(attacker, victimLoc, ClaimFlag.ARMOR_STAND)) {
                        event.setCancelled(true);
                        sendDenyMessage(attacker);
                    }
                    return;
                }

                // Item frames
                if (victim instanceof ItemFrame || victim instanceof GlowItemFrame) {
                    if (!hasFlag(attacker, victimLoc, ClaimFlag.ITEM_FRAME)) {
                        event.setCancelled(true);
                        sendDenyMessage(attacker);
                    }
                    return;
                }

                // Every other non-player, non-monster victim, such as animals or villagers, uses
                // ENTITY_DAMAGE at the victim's position, so shooting into a claim from outside is
                // still checked.
                if (!hasFlag(attacker, victimLoc, ClaimFlag.ENTITY_DAMAGE)) {
                    event.setCancelled(true);
                    sendDenyMessage(attacker);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerShearEntity(PlayerShearEntityEvent event) {
        Player player = event.getPlayer();
        Location loc = event.getEntity().getLocation();

        // Shearing and leashing are checked at the animal's position and have no config toggle.
        if (!hasFlag(player, loc, ClaimFlag.SHEAR_ANIMALS)) {
            event.setCancelled(true);
            sendDenyMessage(player);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerLeashEntity(PlayerLeashEntityEvent event) {
        Player player = event.getPlayer();
        Location loc = event.getEntity().getLocation();

        if (!hasFlag(player, loc, ClaimFlag.LEASH_ANIMALS)) {
            event.setCancelled(true);
            sendDenyMessage(player);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleDestroy(VehicleDestroyEvent event) {
        // Only direct player attackers are checked; vehicles destroyed by projectiles, mobs or
        // explosions are not handled here.
        if (!(event.getAttacker() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getAttacker();
        Location loc = event.getVehicle().getLocation();

        if (!hasFlag(player, loc, ClaimFlag.VEHICLE_DESTROY)) {
            event.setCancelled(true);
            sendDenyMessage(player);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakByEntityEvent event) {
        // Breaking any hanging entity, paintings included, uses ITEM_FRAME behind the
        // entity-damage toggle. Removal by a non-player, such as an arrow or explosion, is
        // allowed.
        if (!config.isEntityDamageProtected()) {
            return;
        }

        Entity remover = event.getRemover();
        if (!(remover instanceof Player)) {
            return;
        }

        Player player = (Player) remover;
        Location loc = event.getEntity().getLocation();

        if (!hasFlag(player, loc, ClaimFlag.ITEM_FRAME)) {
            event.setCancelled(true);
            sendDenyMessage(player);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingPlace(HangingPlaceEvent event) {
        // Only item frames are checked here; paintings go through onPaintingPlace, which handles
        // the same event without this config gate and uses BLOCK_PLACE.
        if (!config.isBlockPlaceProtected()) {
            return;
        }

        Player player = event.getPlayer();
        // Placement without a reported player is not checked.
        if (player == null) {
            return;
        }

        Location loc = event.getEntity().getLocation();

        if (event.getEntity() instanceof ItemFrame || event.getEntity() instanceof GlowItemFrame) {
            if (!hasFlag(player, loc, ClaimFlag.ITEM_FRAME)) {
                event.setCancelled(true);
                sendDenyMessage(player);
            }
        }
    }

    // ==================== Projectile Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        // Only player-shot projectiles are checked, at the player's position rather than the
        // landing spot, so a pearl thrown from outside into a claim is judged by where the thrower
        // stands.
        Projectile projectile = event.getEntity();
        if (!(projectile.getShooter() instanceof Player)) {
            return;
        }

        Player player = (Player) projectile.getShooter();
        Location loc = player.getLocation();

        // Ender pearl
        if (projectile instanceof EnderPearl) {
            // Ender pearls, eggs and thrown potions each have a flag; arrows, snowballs, tridents
            // and other projectiles launch unchecked.
            if (!hasFlag(player, loc, ClaimFlag.USE_ENDER_PEARL)) {
                event.setCancelled(true);
                sendDenyMessage(player);
            }
            return;
        }

        // Eggs
        if (projectile instanceof Egg) {
            if (!hasFlag(player, loc, ClaimFlag.THROW_EGGS)) {
                event.setCancelled(true);
                sendDenyMessage(player);
            }
            return;
        }

        // Potions
        if (projectile instanceof ThrownPotion) {
            if (!hasFlag(player, loc, ClaimFlag.THROW_POTIONS)) {
                event.setCancelled(true);
                sendDenyMessage(player);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // Only consumable-effect teleports, the cause chorus fruit produces, are checked, and
        // against the destination rather than the origin; pearl landings and command teleports
        // pass through.
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.CONSUMABLE_EFFECT) {
            Player player = event.getPlayer();
            Location to = event.getTo();
            if (to == null) {
                return;
            }

            if (!hasFlag(player, to, ClaimFlag.USE_CHORUS_FRUIT)) {
                event.setCancelled(true);
                sendDenyMessage(player);
            }
        }
    }

    // ==================== Explosion Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Explosions are not cancelled outright; blocks are removed from the event's block list,
        // so the blast still happens but spares protected blocks.
        if (!config.isExplosionProtected()) {
            return;
        }

        Entity entity = event.getEntity();

        // Determine which flag applies
        ClaimFlag relevantFlag = null;
        // Maps the exploding entity to a flag: TNT and TNT minecarts, creepers, withers and wither
        // skulls, and fireballs. Any other type, such as an end crystal, leaves the flag null.
        EntityType type = entity.getType();
        
        if (type == EntityType.TNT || type == EntityType.TNT_MINECART) {
            relevantFlag = ClaimFlag.TNT_DAMAGE;
        } else if (type == EntityType.CREEPER) {
            relevantFlag = ClaimFlag.CREEPER_DAMAGE;
        } else if (type == EntityType.WITHER || type == EntityType.WITHER_SKULL) {
            relevantFlag = ClaimFlag.WITHER_DAMAGE;
        } else if (type == EntityType.FIREBALL) {
            relevantFlag = ClaimFlag.GHAST_DAMAGE;
        }

        String worldName = event.getLocation().getWorld().getName();

        // Filter blocks based on flags
        Iterator<Block> iter = event.blockList().iterator();
        while (iter.hasNext()) {
            Block block = iter.next();
            // Each block is judged by its own claim, so a blast on a border can destroy the
            // wilderness side while sparing the claimed side.
            Claim claim = claimManager.getClaimAt(block.getLocation());

            if (claim != null) {
                // Check if visitors can damage with this explosion type
                if (relevantFlag == null || !claim.getPermissions().hasFlag(ClaimRole.VISITOR, relevantFlag)) {
                    // In a claim a null flag always protects the block, so unmapped explosions
                    // never break claimed blocks.
                    iter.remove();
                }
            } else {
                // Check wilderness flag
                if (relevantFlag != null) {
                    // In wilderness an unmapped explosion always proceeds, and a mapped one is
                    // stopped only where the world flag is explicitly false; a null world flag
                    // leaves the block in the list.
                    Boolean wildernessFlag = wildernessManager.getFlag(worldName, relevantFlag);
                    if (wildernessFlag != null && !wildernessFlag) {
                        iter.remove();
                    }
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Block-sourced explosions, such as beds or respawn anchors set off in the wrong
        // dimension, reuse TNT_DAMAGE; wilderness blocks are never removed by this handler.
        if (!config.isExplosionProtected()) {
            return;
        }

        Iterator<Block> iter = event.blockList().iterator();
        while (iter.hasNext()) {
            Block block = iter.next();
            Claim claim = claimManager.getClaimAt(block.getLocation());

            // Block explosions (beds, anchors) - TNT flag
            if (claim != null && !claim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.TNT_DAMAGE)) {
                iter.remove();
            }
        }
    }

    // ==================== Fire Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockIgnite(BlockIgniteEvent event) {
        // Both ignite checks sit behind the fire-spread toggle, so flint and steel is unchecked
        // when that toggle is off. Other ignite causes, such as lava or lightning, are never
        // cancelled here.
        if (!config.isFireSpreadProtected()) {
            return;
        }

        if (event.getCause() == BlockIgniteEvent.IgniteCause.SPREAD) {
            // Spread is judged by the claim being ignited and protects only claimed blocks;
            // wilderness fire spreads freely.
            Claim claim = claimManager.getClaimAt(event.getBlock().getLocation());
            if (claim != null && !claim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.FIRE_SPREAD)) {
                event.setCancelled(true);
            }
        }

        if (event.getCause() == BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL) {
            Player player = event.getPlayer();
            // Without a player attached to the ignition nothing is checked.
            if (player != null && !hasFlag(player, event.getBlock().getLocation(), ClaimFlag.USE_FLINT_STEEL)) {
                event.setCancelled(true);
                sendDenyMessage(player);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBurn(BlockBurnEvent event) {
        if (!config.isFireSpreadProtected()) {
            return;
        }

        Claim claim = claimManager.getClaimAt(event.getBlock().getLocation());
        // Blocks inside a claim whose visitors lack FIRE_SPREAD do not burn; wilderness blocks do.
        if (claim != null && !claim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.FIRE_SPREAD)) {
            event.setCancelled(true);
        }
    }

    // ==================== Piston Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (!config.isPistonProtected()) {
            return;
        }

        // Claims are compared as object references, with null standing for wilderness, so a
        // wilderness piston may move wilderness blocks and a claimed piston may move blocks only
        // within its own claim.
        Block piston = event.getBlock();
        Claim pistonClaim = claimManager.getClaimAt(piston.getLocation());

        // Any single block that fails cancels the whole extension, not just that block.
        for (Block block : event.getBlocks()) {
            Claim blockClaim = claimManager.getClaimAt(block.getLocation());

            // Check if pushing across claim boundaries
            if (pistonClaim != blockClaim) {
                event.setCancelled(true);
                return;
            }

            // Check destination
            Location dest = block.getRelative(event.getDirection()).getLocation();
            // Each block's next position must also share its claim, which stops pushing into a
            // neighbour or out to wilderness. With no blocks to push the loop does nothing and the
            // extension proceeds.
            Claim destClaim = claimManager.getClaimAt(dest);

            if (blockClaim != destClaim) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (!config.isPistonProtected()) {
            return;
        }

        Block piston = event.getBlock();
        Claim pistonClaim = claimManager.getClaimAt(piston.getLocation());

        // Retraction compares only the pulled blocks' current positions with the piston's claim;
        // their destinations are not looked up.
        for (Block block : event.getBlocks()) {
            Claim blockClaim = claimManager.getClaimAt(block.getLocation());

            if (pistonClaim != blockClaim) {
                event.setCancelled(true);
                return;
            }
        }
    }

    // ==================== Liquid Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockFromTo(BlockFromToEvent event) {
        // Only flow from wilderness into a claim is checked, using the target claim's visitor
        // LIQUID_FLOW flag. Flow within a claim, between two claims or from a claim into
        // wilderness is allowed. Dragon egg teleports fire this same event and are judged again in
        // onDragonEggTeleport.
        Block from = event.getBlock();
        Block to = event.getToBlock();

        Claim fromClaim = claimManager.getClaimAt(from.getLocation());
        Claim toClaim = claimManager.getClaimAt(to.getLocation());

        // Liquid flowing from wilderness into a claim depends on the claim's flag
        if (fromClaim == null && toClaim != null) {
            if (!toClaim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.LIQUID_FLOW)) {
                event.setCancelled(true);
            }
        }
    }

    // ==================== Item Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        // Drops are checked where the player stands, not where the item lands.
        Player player = event.getPlayer();
        Location loc = player.getLocation();

        if (!hasFlag(player, loc, ClaimFlag.DROP_ITEMS)) {
            event.setCancelled(true);
            sendDenyMessage(player);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerPickupItem(PlayerAttemptPickupItemEvent event) {
        Player player = event.getPlayer();
        // Checked at the item's position, and denied silently.
        Location loc = event.getItem().getLocation();

        if (!hasFlag(player, loc, ClaimFlag.PICKUP_ITEMS)) {
            event.setCancelled(true);
            // Don't send message for pickup (can be spammy)
        }
    }

    // ==================== Vehicle Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleCreate(VehicleCreateEvent event) {
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPlace(EntityPlaceEvent event) {
        // Placement without a player is ignored. Vehicle is tested first, so minecarts and boats
        // use VEHICLE_PLACE, while end crystals count as ordinary block placement.
        Player player = event.getPlayer();
        if (player == null) {
            return;
        }

        Entity entity = event.getEntity();
        Location loc = entity.getLocation();

        if (entity instanceof Vehicle) {
            if (!hasFlag(player, loc, ClaimFlag.VEHICLE_PLACE)) {
                event.setCancelled(true);
                sendDenyMessage(player);
            }
        } else if (entity instanceof ArmorStand) {
            if (!hasFlag(player, loc, ClaimFlag.ARMOR_STAND)) {
                event.setCancelled(true);
                sendDenyMessage(player);
            }
        } else if (entity instanceof EnderCrystal) {
            if (!hasFlag(player, loc, ClaimFlag.BLOCK_PLACE)) {
                event.setCancelled(true);
                sendDenyMessage(player);
            }
        }
    }

    // ==================== Mob Spawn Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // The wither branch runs before the natural-spawn filter, so a BUILD_WITHER spawn never
        // reaches the type-based spawn flags.
        Location loc = event.getLocation();
        String worldName = loc.getWorld().getName();
        LivingEntity entity = event.getEntity();

        // Wither boss spawn
        if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.BUILD_WITHER) {
            Claim claim = claimManager.getClaimAt(loc);
            // Any claim cancels the wither build when explosion protection is on, with no
            // per-claim flag; in wilderness the build is allowed.
            if (claim != null && config.isExplosionProtected()) {
                // Always cancel wither in claims with explosion protection
                event.setCancelled(true);
            }
            return;
        }

        // Natural spawns
        if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NATURAL &&
            event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.DEFAULT) {
            // Only NATURAL and DEFAULT spawns are filtered; spawners, spawn eggs, breeding and
            // other reasons pass untouched.
            return;
        }

        Claim claim = claimManager.getClaimAt(loc);

        // Determine spawn flag based on entity type
        ClaimFlag relevantFlag = null;
        // Slimes and phantoms are listed explicitly beside Monster; entities in neither group get
        // no flag and always spawn.
        if (entity instanceof Monster || entity instanceof Slime || entity instanceof Phantom) {
            relevantFlag = ClaimFlag.MONSTER_SPAWN;
        } else if (entity instanceof Animals || entity instanceof WaterMob) {
            relevantFlag = ClaimFlag.ANIMAL_SPAWN;
        }

        if (relevantFlag != null) {
            if (claim != null) {
                // Check if spawning is allowed
                if (!claim.getPermissions().hasFlag(ClaimRole.VISITOR, relevantFlag)) {
                    event.setCancelled(true);
                }
            } else {
                // Check wilderness flag
                Boolean wildernessFlag = wildernessManager.getFlag(worldName, relevantFlag);
                
                // A world with no flag set yields null and allows the spawn; only an explicit
                // false blocks it.
                if (wildernessFlag != null && !wildernessFlag) {
                    event.setCancelled(true);
                }
            }
        }
    }

    // ==================== Crop Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerHarvestBlock(PlayerHarvestBlockEvent event) {
        // Covers harvesting that yields items without breaking the block, judged by FARM_CROPS at
        // the harvested block.
        Player player = event.getPlayer();
        Location loc = event.getHarvestedBlock().getLocation();

        if (!hasFlag(player, loc, ClaimFlag.FARM_CROPS)) {
            event.setCancelled(true);
            sendDenyMessage(player);
        }
    }

    // ==================== Block Form/Spread Events (for default-deny) ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityBlockForm(EntityBlockFormEvent event) {
        // Only forms caused by a player, such as frost walker ice, are checked; wilderness returns
        // before any flag lookup, and inside a claim the player needs BLOCK_PLACE.
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getEntity();
        Location loc = event.getBlock().getLocation();
        Claim claim = claimManager.getClaimAt(loc);

        if (claim == null) {
            return; // Wilderness allowed
        }

        // Check default-deny/flag-based protection
        if (!hasFlag(player, loc, ClaimFlag.BLOCK_PLACE)) {
            event.setCancelled(true);
            // No message for block form (too spammy)
        }
    }

    // ==================== Sign Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();
        Location loc = event.getBlock().getLocation();

        // Editing sign text counts as placing and needs BLOCK_PLACE, without the block-place
        // toggle that gates onBlockPlace.
        if (!hasFlag(player, loc, ClaimFlag.BLOCK_PLACE)) {
            event.setCancelled(true);
            sendDenyMessage(player);
        }
    }

    // ==================== Lectern Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerTakeLecternBook(PlayerTakeLecternBookEvent event) {
        Player player = event.getPlayer();
        // Taking a lectern's book uses CONTAINER_ACCESS, but without the container-access toggle
        // that gates CONTAINERS in onPlayerInteract.
        Location loc = event.getLectern().getLocation();

        // Use container access flag for lecterns
        if (!hasFlag(player, loc, ClaimFlag.CONTAINER_ACCESS)) {
            event.setCancelled(true);
            sendDenyMessage(player);
        }
    }

    // ==================== Block Spread Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockSpread(BlockSpreadEvent event) {
        Block source = event.getSource();
        Block target = event.getBlock();

        // Checks run in order fire, sculk, general; the first two return on cancel and judge only
        // the target claim's visitor flag, not the source.
        Claim sourceClaim = claimManager.getClaimAt(source.getLocation());
        Claim targetClaim = claimManager.getClaimAt(target.getLocation());

        // Fire spread protection
        if (event.getNewState().getType() == Material.FIRE) {
            // Fire spreading into a claim whose visitors lack FIRE_SPREAD is stopped whatever the
            // source claim.
            if (targetClaim != null && !targetClaim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.FIRE_SPREAD)) {
                event.setCancelled(true);
                return;
            }
        }

        // Sculk spread protection
        if (source.getType().name().contains("SCULK")) {
            // Sculk is recognised by the source material's name containing SCULK rather than a
            // fixed list of types.
            if (targetClaim != null && !targetClaim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.SCULK_SPREAD)) {
                event.setCancelled(true);
                return;
            }
        }

        // General: block spread across claim boundaries from wilderness
        if (sourceClaim == null && targetClaim != null) {
            // Any other spread from wilderness into a claim, such as grass or vines, is cancelled
            // with no flag to allow it; spread inside a claim, between claims or out to wilderness
            // is allowed.
            event.setCancelled(true);
        }
    }

    // ==================== Enderman/Mob Grief ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        Entity entity = event.getEntity();
        Location loc = event.getBlock().getLocation();
        // Wilderness returns first, so every rule below applies only inside claims.
        Claim claim = claimManager.getClaimAt(loc);

        if (claim == null) {
            return; // Wilderness allowed
        }

        // In admin claims, block all entity block changes except falling blocks
        if (claim.isAdminClaim()) {
            // In admin claims every entity except falling blocks is stopped, before any of the
            // flag checks below.
            if (entity.getType() == EntityType.FALLING_BLOCK) {
                // Allow falling blocks that are about to land here
                return;
            }
            event.setCancelled(true);
            return;
        }

        // Enderman grief
        if (entity.getType() == EntityType.ENDERMAN) {
            // Outside admin claims, endermen and withers follow their visitor flags, silverfish
            // and ravagers are always stopped, and sheep, villagers, zombies and rabbits follow
            // MOB_GRIEFING. Any other entity type reaches the end of the method and is allowed.
            if (!claim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.ENDERMAN_GRIEF)) {
                event.setCancelled(true);
            }
            return;
        }

        // Silverfish
        if (entity.getType() == EntityType.SILVERFISH) {
            // Silverfish block changes have no flag and are always blocked in claims.
            event.setCancelled(true);
            return;
        }

        // Wither
        if (entity.getType() == EntityType.WITHER || entity.getType() == EntityType.WITHER_SKULL) {
            if (!claim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.WITHER_DAMAGE)) {
                event.setCancelled(true);
            }
            return;
        }

        // Ravager
        if (entity.getType() == EntityType.RAVAGER) {
            // Ravagers always destroy blocks - cancel in claims
            event.setCancelled(true);
            return;
        }

        // Sheep, villagers, zombies and rabbits
        if (entity.getType() == EntityType.SHEEP ||
            entity.getType() == EntityType.VILLAGER ||
            entity.getType() == EntityType.ZOMBIE ||
            entity.getType() == EntityType.RABBIT) {
            // These entities "grief" blocks
            if (!claim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.MOB_GRIEFING)) {
                event.setCancelled(true);
            }
            return;
        }
    }

    // ==================== Sponge Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpongeAbsorb(SpongeAbsorbEvent event) {
        // Removing entries from the event's block list spares those blocks while the sponge still
        // absorbs the rest.
        Block sponge = event.getBlock();
        Claim spongeClaim = claimManager.getClaimAt(sponge.getLocation());

        // Check each absorbed block
        event.getBlocks().removeIf(blockState -> {
            Claim blockClaim = claimManager.getClaimAt(blockState.getLocation());
            
            // If sponge and block are in different claims (or one is wilderness), remove from absorb list
            if (spongeClaim == null && blockClaim != null) {
                return true; // Don't absorb blocks from claims with wilderness sponge
            }
            // Example: a sponge in claim 5 beside water in claim 7 keeps that water; the same
            // sponge beside wilderness water absorbs it, since only claimed blocks can be spared.
            // A wilderness sponge spares every claimed block.
            if (spongeClaim != null && blockClaim != null && spongeClaim.getId() != blockClaim.getId()) {
                return true; // Don't absorb blocks from different claims
            }
            return false;
        });
    }

    // ==================== Inventory Move Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        // Hopper/dropper moving items - check if they're crossing claim boundaries
        Location srcLoc = event.getSource().getLocation();
        // Inventories not tied to a block can report a null location, and such transfers are not
        // checked.
        Location destLoc = event.getDestination().getLocation();

        if (srcLoc == null || destLoc == null) {
            return;
        }

        // Items may enter a claim from wilderness or move within one claim, but may not leave a
        // claim for wilderness or another claim. Example: a wilderness hopper under a claimed
        // chest is blocked, while a claimed hopper under a wilderness chest may pull.
        Claim srcClaim = claimManager.getClaimAt(srcLoc);
        Claim destClaim = claimManager.getClaimAt(destLoc);

        // If moving from claim to wilderness, block it
        if (srcClaim != null && destClaim == null) {
            event.setCancelled(true);
            return;
        }

        // If moving across different claims, block it
        if (srcClaim != null && destClaim != null && srcClaim.getId() != destClaim.getId()) {
            event.setCancelled(true);
        }
    }

    // ==================== Armor Stand Manipulation ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        Player player = event.getPlayer();
        // Changing armor stand equipment is checked with ARMOR_STAND at the stand, independent of
        // the entity-interact toggle.
        Location loc = event.getRightClicked().getLocation();

        if (!hasFlag(player, loc, ClaimFlag.ARMOR_STAND)) {
            event.setCancelled(true);
            sendDenyMessage(player);
        }
    }

    // ==================== Dispenser Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockDispense(BlockDispenseEvent event) {
        Block dispenser = event.getBlock();
        // The target is the block directly in front, found by adding the facing direction's unit
        // vector to the dispenser's location; the block data must be a Dispenser so its facing can
        // be read.
        Location target = dispenser.getLocation().add(
            ((Dispenser) dispenser.getBlockData()).getFacing().getDirection()
        );

        // Unlike the hopper rules, dispensing from a claim into wilderness is allowed, while
        // wilderness into a claim or one claim into another is cancelled.
        Claim dispenserClaim = claimManager.getClaimAt(dispenser.getLocation());
        Claim targetClaim = claimManager.getClaimAt(target);

        // If dispensing from wilderness into a claim, block it
        if (dispenserClaim == null && targetClaim != null) {
            event.setCancelled(true);
            return;
        }

        // If dispensing across different claims, block it
        if (dispenserClaim != null && targetClaim != null && dispenserClaim.getId() != targetClaim.getId()) {
            event.setCancelled(true);
        }
    }

    // ==================== Bed Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerBedEnter(PlayerBedEnterEvent event) {
        Player player = event.getPlayer();
        Location loc = event.getBed().getLocation();

        // Fires when the player actually lies down, separate from the right-click check in
        // onPlayerInteract.
        if (!hasFlag(player, loc, ClaimFlag.USE_BED)) {
            event.setCancelled(true);
            sendDenyMessage(player);
        }
    }

    // ==================== Lightning Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLightningStrike(LightningStrikeEvent event) {
        // Wilderness strikes proceed; admin claims stop every cause; ordinary claims always stop
        // trident strikes and let WEATHER_THUNDER decide weather strikes. Other causes, such as
        // commands, are allowed in ordinary claims.
        Location loc = event.getLightning().getLocation();
        Claim claim = claimManager.getClaimAt(loc);

        if (claim == null) {
            return; // Wilderness allowed
        }

        // Admin claims: always cancel (including trident/weather)
        if (claim.isAdminClaim()) {
            event.setCancelled(true);
            return;
        }

        // Trident lightning always blocked in any claim
        if (event.getCause() == LightningStrikeEvent.Cause.TRIDENT) {
            event.setCancelled(true);
            return;
        }

        // Weather lightning - check flag
        if (event.getCause() == LightningStrikeEvent.Cause.WEATHER) {
            if (!claim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.WEATHER_THUNDER)) {
                event.setCancelled(true);
            }
        }
    }

    // ==================== Bell Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBellRing(BellRingEvent event) {
        Entity entity = event.getEntity();
        // Only bells rung directly by a player are checked, as a BUTTON_LEVER action.
        if (!(entity instanceof Player player)) {
            return; // Non-player bell rings (projectiles) allowed
        }

        Location loc = event.getBlock().getLocation();

        // Bell is a lever-like interaction
        if (!hasFlag(player, loc, ClaimFlag.BUTTON_LEVER)) {
            event.setCancelled(true);
            sendDenyMessage(player);
        }
    }

    // ==================== Block Receive Game (Redstone/Sculk) ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockReceiveGame(BlockReceiveGameEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof Player player)) {
            return; // Non-player signals allowed (mobs, projectiles)
        }

        Location loc = event.getBlock().getLocation();
        Claim claim = claimManager.getClaimAt(loc);

        if (claim == null) {
            return; // Wilderness allowed
        }

        // Check if player has trust or is owner/trusted
        if (!claim.hasRoleAtLeast(player.getUniqueId(), ClaimRole.VISITOR)) {
            // The event is cancelled only when all three hold: the player lacks at least VISITOR
            // role per hasRoleAtLeast, lacks the bypass permission, and the claim is an admin
            // claim; in ordinary claims it always proceeds.
            if (!player.hasPermission("horizonsclaims.bypass") && claim.isAdminClaim()) {
                event.setCancelled(true);
            }
        }
    }

    // ==================== Leaf Decay ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLeavesDecay(LeavesDecayEvent event) {
        Location loc = event.getBlock().getLocation();
        Claim claim = claimManager.getClaimAt(loc);

        // Leaf decay, crop growth and structure growth follow the claim's visitor flags; in
        // wilderness they are never affected.
        if (claim != null && !claim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.LEAF_DECAY)) {
            event.setCancelled(true);
        }
    }

    // ==================== Block Grow ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockGrow(BlockGrowEvent event) {
        Location loc = event.getBlock().getLocation();
        Claim claim = claimManager.getClaimAt(loc);

        if (claim != null && !claim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.CROP_GROW)) {
            event.setCancelled(true);
        }
    }

    // ==================== Structure Grow ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onStructureGrow(StructureGrowEvent event) {
        Location loc = event.getLocation();
        Claim claim = claimManager.getClaimAt(loc);

        // A structure rooted in wilderness is not checked at all, so only growth starting inside a
        // claim is limited.
        if (claim != null) {
            if (!claim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.CROP_GROW)) {
                event.setCancelled(true);
                return;
            }
            
            // Check if tree grows into another claim
            for (BlockState state : event.getBlocks()) {
                // Once the root claim allows growth, any block that would land in a different
                // claim cancels the whole structure; blocks landing in wilderness are allowed.
                Claim blockClaim = claimManager.getClaimAt(state.getLocation());
                if (blockClaim != null && blockClaim.getId() != claim.getId()) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }

    // ==================== Block Form (Snow, Ice) ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockForm(BlockFormEvent event) {
        Location loc = event.getBlock().getLocation();
        Claim claim = claimManager.getClaimAt(loc);

        if (claim == null) {
            return; // Wilderness allowed
        }

        // Snow layers and snow blocks use SNOW_FORM and the four ice types use ICE_FORM; any other
        // formation inside a claim is allowed.
        Material newType = event.getNewState().getType();

        // Snow formation
        if (newType == Material.SNOW || newType == Material.SNOW_BLOCK) {
            if (!claim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.SNOW_FORM)) {
                event.setCancelled(true);
            }
            return;
        }

        // Ice formation - this is for ClaimFlag.ICE_FORM, not BLOCK_PLACE
        if (newType == Material.ICE || newType == Material.FROSTED_ICE ||
            newType == Material.PACKED_ICE || newType == Material.BLUE_ICE) {
            if (!claim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.ICE_FORM)) {
                event.setCancelled(true);
            }
            return;
        }
    }

    // ==================== Dragon Egg Teleport ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDragonEggTeleport(BlockFromToEvent event) {
        // Handles the same BlockFromToEvent as the liquid handler but acts only on dragon egg
        // teleports.
        if (event.getBlock().getType() != Material.DRAGON_EGG) {
            return;
        }

        Location from = event.getBlock().getLocation();
        Location to = event.getToBlock().getLocation();

        // The two tests together cancel unless both ends share a claim or both are wilderness.
        // Example: an egg in claim 3 jumping to wilderness trips the first; one jumping from
        // wilderness into claim 3 trips the second.
        Claim fromClaim = claimManager.getClaimAt(from);
        Claim toClaim = claimManager.getClaimAt(to);

        // Block dragon egg teleport in/out of claims
        if (fromClaim != null && (toClaim == null || toClaim.getId() != fromClaim.getId())) {
            event.setCancelled(true);
        }
        if (toClaim != null && (fromClaim == null || fromClaim.getId() != toClaim.getId())) {
            event.setCancelled(true);
        }
    }

    // ==================== Bee Hive/Nest Honey Extraction ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteractBeeHive(PlayerInteractEvent event) {
        // Handles the same PlayerInteractEvent as onPlayerInteract; because of ignoreCancelled,
        // whichever handler runs second is skipped once the first has cancelled.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }

        Material type = block.getType();
        if (type != Material.BEEHIVE && type != Material.BEE_NEST) {
            return;
        }

        Player player = event.getPlayer();
        // getItem gives the item in the hand used for this click, unlike the main-hand read for
        // bone meal; bottles and shears both count as container access.
        ItemStack item = event.getItem();

        // Check if trying to extract honey/honeycomb
        if (item != null && (item.getType() == Material.GLASS_BOTTLE || item.getType() == Material.SHEARS)) {
            if (!hasFlag(player, block.getLocation(), ClaimFlag.CONTAINER_ACCESS)) {
                event.setCancelled(true);
                sendDenyMessage(player);
            }
        }
    }

    // ==================== Painting Place ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPaintingPlace(HangingPlaceEvent event) {
        // Paintings are checked with BLOCK_PLACE at the block they hang on, and unlike item frames
        // without the block-place toggle.
        if (!(event.getEntity() instanceof Painting)) {
            return;
        }

        Player player = event.getPlayer();
        if (player == null) {
            return;
        }

        Location loc = event.getBlock().getLocation();

        if (!hasFlag(player, loc, ClaimFlag.BLOCK_PLACE)) {
            event.setCancelled(true);
            sendDenyMessage(player);
        }
    }

    // ==================== Raid Trigger ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRaidTrigger(RaidTriggerEvent event) {
        // Any claim blocks a raid outright with no flag; raids outside claims start normally.
        Location loc = event.getRaid().getLocation();
        Claim claim = claimManager.getClaimAt(loc);

        if (claim != null) {
            event.setCancelled(true);
        }
    }

    // ==================== Block Fade (Ice/Snow Melt, Coral Die) ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockFade(BlockFadeEvent event) {
        Location loc = event.getBlock().getLocation();
        Claim claim = claimManager.getClaimAt(loc);

        // Fading is prevented only in admin claims: coral by material name, snow and ice by exact
        // type; in ordinary claims every fade proceeds.
        if (claim == null) {
            return; // Wilderness allowed
        }

        // Admin claims: prevent coral, snow and ice from fading
        if (claim.isAdminClaim()) {
            Material type = event.getBlock().getType();
            // Prevent coral from dying
            if (type.name().contains("CORAL")) {
                event.setCancelled(true);
                return;
            }
            // Prevent snow/ice melting
            if (type == Material.SNOW || type == Material.ICE) {
                event.setCancelled(true);
                return;
            }
        }
    }

    // ==================== Vehicle Damage ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleDamage(VehicleDamageEvent event) {
        // Only care about explosive minecarts - normal vehicle damage is handled by onVehicleDestroy
        if (!(event.getVehicle() instanceof ExplosiveMinecart)) {
            // Only explosive minecarts matter here; damage is cancelled only when it has an
            // attacker, and only a player attacker gets a message.
            return;
        }

        Location loc = event.getVehicle().getLocation();
        Claim claim = claimManager.getClaimAt(loc);

        if (claim != null && !claim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.TNT_DAMAGE)) {
            // TNT minecart damage
            if (event.getAttacker() != null) {
                event.setCancelled(true);
                if (event.getAttacker() instanceof Player) {
                    sendDenyMessage((Player) event.getAttacker());
                }
            }
        }
    }

    // ==================== Warden/Allay Events ====================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onWardenSpawn(CreatureSpawnEvent event) {
        // Compared by type name and checked for every spawn reason, so a warden spawn in a claim
        // is judged by WARDEN_SPAWN even where onCreatureSpawn also sees it.
        if (!event.getEntityType().name().equals("WARDEN")) {
            return;
        }

        Location loc = event.getLocation();
        Claim claim = claimManager.getClaimAt(loc);

        if (claim != null && !claim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.WARDEN_SPAWN)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAllayDamage(EntityDamageByEntityEvent event) {
        // Handles the same event as onEntityDamageByEntity, which already covers player attacks on
        // allays when the entity-damage toggle is on; this handler applies without the toggle and
        // also covers damage from non-player entities.
        if (!event.getEntity().getType().name().equals("ALLAY")) {
            return;
        }

        Location loc = event.getEntity().getLocation();
        Claim claim = claimManager.getClaimAt(loc);

        if (claim == null) {
            return;
        }

        Player attacker = null;
        if (event.getDamager() instanceof Player) {
            attacker = (Player) event.getDamager();
        } else if (event.getDamager() instanceof Projectile projectile) {
            if (projectile.getShooter() instanceof Player) {
                attacker = (Player) projectile.getShooter();
            }
        }

        if (attacker != null) {
            if (!hasFlag(attacker, loc, ClaimFlag.ENTITY_DAMAGE)) {
                event.setCancelled(true);
                sendDenyMessage(attacker);
            }
        } else {
            // Non-player damage (explosion, etc.) - prevent in claims
            if (!claim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.ENTITY_DAMAGE)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAllayInteract(PlayerInteractEntityEvent event) {
        // Allay item giving requires ENTITY_INTERACT permission
        if (!event.getRightClicked().getType().name().equals("ALLAY")) {
            return;
        }

        // Checked even when entity-interaction protection is off; if onPlayerInteractEntity has
        // already cancelled the click, this handler is skipped.
        Player player = event.getPlayer();
        Location loc = event.getRightClicked().getLocation();

        if (!hasFlag(player, loc, ClaimFlag.ENTITY_INTERACT)) {
            event.setCancelled(true);
            sendDenyMessage(player);
        }
    }

    // ==================== Cooldown Cleanup ====================

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Removes the cooldown entry so the map holds only online players; a rejoining player
        // starts with no cooldown.
        messageCooldowns.remove(event.getPlayer().getUniqueId());
    }
}
