/*
 * Shows claim selections and borders to a single player through client-side fake blocks sent with
 * sendBlockChange, particles, sounds and an action-bar preview, without touching the real world.
 * Per-player state lives in concurrent maps keyed by UUID: the faked locations, a pending first
 * corner and the repeating tasks that keep visuals alive. showFirstCorner marks a diamond corner
 * and starts a corner effect and a size/cost preview. showClaimSuccess, showClaimFailure and
 * showClaimBorder clear old visuals, draw edge blocks through showBorderBlocks and start timed
 * particle tasks. Restoring resends each location's live block data twice, once at once and again
 * two ticks later, and glow entities from GlowEntityManager are added and removed alongside when
 * that manager is present.
 */
package de.jalvinix.claims.utils;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.managers.ConfigManager;
import de.jalvinix.claims.models.Claim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ClaimVisualizer {

    private final HorizonsClaims plugin;
    private final ConfigManager config;
    
    /**
     * Per player, each faked block location and the real material it had when first faked;
     * putIfAbsent keeps that first value when a spot is faked again. Restoring reads only the keys
     * and resends live block data. Teardown removes the inner map as a whole, so a later
     * showFakeBlock creates a fresh map object, which showClaimBorder relies on.
     */
    private final Map<UUID, Map<Location, Material>> fakeBlocks = new ConcurrentHashMap<>();
    private final Map<UUID, BukkitTask> visualizationTasks = new ConcurrentHashMap<>();
    /**
     * A list, because showClaimBorderWithBlocks and showPreviewBorderWithBlocks add a task without
     * cancelling earlier ones, so several border timers can run for one player.
     */
    private final Map<UUID, List<BukkitTask>> borderTasks = new ConcurrentHashMap<>();
    /**
     * Block-aligned corner of a selection in progress. The corner effect and action-bar tasks poll
     * this map each run and stop themselves once the entry is gone.
     */
    private final Map<UUID, Location> firstCorners = new ConcurrentHashMap<>();
    private final Map<UUID, BukkitTask> actionBarTasks = new ConcurrentHashMap<>();

    public ClaimVisualizer(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
    }

    /**
     * Can return null; every caller here checks before use.
     */
    private GlowEntityManager getGlowManager() {
        return plugin.getGlowEntityManager();
    }

    public void showFakeBlock(Player player, Location location, Material material) {
        // getBlock().getLocation() snaps to whole block coordinates with zero yaw and pitch, so a
        // hit at 10.7, 64.2, -3.4 becomes the key 10, 64, -4 and matches keys built the same way
        // elsewhere.
        Location blockLoc = location.getBlock().getLocation();
        fakeBlocks.computeIfAbsent(player.getUniqueId(), k -> new HashMap<>()).putIfAbsent(blockLoc, blockLoc.getBlock().getType());
        // Only this player's client sees the change; the server block is unchanged, which is why
        // restoring resends the real data.
        player.sendBlockChange(blockLoc, material.createBlockData());
    }

    public void removeFakeBlock(Player player, Location location) {
        Location blockLoc = location.getBlock().getLocation();
        Map<Location, Material> playerBlocks = fakeBlocks.get(player.getUniqueId());
        // Locations this class never faked are left alone, so this cannot overwrite a block change
        // sent by other code.
        if (playerBlocks != null && playerBlocks.containsKey(blockLoc)) {
            player.sendBlockChange(blockLoc, blockLoc.getBlock().getBlockData());
            playerBlocks.remove(blockLoc);
        }
    }

    /**
     * Full teardown for one player. Tasks are cancelled first because they resend fake blocks
     * periodically and would otherwise paint a marker back over the restored block.
     */
    public void removeAllFakeBlocks(Player player) {
        cancelVisualization(player.getUniqueId());
        cancelBorderTask(player.getUniqueId());
        cancelActionBarTask(player.getUniqueId());
        
        GlowEntityManager glowManager = getGlowManager();
        if (glowManager != null) {
            glowManager.removeGlowEntities(player.getUniqueId());
        }
        
        // Both entries are removed, so hasFirstCorner is false afterwards and any polling preview
        // task stops on its next run.
        Map<Location, Material> playerBlocks = fakeBlocks.remove(player.getUniqueId());
        Location firstCorner = firstCorners.remove(player.getUniqueId());
        
        // Collect all locations to restore
        Set<Location> locationsToRestore = new HashSet<>();
        // The set merges duplicates, since showFirstCorner also records the corner in fakeBlocks.
        if (playerBlocks != null) {
            locationsToRestore.addAll(playerBlocks.keySet());
        }
        if (firstCorner != null) {
            locationsToRestore.add(firstCorner);
        }
        
        // Nothing was shown, so no delayed pass is scheduled either.
        if (locationsToRestore.isEmpty()) return;
        
        // IMMEDIATE restore - first pass
        for (Location loc : locationsToRestore) {
            // Locations in another world than the player's current one are skipped, since the
            // block change would apply those coordinates in the wrong world for this client.
            if (loc.getWorld() != null && loc.getWorld().equals(player.getWorld())) {
                // A failure on one location is swallowed so the rest still get restored.
                try {
                    player.sendBlockChange(loc, loc.getBlock().getBlockData());
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
        
        // Schedule a second restore pass
        final Set<Location> finalLocations = new HashSet<>(locationsToRestore);
        
        // Second pass after 2 ticks
        new BukkitRunnable() {
            @Override
            public void run() {
                // The delayed pass resends the real data once more 2 ticks later, but only if the
                // player is still online, and not where a newer visualization fakes a block now.
                if (!player.isOnline()) return;
                // Map.of() stands in when no newer visualization has created a map, so every
                // location is resent then.
                Map<Location, Material> nowFaked = fakeBlocks.getOrDefault(player.getUniqueId(), Map.of());
                for (Location loc : finalLocations) {
                    if (nowFaked.containsKey(loc)) continue;
                    try {
                        if (loc.getWorld() != null && loc.getWorld().equals(player.getWorld())) {
                            player.sendBlockChange(loc, loc.getBlock().getBlockData());
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                }
                // Also resends the player's inventory to the client along with the blocks.
                player.updateInventory();
            }
        }.runTaskLater(plugin, 2L);
    }
    
    /**
     * Restores the border fake blocks while keeping an active first corner visible.
     */
    public void removeBorderFakeBlocksOnly(Player player) {
        // Do NOT cancel first corner effect - we want to keep the first corner visible!
        cancelBorderTask(player.getUniqueId());
        // Glow entities belong to the border and go with it; the first corner uses only a fake
        // block and particles.
        GlowEntityManager glowManager = getGlowManager();
        if (glowManager != null) {
            glowManager.removeGlowEntities(player.getUniqueId());
        }
        
        // The whole map goes, including the corner's own entry; from here the corner survives only
        // in firstCorners and through the resends below and the corner effect task.
        Map<Location, Material> playerBlocks = fakeBlocks.remove(player.getUniqueId());
        Location activeFirstCorner = firstCorners.get(player.getUniqueId());
        
        Set<Location> locationsToRestore = new HashSet<>();
        if (playerBlocks != null) {
            for (Location loc : playerBlocks.keySet()) {
                // SKIP restoring the actual first corner location so it stays visible
                if (activeFirstCorner != null && loc.equals(activeFirstCorner)) {
                    continue;
                }
                locationsToRestore.add(loc);
            }
        }
        
        // Reached when the corner was the only tracked block or nothing was tracked.
        if (locationsToRestore.isEmpty()) {
            // Even if empty, make sure first corner is visible if it exists
            if (activeFirstCorner != null) {
                player.sendBlockChange(activeFirstCorner, Material.DIAMOND_BLOCK.createBlockData());
            }
            return;
        }
        
        // IMMEDIATE restore - first pass
        for (Location loc : locationsToRestore) {
            if (loc.getWorld() != null && loc.getWorld().equals(player.getWorld())) {
                try {
                    player.sendBlockChange(loc, loc.getBlock().getBlockData());
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
        
        // Immediately re-show the first corner
        if (activeFirstCorner != null) {
            // Sent after the restore loop so a restored neighbour cannot end up showing over the
            // corner marker.
            player.sendBlockChange(activeFirstCorner, Material.DIAMOND_BLOCK.createBlockData());
        }
        
        // Schedule a second restore pass
        final Set<Location> finalLocations = new HashSet<>(locationsToRestore);
        final Location finalFirstCorner = activeFirstCorner;
        
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!player.isOnline()) return;
                for (Location loc : finalLocations) {
                    try {
                        if (loc.getWorld() != null && loc.getWorld().equals(player.getWorld())) {
                            player.sendBlockChange(loc, loc.getBlock().getBlockData());
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                }
                // One more check for the diamond block
                if (finalFirstCorner != null && firstCorners.containsKey(player.getUniqueId())) {
                    player.sendBlockChange(finalFirstCorner, Material.DIAMOND_BLOCK.createBlockData());
                }
                player.updateInventory();
            }
        }.runTaskLater(plugin, 2L);
    }
    
    /**
     * Resends the real block data for the blocks around the player at the player's height.
     */
    public void forceRefreshNearby(Player player, int radius) {
        // Only the layer at the player's feet height is refreshed: radius 3 sends (2·3+1)² = 49
        // changes, radius 0 just the block at the player, a negative radius none. fakeBlocks is
        // not updated.
        Location center = player.getLocation();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // clone keeps the player's own Location object from being shifted by add.
                Location loc = center.clone().add(x, 0, z);
                player.sendBlockChange(loc, loc.getBlock().getBlockData());
            }
        }
    }

    public void showFirstCorner(Player player, Location location) {
        // Must come before firstCorners.put, because removeAllFakeBlocks removes the firstCorners
        // entry and would wipe the new corner.
        removeAllFakeBlocks(player);
        
        Location blockLoc = location.getBlock().getLocation();
        firstCorners.put(player.getUniqueId(), blockLoc);
        // The corner is also tracked in fakeBlocks, so a later full teardown restores it.
        showFakeBlock(player, blockLoc, Material.DIAMOND_BLOCK);
        
        player.playSound(location, Sound.BLOCK_NOTE_BLOCK_PLING, SoundCategory.BLOCKS, 1.0f, 1.5f);
        player.playSound(location, Sound.BLOCK_AMETHYST_BLOCK_CHIME, SoundCategory.BLOCKS, 1.0f, 1.0f);
        
        // Both tasks rely on the firstCorners entry set above and end themselves once it is
        // removed.
        startFirstCornerEffect(player, blockLoc);
        startActionBarPreview(player, blockLoc);
    }
    
    private void startActionBarPreview(Player player, Location firstCorner) {
        // Replaces any earlier preview so one player never gets two action bars fighting.
        cancelActionBarTask(player.getUniqueId());
        
        // Balance and cost per block are read once here; the preview keeps these values until it
        // is started again.
        int availableBlocks = plugin.getDatabaseManager().getClaimBlocks(player.getUniqueId());
        int costPerBlock = config.getClaimBlockCost();
        
        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                if (!player.isOnline() || !firstCorners.containsKey(player.getUniqueId())) {
                    cancel();
                    actionBarTasks.remove(player.getUniqueId());
                    return;
                }
                
                // Null when no block is within 100 blocks of sight; a block in another world than
                // the corner is treated the same, showing the "look at a block" text.
                Block targetBlock = player.getTargetBlockExact(100);
                if (targetBlock == null || !targetBlock.getWorld().equals(firstCorner.getWorld())) {
                    String lookingMsg = config.getMessageNoPrefix("claims.preview-looking", "&e📐 Look at a block to see the preview...");
                    player.sendActionBar(Component.text(lookingMsg));
                    return;
                }
                
                // The selection is inclusive of both corners. Corner (0, 0) and target (4, -2)
                // give x 0..4 and z -2..0, so width 5, length 3, area 15, and with a cost of 2 per
                // block, cost 30.
                int minX = Math.min(firstCorner.getBlockX(), targetBlock.getX());
                int maxX = Math.max(firstCorner.getBlockX(), targetBlock.getX());
                int minZ = Math.min(firstCorner.getBlockZ(), targetBlock.getZ());
                int maxZ = Math.max(firstCorner.getBlockZ(), targetBlock.getZ());
                
                int width = maxX - minX + 1;
                int length = maxZ - minZ + 1;
                int area = width * length;
                int cost = area * costPerBlock;
                
                String costColor;
                // With 100 available: cost 101 is red §c, 80 is §6 because it exceeds 75.0, and
                // exactly 75 stays green §a.
                if (cost > availableBlocks) {
                    costColor = "§c";
                } else if (cost > availableBlocks * 0.75) {
                    costColor = "§6";
                } else {
                    costColor = "§a";
                }
                
                String message = config.getMessageNoPrefix("claims.preview-actionbar", 
                    "&e📐 {width}x{length} &7({area} blocks) &8| {cost_color}💰 {cost} &8| &b💎 {available}");
                // Plain text replacement; a configured message without a placeholder just leaves
                // that value out.
                message = message
                    .replace("{width}", String.valueOf(width))
                    .replace("{length}", String.valueOf(length))
                    .replace("{area}", String.valueOf(area))
                    .replace("{cost_color}", costColor)
                    .replace("{cost}", String.valueOf(cost))
                    .replace("{available}", String.valueOf(availableBlocks));
                
                player.sendActionBar(Component.text(message));
            }
        }.runTaskTimer(plugin, 0L, 5L);
        
        // This stored handle is what cancelActionBarTask cancels.
        actionBarTasks.put(player.getUniqueId(), task);
    }
    
    public void cancelActionBarTask(UUID playerUUID) {
        // Removing before cancelling leaves no stale entry; an unknown UUID does nothing.
        BukkitTask task = actionBarTasks.remove(playerUUID);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Does not cancel an earlier corner task itself; showFirstCorner's call to removeAllFakeBlocks
     * has already done so before this runs.
     */
    private void startFirstCornerEffect(Player player, Location blockLocation) {
        BukkitTask task = new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (!player.isOnline() || !firstCorners.containsKey(player.getUniqueId())) {
                    cancel();
                    visualizationTasks.remove(player.getUniqueId());
                    return;
                }
                // Re-send block change every 20 ticks (1 second) to ensure it stays visible
                if (ticks % 20 == 0) {
                    player.sendBlockChange(blockLocation, Material.DIAMOND_BLOCK.createBlockData());
                }
                if (ticks % 10 == 0) spawnCornerParticles(player, blockLocation, Color.AQUA);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
        visualizationTasks.put(player.getUniqueId(), task);
    }

    public void showClaimSuccess(Player player, Location corner1, Location corner2, Claim claim) {
        // Also clears the first corner, which ends the corner effect and action-bar preview on
        // their next run.
        removeAllFakeBlocks(player);
        
        // The emerald at the second corner is tracked in fakeBlocks, so the timed teardown
        // restores it with the border.
        Location emeraldLoc = corner2.getBlock().getLocation();
        showFakeBlock(player, emeraldLoc, Material.EMERALD_BLOCK);
        
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, SoundCategory.PLAYERS, 1.0f, 1.2f);
        player.playSound(corner2, Sound.BLOCK_BEACON_ACTIVATE, SoundCategory.BLOCKS, 0.8f, 1.5f);
        
        showClaimBorderWithBlocksAndEmerald(player, claim, Material.GOLD_BLOCK, Color.LIME, emeraldLoc);
        
        GlowEntityManager glowManager = getGlowManager();
        if (glowManager != null && glowManager.isGlowEnabled()) {
            glowManager.showGlowBorder(player, claim, Material.GOLD_BLOCK, false);
        }
    }
    
    private void showClaimBorderWithBlocksAndEmerald(Player player, Claim claim, Material borderMaterial, Color particleColor, Location emeraldLoc) {
        cancelBorderTask(player.getUniqueId());
        
        World world = claim.getWorld();
        // Without a world only the emerald marker is shown, and no timer is started to take it
        // down.
        if (world == null) return;
        
        int minX = claim.getMinX();
        int maxX = claim.getMaxX();
        int minZ = claim.getMinZ();
        int maxZ = claim.getMaxZ();
        
        showBorderBlocks(player, world, minX, maxX, minZ, maxZ, borderMaterial);
        
        // Configured seconds become ticks, e.g. 10 seconds gives 200.
        int duration = config.getVisualizationDuration() * 20;
        UUID playerUUID = player.getUniqueId();
        
        // The runnable needs its own handle to unregister from borderTasks, but the handle exists
        // only after runTaskTimer returns, so it is passed in through a final one-element array
        // the closure reads later.
        final BukkitTask[] taskHolder = new BukkitTask[1];
        taskHolder[0] = new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // On expiry or logout the task unregisters and then does a full teardown, which
                // restores border blocks, the emerald and glow entities together.
                if (ticks >= duration || !player.isOnline()) {
                    cancel();
                    removeBorderTask(playerUUID, taskHolder[0]);
                    removeAllFakeBlocks(player);
                    return;
                }
                if (ticks % 20 == 0) {
                    player.sendBlockChange(emeraldLoc, Material.EMERALD_BLOCK.createBlockData());
                }
                // Border particles every 5 ticks, four times a second at 20 ticks per second.
                if (ticks % 5 == 0) {
                    showBorderParticles(player, world, minX, maxX, minZ, maxZ, particleColor);
                    spawnCornerParticles(player, emeraldLoc, Color.LIME);
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
        addBorderTask(playerUUID, taskHolder[0]);
    }

    public void showClaimFailure(Player player, Location corner1, Location corner2) {
        removeAllFakeBlocks(player);
        
        Location netherrackLoc = corner2.getBlock().getLocation();
        // Tracked like the emerald marker, so the failure preview's teardown restores it.
        showFakeBlock(player, netherrackLoc, Material.NETHERRACK);
        
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, SoundCategory.PLAYERS, 1.0f, 0.8f);
        player.playSound(corner2, Sound.BLOCK_ANVIL_LAND, SoundCategory.BLOCKS, 0.3f, 0.5f);
        
        showPreviewBorderWithBlocksAndMarker(player, corner1, corner2, Material.REDSTONE_BLOCK, Color.RED, netherrackLoc, Material.NETHERRACK);
        
        GlowEntityManager glowManager = getGlowManager();
        if (glowManager != null && glowManager.isGlowEnabled()) {
            glowManager.showGlowPreview(player, corner1, corner2, Material.REDSTONE_BLOCK, true);
        }
    }
    
    private void showPreviewBorderWithBlocksAndMarker(Player player, Location corner1, Location corner2, Material borderMaterial, Color color, Location markerLoc, Material markerMaterial) {
        cancelBorderTask(player.getUniqueId());
        
        // Corners in different worlds draw no border and start no timer, so the netherrack marker
        // stays until a later teardown.
        if (!corner1.getWorld().equals(corner2.getWorld())) return;
        
        World world = corner1.getWorld();
        int minX = Math.min(corner1.getBlockX(), corner2.getBlockX());
        int maxX = Math.max(corner1.getBlockX(), corner2.getBlockX());
        int minZ = Math.min(corner1.getBlockZ(), corner2.getBlockZ());
        int maxZ = Math.max(corner1.getBlockZ(), corner2.getBlockZ());
        
        showBorderBlocks(player, world, minX, maxX, minZ, maxZ, borderMaterial);
        
        // A fixed 60 ticks, three seconds at 20 ticks per second, regardless of the configured
        // visualization duration.
        int duration = 60;
        UUID playerUUID = player.getUniqueId();
        
        final BukkitTask[] taskHolder = new BukkitTask[1];
        taskHolder[0] = new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks >= duration || !player.isOnline()) {
                    cancel();
                    removeBorderTask(playerUUID, taskHolder[0]);
                    removeAllFakeBlocks(player);
                    return;
                }
                if (ticks % 20 == 0) {
                    player.sendBlockChange(markerLoc, markerMaterial.createBlockData());
                }
                if (ticks % 5 == 0) {
                    showBorderParticles(player, world, minX, maxX, minZ, maxZ, color);
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
        addBorderTask(playerUUID, taskHolder[0]);
    }

    /**
     * When its timer ends only the particles stop; blocks drawn here stay until removed elsewhere,
     * for example by showClaimBorder's delayed call or a full teardown.
     */
    public void showClaimBorderWithBlocks(Player player, Claim claim, Material borderMaterial, Color particleColor) {
        World world = claim.getWorld();
        if (world == null) return;
        
        int minX = claim.getMinX();
        int maxX = claim.getMaxX();
        int minZ = claim.getMinZ();
        int maxZ = claim.getMaxZ();
        
        showBorderBlocks(player, world, minX, maxX, minZ, maxZ, borderMaterial);
        
        int duration = config.getVisualizationDuration() * 20;
        UUID playerUUID = player.getUniqueId();
        
        final BukkitTask[] taskHolder = new BukkitTask[1];
        taskHolder[0] = new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks >= duration || !player.isOnline()) {
                    cancel();
                    removeBorderTask(playerUUID, taskHolder[0]);
                    return;
                }
                if (ticks % 5 == 0) {
                    showBorderParticles(player, world, minX, maxX, minZ, maxZ, particleColor);
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
        addBorderTask(playerUUID, taskHolder[0]);
    }

    /**
     * Like the failure preview without a marker; when the 60 ticks end only the particles stop and
     * the blocks remain tracked.
     */
    public void showPreviewBorderWithBlocks(Player player, Location corner1, Location corner2, Material borderMaterial, Color color) {
        cancelBorderTask(player.getUniqueId());
        
        if (!corner1.getWorld().equals(corner2.getWorld())) return;
        
        World world = corner1.getWorld();
        int minX = Math.min(corner1.getBlockX(), corner2.getBlockX());
        int maxX = Math.max(corner1.getBlockX(), corner2.getBlockX());
        int minZ = Math.min(corner1.getBlockZ(), corner2.getBlockZ());
        int maxZ = Math.max(corner1.getBlockZ(), corner2.getBlockZ());
        
        showBorderBlocks(player, world, minX, maxX, minZ, maxZ, borderMaterial);
        
        int duration = 60;
        UUID playerUUID = player.getUniqueId();
        
        final BukkitTask[] taskHolder = new BukkitTask[1];
        taskHolder[0] = new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks >= duration || !player.isOnline()) {
                    cancel();
                    removeBorderTask(playerUUID, taskHolder[0]);
                    return;
                }
                if (ticks % 5 == 0) {
                    showBorderParticles(player, world, minX, maxX, minZ, maxZ, color);
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
        addBorderTask(playerUUID, taskHolder[0]);
    }

    /**
     * Each edge block sits on the first solid block at or below the player's feet height. The
     * north and south rows include the corners, and the west and east rows skip them, so a 5×3
     * claim fakes 5 + 5 + 1 + 1 = 12 blocks.
     */
    private void showBorderBlocks(Player player, World world, int minX, int maxX, int minZ, int maxZ, Material material) {
        int baseY = player.getLocation().getBlockY();
        int glowstoneInterval = config.getGlowstoneInterval();
        
        // Integer division truncates toward zero: minX -5 and maxX 0 give -2, not -3.
        int midX = (minX + maxX) / 2;
        int midZ = (minZ + maxZ) / 2;
        
        // North edge
        for (int x = minX; x <= maxX; x++) {
            Location loc = new Location(world, x, getGroundY(world, x, minZ, baseY), minZ);
            Material blockMat = getBlockMaterial(x, minZ, minX, maxX, minZ, maxZ, midX, midZ, glowstoneInterval, material);
            showFakeBlock(player, loc, blockMat);
        }
        
        // South edge
        for (int x = minX; x <= maxX; x++) {
            Location loc = new Location(world, x, getGroundY(world, x, maxZ, baseY), maxZ);
            Material blockMat = getBlockMaterial(x, maxZ, minX, maxX, minZ, maxZ, midX, midZ, glowstoneInterval, material);
            showFakeBlock(player, loc, blockMat);
        }
        
        // West edge
        for (int z = minZ + 1; z < maxZ; z++) {
            Location loc = new Location(world, minX, getGroundY(world, minX, z, baseY), z);
            Material blockMat = getBlockMaterial(minX, z, minX, maxX, minZ, maxZ, midX, midZ, glowstoneInterval, material);
            showFakeBlock(player, loc, blockMat);
        }
        
        // East edge
        for (int z = minZ + 1; z < maxZ; z++) {
            Location loc = new Location(world, maxX, getGroundY(world, maxX, z, baseY), z);
            Material blockMat = getBlockMaterial(maxX, z, minX, maxX, minZ, maxZ, midX, midZ, glowstoneInterval, material);
            showFakeBlock(player, loc, blockMat);
        }
    }
    
    /**
     * Priority: corners, then edge midpoints, then every interval-th block counted from the west
     * or north edge, else the given material. With minX 0, maxX 10, midX 5 and interval 4, the
     * north row gets glowstone at x 0, 4, 5, 8 and 10.
     */
    private Material getBlockMaterial(int x, int z, int minX, int maxX, int minZ, int maxZ, int midX, int midZ, int interval, Material defaultMaterial) {
        // Always glowstone at corners
        boolean isCorner = (x == minX || x == maxX) && (z == minZ || z == maxZ);
        if (isCorner) return Material.GLOWSTONE;
        
        // Always glowstone at midpoints
        boolean isMidpointX = x == midX && (z == minZ || z == maxZ);
        boolean isMidpointZ = z == midZ && (x == minX || x == maxX);
        if (isMidpointX || isMidpointZ) return Material.GLOWSTONE;
        
        // Interval glowstone
        if (interval > 0) {
            boolean onNorthSouth = z == minZ || z == maxZ;
            boolean onEastWest = x == minX || x == maxX;
            
            if (onNorthSouth && (x - minX) % interval == 0) {
                return Material.GLOWSTONE;
            }
            if (onEastWest && (z - minZ) % interval == 0) {
                return Material.GLOWSTONE;
            }
        }
        
        return defaultMaterial;
    }
    
    /**
     * Scans downward from the player's height to one above the world's minimum and returns the
     * first solid block. If none is found it returns playerY, and a block above the player is
     * never chosen.
     */
    private int getGroundY(World world, int x, int z, int playerY) {
        for (int y = playerY; y > world.getMinHeight(); y--) {
            Material type = world.getBlockAt(x, y, z).getType();
            if (type.isSolid()) return y;
        }
        return playerY;
    }

    private void showBorderParticles(Player player, World world, int minX, int maxX, int minZ, int maxZ, Color color) {
        // Particles use the player's current height, not the ground height the blocks were placed
        // at.
        int y = player.getLocation().getBlockY();
        Particle.DustOptions dustOptions = new Particle.DustOptions(color, 1.0f);
        // RED gives flames, LIME gives happy-villager particles, and any other colour falls back
        // to flames.
        Particle cornerParticle = color.equals(Color.RED) ? Particle.FLAME : color.equals(Color.LIME) ? Particle.HAPPY_VILLAGER : Particle.FLAME;
        
        player.spawnParticle(cornerParticle, minX, y + 1.5, minZ, 1, 0, 0, 0, 0);
        // Max edges get +1 so the outline runs along the outer faces of the border blocks: minX 0
        // and maxX 4 span x 0 to 5.
        player.spawnParticle(cornerParticle, maxX + 1, y + 1.5, minZ, 1, 0, 0, 0, 0);
        player.spawnParticle(cornerParticle, minX, y + 1.5, maxZ + 1, 1, 0, 0, 0, 0);
        player.spawnParticle(cornerParticle, maxX + 1, y + 1.5, maxZ + 1, 1, 0, 0, 0, 0);
        
        // Dust every second block along each side, shown only to this player.
        for (int x = minX; x <= maxX + 1; x += 2) {
            player.spawnParticle(Particle.DUST, x, y + 1.2, minZ, 1, dustOptions);
            player.spawnParticle(Particle.DUST, x, y + 1.2, maxZ + 1, 1, dustOptions);
        }
        for (int z = minZ; z <= maxZ + 1; z += 2) {
            player.spawnParticle(Particle.DUST, minX, y + 1.2, z, 1, dustOptions);
            player.spawnParticle(Particle.DUST, maxX + 1, y + 1.2, z, 1, dustOptions);
        }
        
        // Four-block-high dust columns rise from each outer corner.
        for (int yOffset = 0; yOffset < 4; yOffset++) {
            player.spawnParticle(Particle.DUST, minX, y + yOffset, minZ, 1, dustOptions);
            player.spawnParticle(Particle.DUST, maxX + 1, y + yOffset, minZ, 1, dustOptions);
            player.spawnParticle(Particle.DUST, minX, y + yOffset, maxZ + 1, 1, dustOptions);
            player.spawnParticle(Particle.DUST, maxX + 1, y + yOffset, maxZ + 1, 1, dustOptions);
        }
    }

    private void spawnCornerParticles(Player player, Location location, Color color) {
        Particle.DustOptions dustOptions = new Particle.DustOptions(color, 1.2f);
        // A ring of radius 0.7 around the block centre, 1.5 above it, in steps of π/8, sixteen of
        // them to a full turn.
        for (double angle = 0; angle < Math.PI * 2; angle += Math.PI / 8) {
            double x = location.getX() + 0.5 + Math.cos(angle) * 0.7;
            double z = location.getZ() + 0.5 + Math.sin(angle) * 0.7;
            player.spawnParticle(Particle.DUST, x, location.getY() + 1.5, z, 1, dustOptions);
        }
        // Plus three dust particles spread slightly around a point 2 above the centre.
        player.spawnParticle(Particle.DUST, location.getX() + 0.5, location.getY() + 2, location.getZ() + 0.5, 3, 0.1, 0.3, 0.1, 0, dustOptions);
    }
    
    public void showClaimBorder(Player player, Claim claim, Color color, boolean isError) {
        Material borderMaterial = isError ? Material.REDSTONE_BLOCK : Material.GOLD_BLOCK;
        showClaimBorderWithBlocks(player, claim, borderMaterial, color);
        
        GlowEntityManager glowManager = getGlowManager();
        if (glowManager != null && glowManager.isGlowEnabled()) {
            glowManager.showGlowBorder(player, claim, borderMaterial, isError);
        }
        
        // Auto-hide the border after the duration, keeping an active first corner
        int duration = config.getVisualizationDuration();
        // May be null when nothing is tracked. The later check compares references, so a fresh map
        // with the same contents still counts as newer.
        Map<Location, Material> shown = fakeBlocks.get(player.getUniqueId());
        new BukkitRunnable() {
            @Override
            public void run() {
                // A newer visualization that restored everything first holds a new map, and its
                // blocks are left to it.
                if (fakeBlocks.get(player.getUniqueId()) != shown) return;
                removeBorderFakeBlocksOnly(player);
            }
        }.runTaskLater(plugin, duration * 20L);
    }

    public void cancelVisualization(UUID playerUUID) {
        BukkitTask task = visualizationTasks.remove(playerUUID);
        if (task != null) task.cancel();
    }

    public void cancelBorderTask(UUID playerUUID) {
        // The whole list is removed first, and null entries are skipped while cancelling.
        List<BukkitTask> tasks = borderTasks.remove(playerUUID);
        if (tasks != null) {
            for (BukkitTask task : tasks) {
                if (task != null) task.cancel();
            }
        }
    }
    
    private void addBorderTask(UUID playerUUID, BukkitTask task) {
        borderTasks.computeIfAbsent(playerUUID, k -> new ArrayList<>()).add(task);
    }
    
    /**
     * Called by a task as it ends. It drops an emptied list so borderTasks never keeps empty
     * entries, and does nothing if cancelBorderTask already removed the list.
     */
    private void removeBorderTask(UUID playerUUID, BukkitTask task) {
        List<BukkitTask> tasks = borderTasks.get(playerUUID);
        if (tasks != null) {
            tasks.remove(task);
            if (tasks.isEmpty()) {
                borderTasks.remove(playerUUID);
            }
        }
    }

    public void cleanup(Player player) {
        // removeAllFakeBlocks already cancels the tasks, clears the corner and removes glow, so
        // the calls after it find nothing left and do nothing.
        removeAllFakeBlocks(player);
        cancelVisualization(player.getUniqueId());
        cancelBorderTask(player.getUniqueId());
        cancelActionBarTask(player.getUniqueId());
        firstCorners.remove(player.getUniqueId());
        
        GlowEntityManager glowManager = getGlowManager();
        if (glowManager != null) {
            glowManager.removeGlowEntities(player.getUniqueId());
        }
    }

    public boolean hasFirstCorner(UUID playerUUID) { return firstCorners.containsKey(playerUUID); }
    public Location getFirstCorner(UUID playerUUID) { return firstCorners.get(playerUUID); }
    
    /**
     * Short feedback sound at the player's position: an experience pickup on success, a villager
     * refusal otherwise.
     */
    public void playClaimBlockSound(Player player, boolean success) {
        if (success) {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, SoundCategory.PLAYERS, 1.0f, 1.0f);
        } else {
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, SoundCategory.PLAYERS, 1.0f, 1.0f);
        }
    }
    
    public void playClaimBlockEarnedSound(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, SoundCategory.PLAYERS, 0.5f, 2.0f);
    }
}
