package de.jalvinix.claims.utils;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.managers.ConfigManager;
import de.jalvinix.claims.models.Claim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Manages glowing Entity visualization for Claim borders and corner markers.
 * Uses BlockDisplay entities (Minecraft 1.19.4+) to show glowing blocks with
 * customizable colors via the glow effect.
 */
public class GlowEntityManager {

    private final HorizonsClaims plugin;
    private final ConfigManager config;
    
    // Track glow entities per player: Map<PlayerUUID, List<BlockDisplay>>
    private final Map<UUID, List<BlockDisplay>> glowEntities = new ConcurrentHashMap<>();
    
    // Track cleanup tasks per player: Map<PlayerUUID, BukkitTask>
    private final Map<UUID, BukkitTask> cleanupTasks = new ConcurrentHashMap<>();
    
    // Team prefix for glow colors
    private static final String GLOW_TEAM_PREFIX = "hc_glow_";
    
    private final boolean supportsDisplayEntities;

    public GlowEntityManager(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        
        // Check if Display Entities are supported
        this.supportsDisplayEntities = checkDisplayEntitySupport();
        
        if (supportsDisplayEntities) {
            plugin.getLogger().info("Glow Entity visualization enabled (1.19.4+ detected)");
        } else {
            plugin.getLogger().info("Glow Entity visualization disabled (requires 1.19.4+)");
        }
    }

    /**
     * Check if the server supports Display Entities (Minecraft 1.19.4+)
     */
    private boolean checkDisplayEntitySupport() {
        try {
            // The server counts as supporting display entities only if the BlockDisplay class can
            // be loaded.
            Class.forName("org.bukkit.entity.BlockDisplay");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Check if Glow Entity visualization is enabled and supported
     */
    public boolean isGlowEnabled() {
        // Both runtime support and the config switch must be on; every show method returns early
        // otherwise.
        return supportsDisplayEntities && config.isGlowVisualizationEnabled();
    }

    /**
     * Show glowing corner and edge markers for an existing claim border
     * 
     * @param player The player who wants to see the borders
     * @param claim The claim to visualize
     * @param borderMaterial The material for the borders (determines glow color)
     * @param isError Whether this is an error visualization (red)
     */
    public void showGlowBorder(Player player, Claim claim, Material borderMaterial, boolean isError) {
        if (!isGlowEnabled()) {
            return;
        }

        World world = claim.getWorld();
        // Returning here leaves any markers already shown for this player in place.
        if (world == null) {
            return;
        }

        // Remove existing entities for this player
        removeGlowEntities(player.getUniqueId());

        // Each player has at most one marker set, because earlier markers were removed just above.
        int minX = claim.getMinX();
        int maxX = claim.getMaxX();
        int minZ = claim.getMinZ();
        int maxZ = claim.getMaxZ();
        // Ground lookup starts from the player's height, not from any height stored in the claim.
        int baseY = player.getLocation().getBlockY();

        // Determine glow color based on material or error state
        ChatColor glowColor = isError ? ChatColor.RED : getGlowColorForMaterial(borderMaterial);

        // Only successfully spawned displays are added, so the list may hold fewer than the
        // expected count.
        List<BlockDisplay> entities = new ArrayList<>();

        // Always spawn 4 corners (vertical pillars)
        entities.addAll(spawnCornerGlowEntities(player, world, minX, minZ, baseY, borderMaterial, glowColor));
        entities.addAll(spawnCornerGlowEntities(player, world, maxX, minZ, baseY, borderMaterial, glowColor));
        entities.addAll(spawnCornerGlowEntities(player, world, minX, maxZ, baseY, borderMaterial, glowColor));
        entities.addAll(spawnCornerGlowEntities(player, world, maxX, maxZ, baseY, borderMaterial, glowColor));

        // Spawn intermediate markers based on interval config
        int glowInterval = config.getGlowEntityInterval();
        // An interval of zero or less shows corners only. Edge markers start one interval past the
        // min corner and stop before the max corner, so they never overlap a pillar. For minX=0,
        // maxX=10 and interval 4, markers go at x=4 and x=8.
        if (glowInterval > 0) {
            // Top and bottom edges
            for (int x = minX + glowInterval; x < maxX; x += glowInterval) {
                entities.addAll(spawnEdgeGlowEntity(player, world, x, minZ, baseY, borderMaterial, glowColor));
                entities.addAll(spawnEdgeGlowEntity(player, world, x, maxZ, baseY, borderMaterial, glowColor));
            }
            
            // Left and right edges
            for (int z = minZ + glowInterval; z < maxZ; z += glowInterval) {
                entities.addAll(spawnEdgeGlowEntity(player, world, minX, z, baseY, borderMaterial, glowColor));
                entities.addAll(spawnEdgeGlowEntity(player, world, maxX, z, baseY, borderMaterial, glowColor));
            }
        }

        // Store entities
        glowEntities.put(player.getUniqueId(), entities);

        // Schedule cleanup
        scheduleCleanup(player.getUniqueId());
    }

    /**
     * Show glowing corner markers for a selection preview
     * 
     * @param player The player
     * @param corner1 First corner of the selection
     * @param corner2 Second corner of the selection
     * @param borderMaterial The material for the borders
     * @param isError Whether this is an error visualization (red)
     */
    public void showGlowPreview(Player player, Location corner1, Location corner2, Material borderMaterial, boolean isError) {
        if (!isGlowEnabled()) {
            return;
        }

        // Returning here leaves any markers already shown for this player in place.
        if (!corner1.getWorld().equals(corner2.getWorld())) {
            return;
        }

        World world = corner1.getWorld();

        // Remove existing entities
        removeGlowEntities(player.getUniqueId());

        int minX = Math.min(corner1.getBlockX(), corner2.getBlockX());
        int maxX = Math.max(corner1.getBlockX(), corner2.getBlockX());
        int minZ = Math.min(corner1.getBlockZ(), corner2.getBlockZ());
        int maxZ = Math.max(corner1.getBlockZ(), corner2.getBlockZ());
        int baseY = player.getLocation().getBlockY();

        // Determine glow color
        ChatColor glowColor = isError ? ChatColor.RED : getGlowColorForMaterial(borderMaterial);

        List<BlockDisplay> entities = new ArrayList<>();

        // Spawn 4 corners only for preview
        entities.addAll(spawnCornerGlowEntities(player, world, minX, minZ, baseY, borderMaterial, glowColor));
        entities.addAll(spawnCornerGlowEntities(player, world, maxX, minZ, baseY, borderMaterial, glowColor));
        entities.addAll(spawnCornerGlowEntities(player, world, minX, maxZ, baseY, borderMaterial, glowColor));
        entities.addAll(spawnCornerGlowEntities(player, world, maxX, maxZ, baseY, borderMaterial, glowColor));

        // Store and schedule cleanup
        glowEntities.put(player.getUniqueId(), entities);
        scheduleCleanup(player.getUniqueId());
    }

    /**
     * Spawn a vertical column of glow entities at a corner (3 blocks high)
     */
    private List<BlockDisplay> spawnCornerGlowEntities(Player player, World world, int x, int z, int baseY, Material material, ChatColor glowColor) {
        List<BlockDisplay> entities = new ArrayList<>();
        int groundY = getGroundY(world, x, z, baseY);

        // Spawn 3 vertical blocks
        for (int yOffset = 0; yOffset < 3; yOffset++) {
            // Pillars are always glowstone blocks; only their glow color follows the border
            // material.
            BlockDisplay entity = spawnGlowBlock(world, x, groundY + yOffset, z, Material.GLOWSTONE, glowColor, player);
            if (entity != null) {
                entities.add(entity);
            }
        }

        return entities;
    }

    /**
     * Spawn a single glow entity on an edge
     */
    private List<BlockDisplay> spawnEdgeGlowEntity(Player player, World world, int x, int z, int baseY, Material material, ChatColor glowColor) {
        List<BlockDisplay> entities = new ArrayList<>();
        int groundY = getGroundY(world, x, z, baseY);

        BlockDisplay entity = spawnGlowBlock(world, x, groundY, z, material, glowColor, player);
        if (entity != null) {
            entities.add(entity);
        }

        return entities;
    }

    /**
     * Spawn a single glowing BlockDisplay entity
     */
    private BlockDisplay spawnGlowBlock(World world, int x, int y, int z, Material material, ChatColor glowColor, Player player) {
        // Any spawn failure yields null, and callers leave null out of the tracked list.
        try {
            // The +0.5 on X and Z puts the display origin at the block's center.
            Location loc = new Location(world, x + 0.5, y, z + 0.5);
            
            // The consumer runs before the entity is added to the world, so it never appears
            // unscaled or unlit.
            BlockDisplay display = world.spawn(loc, BlockDisplay.class, entity -> {
                // Set the block
                BlockData blockData = material.createBlockData();
                entity.setBlock(blockData);
                
                // Enable glowing
                entity.setGlowing(true);
                
                // Scale for visibility (configurable)
                float scale = config.getGlowEntityScale();
                // The X/Z translation of -scale/2 centers the scaled cube on the block center set
                // by the +0.5 spawn offset. With scale 0.5 it spans 0.25 to 0.75 in X and Z, and
                // it grows upward from y because Y is not offset.
                Transformation transform = new Transformation(
                    new Vector3f(-scale/2, 0, -scale/2),
                    new AxisAngle4f(0, 0, 0, 1),
                    new Vector3f(scale, scale, scale),
                    new AxisAngle4f(0, 0, 0, 1)
                );
                entity.setTransformation(transform);
                
                // Set brightness for better visibility
                entity.setBrightness(new Display.Brightness(15, 15));
                
                // Set view range
                entity.setViewRange(config.getGlowEntityViewRange());
                
                // Do not save the entity with the world
                entity.setPersistent(false);
                
                // Hide custom name
                entity.setCustomNameVisible(false);
            });
            
            // Assign to team with the correct color
            applyGlowColor(display, glowColor);
            
            return display;
        } catch (Exception e) {
            // Spawning failed; skip this marker
            return null;
        }
    }

    /**
     * Apply glow color using scoreboard teams
     */
    private void applyGlowColor(Entity entity, ChatColor color) {
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        String teamName = GLOW_TEAM_PREFIX + color.name().toLowerCase();
        
        Team team = scoreboard.getTeam(teamName);
        if (team == null) {
            // Color and collision options are set only when the team is first created on the main
            // scoreboard.
            team = scoreboard.registerNewTeam(teamName);
            team.setColor(color);
            // Disable collision for team members
            team.setOption(Team.Option.COLLISION_RULE, Team.OptionStatus.NEVER);
        }
        
        // Team entries for entities are their UUID strings; the entity's glow outline takes the
        // team color.
        team.addEntry(entity.getUniqueId().toString());
    }

    /**
     * Map materials to glow colors
     */
    private ChatColor getGlowColorForMaterial(Material material) {
        // An error visualization overrides this mapping with red. Any unlisted material glows
        // white.
        return switch (material) {
            case GOLD_BLOCK -> ChatColor.YELLOW;
            case DIAMOND_BLOCK -> ChatColor.AQUA;
            case EMERALD_BLOCK -> ChatColor.GREEN;
            case REDSTONE_BLOCK, NETHERRACK -> ChatColor.RED;
            case LAPIS_BLOCK -> ChatColor.BLUE;
            case IRON_BLOCK -> ChatColor.WHITE;
            case COPPER_BLOCK, WAXED_COPPER_BLOCK -> ChatColor.GOLD;
            case AMETHYST_BLOCK -> ChatColor.LIGHT_PURPLE;
            case GLOWSTONE -> ChatColor.YELLOW;
            default -> ChatColor.WHITE;
        };
    }

    /**
     * Get the ground Y coordinate at a specific position
     */
    private int getGroundY(World world, int x, int z, int playerY) {
        // Scans down from the player's Y to just above the world's minimum height and returns the
        // first solid block. For example, a player at Y=70 over ground whose top solid block is
        // Y=64 gives 64, so the display occupies that block's own position.
        for (int y = playerY; y > world.getMinHeight(); y--) {
            if (world.getBlockAt(x, y, z).getType().isSolid()) {
                return y;
            }
        }
        // If no solid block is found below, the marker falls back to the player's own Y.
        return playerY;
    }

    /**
     * Remove all glow entities for a specific player
     */
    public void removeGlowEntities(UUID playerUUID) {
        // Cancel cleanup task
        BukkitTask task = cleanupTasks.remove(playerUUID);
        // The pending timer is cancelled first so it cannot fire later and remove a newer set of
        // markers.
        if (task != null) {
            task.cancel();
        }

        // Remove entities
        List<BlockDisplay> entities = glowEntities.remove(playerUUID);
        if (entities != null) {
            for (BlockDisplay entity : entities) {
                if (entity != null && entity.isValid()) {
                    // The marker's glow team entry goes with it
                    Team team = Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam(entity.getUniqueId().toString());
                    if (team != null) team.removeEntry(entity.getUniqueId().toString());
                    entity.remove();
                }
            }
        }
    }

    /**
     * Schedule automatic cleanup after duration
     */
    private void scheduleCleanup(UUID playerUUID) {
        // Cancel existing cleanup task
        BukkitTask existingTask = cleanupTasks.remove(playerUUID);
        if (existingTask != null) {
            existingTask.cancel();
        }

        int duration = config.getVisualizationDuration();
        // The duration is in seconds and is converted to ticks at 20 per second; 5 seconds becomes
        // 100 ticks. The long literal keeps the product in long arithmetic.
        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                // This also drops the task's own map entry, so a finished task is not left
                // tracked.
                removeGlowEntities(playerUUID);
            }
        }.runTaskLater(plugin, duration * 20L);

        cleanupTasks.put(playerUUID, task);
    }

    /**
     * Clean up all glow entities, cleanup tasks and glow teams
     */
    public void cleanupAll() {
        // Cancel all cleanup tasks
        for (BukkitTask task : cleanupTasks.values()) {
            if (task != null) {
                task.cancel();
            }
        }
        cleanupTasks.clear();

        // Remove all entities
        for (List<BlockDisplay> entities : glowEntities.values()) {
            if (entities != null) {
                for (BlockDisplay entity : entities) {
                    if (entity != null && entity.isValid()) {
                        entity.remove();
                    }
                }
            }
        }
        glowEntities.clear();

        // Clean up teams
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        // Teams are created lazily per color, so every possible prefixed color name is checked and
        // unregistered if present.
        for (ChatColor color : ChatColor.values()) {
            String teamName = GLOW_TEAM_PREFIX + color.name().toLowerCase();
            Team team = scoreboard.getTeam(teamName);
            if (team != null) {
                team.unregister();
            }
        }
    }

    /**
     * Check if a player currently has glow entities displayed
     */
    public boolean hasGlowEntities(UUID playerUUID) {
        List<BlockDisplay> entities = glowEntities.get(playerUUID);
        // This is false when every spawn failed, because an empty list is still stored.
        return entities != null && !entities.isEmpty();
    }
}
