package de.jalvinix.claims.managers;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.hooks.CitizensHook;
import de.jalvinix.claims.models.Claim;
import de.jalvinix.claims.models.ClaimFlag;
import de.jalvinix.claims.utils.ClaimVisualizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Core manager for all claim operations.
 * 
 * Uses a chunk-based spatial indexing system for performance:
 * - Claims are indexed by the chunks they cover
 * - Lookups are O(1) for chunk access + O(n) for claims in that chunk
 * - Claims typically cover few chunks, so this is very fast
 * 
 * Uses ConcurrentHashMap for thread-safe access.
 */
public class ClaimManager {
    
    private final HorizonsClaims plugin;
    private final ConfigManager config;
    private final DatabaseManager database;
    private final ClaimVisualizer visualizer;
    
    // Primary indices
    private final Map<Integer, Claim> claimsById = new ConcurrentHashMap<>();
    /**
     * claimsByWorld, claimsByPlayer and claimsByChunk hold the same Claim objects as claimsById.
     * Adds and removals must go through indexClaim and unindexClaim to keep all four in step.
     * Bound changes touch only the chunk index, since world and owner stay the same.
     */
    private final Map<String, Set<Claim>> claimsByWorld = new ConcurrentHashMap<>();
    private final Map<UUID, Set<Claim>> claimsByPlayer = new ConcurrentHashMap<>();
    
    // Spatial indexing: chunk key (world:chunkX:chunkZ) -> claims that cover this chunk
    // This gives us O(1) lookup for chunk, then O(n) for claims in that chunk
    private final Map<String, Set<Claim>> claimsByChunk = new ConcurrentHashMap<>();
    
    // Player selection states (for claim creation)
    private final Map<UUID, Location> playerSelections = new HashMap<>();
    
    // Admin claim selection states (for admin claim creation)
    private final Map<UUID, Location[]> adminSelections = new HashMap<>();
    
    // Visualization tasks
    private final Map<UUID, BukkitRunnable> visualizationTasks = new HashMap<>();
    
    public ClaimManager(HorizonsClaims plugin, ClaimVisualizer visualizer) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.database = plugin.getDatabaseManager();
        this.visualizer = visualizer;
    }
    
    /**
     * Gets the chunk key for spatial indexing
     */
    private String getChunkKey(String world, int chunkX, int chunkZ) {
        return world + ":" + chunkX + ":" + chunkZ;
    }
    
    /**
     * Indexes a claim by all chunks it covers
     */
    private void indexClaim(Claim claim) {
        claimsById.put(claim.getId(), claim);
        
        // Index by world
        claimsByWorld.computeIfAbsent(claim.getWorldName(), k -> ConcurrentHashMap.newKeySet()).add(claim);
        
        // Index by player
        claimsByPlayer.computeIfAbsent(claim.getOwnerUUID(), k -> ConcurrentHashMap.newKeySet()).add(claim);
        
        // Index by chunks - calculate which chunks this claim covers
        int minChunkX = claim.getMinX() >> 4;
        int maxChunkX = claim.getMaxX() >> 4;
        int minChunkZ = claim.getMinZ() >> 4;
        int maxChunkZ = claim.getMaxZ() >> 4;
        
        // The shift is a floor division by 16, so negative coordinates land in the right chunk: -1
        // >> 4 is -1 and -17 >> 4 is -2. A claim spanning X 0..31 is filed under chunks 0 and 1
        // only. Sets emptied by unindexing stay in the map, and lookups treat them as no claims.
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                String key = getChunkKey(claim.getWorldName(), cx, cz);
                claimsByChunk.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(claim);
            }
        }
        
        // Update Dynmap if enabled
        if (plugin.getDynmapHook() != null && plugin.getDynmapHook().isEnabled()) {
            plugin.getDynmapHook().addClaimMarker(claim);
        }
    }
    
    /**
     * Indexes a claim (public access)
     */
    public void indexClaimPublic(Claim claim) {
        // This only indexes the claim and adds its map marker; it does not save the claim or spawn
        // an NPC.
        indexClaim(claim);
    }

    /**
     * Files a claim under its current owner in the owner index, after Claim.setOwner.
     */
    public void reindexOwner(Claim claim) {
        claimsByPlayer.values().forEach(claims -> claims.remove(claim));
        claimsByPlayer.computeIfAbsent(claim.getOwnerUUID(), k -> ConcurrentHashMap.newKeySet()).add(claim);
    }

    
    /**
     * Removes a claim from all indices
     */
    private void unindexClaim(Claim claim) {
        claimsById.remove(claim.getId());
        
        Set<Claim> worldClaims = claimsByWorld.get(claim.getWorldName());
        if (worldClaims != null) worldClaims.remove(claim);
        
        Set<Claim> playerClaims = claimsByPlayer.get(claim.getOwnerUUID());
        if (playerClaims != null) playerClaims.remove(claim);
        
        // Remove from all chunks it covered
        int minChunkX = claim.getMinX() >> 4;
        int maxChunkX = claim.getMaxX() >> 4;
        int minChunkZ = claim.getMinZ() >> 4;
        int maxChunkZ = claim.getMaxZ() >> 4;
        
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                String key = getChunkKey(claim.getWorldName(), cx, cz);
                Set<Claim> chunkClaims = claimsByChunk.get(key);
                if (chunkClaims != null) {
                    chunkClaims.remove(claim);
                }
            }
        }
        
        // Remove from Dynmap
        if (plugin.getDynmapHook() != null && plugin.getDynmapHook().isEnabled()) {
            plugin.getDynmapHook().removeClaimMarker(claim.getId());
        }
        // Remove from BlueMap (the hook checks whether it is enabled)
        if (plugin.getBlueMapHook() != null) plugin.getBlueMapHook().removeClaimMarker(claim.getId());
    }
    
    /**
     * Re-indexes a claim's chunks after boundary change
     */
    private void reindexClaimChunks(Claim claim, int oldMinX, int oldMinZ, int oldMaxX, int oldMaxZ) {
        // Remove from old chunks
        int oldMinChunkX = oldMinX >> 4;
        int oldMaxChunkX = oldMaxX >> 4;
        int oldMinChunkZ = oldMinZ >> 4;
        int oldMaxChunkZ = oldMaxZ >> 4;
        
        // Old chunks must be cleared before new ones are added. In the reverse order, chunks
        // covered by both the old and the new bounds would lose the claim. When X 0..20 grows to
        // 0..40, chunks 0 and 1 are removed and then added back by the second loop.
        for (int cx = oldMinChunkX; cx <= oldMaxChunkX; cx++) {
            for (int cz = oldMinChunkZ; cz <= oldMaxChunkZ; cz++) {
                String key = getChunkKey(claim.getWorldName(), cx, cz);
                Set<Claim> chunkClaims = claimsByChunk.get(key);
                if (chunkClaims != null) {
                    chunkClaims.remove(claim);
                }
            }
        }
        
        // Add to new chunks
        int minChunkX = claim.getMinX() >> 4;
        int maxChunkX = claim.getMaxX() >> 4;
        int minChunkZ = claim.getMinZ() >> 4;
        int maxChunkZ = claim.getMaxZ() >> 4;
        
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                String key = getChunkKey(claim.getWorldName(), cx, cz);
                claimsByChunk.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(claim);
            }
        }
    }
    
    /**
     * Loads all claims from the database
     */
    public void loadClaims() {
        // All four indices are emptied before reading, so claims gone from the database disappear
        // from memory too. reloadAllClaims saves dirty claims before calling this, so in-memory
        // edits survive the reload. Dynmap markers are re-added through indexClaim, not cleared
        // here.
        claimsById.clear();
        claimsByWorld.clear();
        claimsByPlayer.clear();
        claimsByChunk.clear();
        
        List<Claim> claims = database.loadAllClaims();
        for (Claim claim : claims) {
            indexClaim(claim);
        }
        
        plugin.getLogger().info("Loaded " + claims.size() + " claims.");
    }
    
    /**
     * Reloads all claims
     */
    public void reloadAllClaims() {
        // Save current state first
        saveAllClaims();
        
        // Clear and reload from database
        loadClaims();
        
        plugin.getLogger().info("Claims reloaded.");
    }
    
    /**
     * Saves all modified claims to the database
     */
    public void saveAllClaims() {
        int saved = 0;
        // Only claims marked dirty are written.
        for (Claim claim : claimsById.values()) {
            if (claim.isDirty()) {
                database.saveClaim(claim);
                saved++;
            }
        }
        if (saved > 0) {
            plugin.getLogger().info("Saved " + saved + " claims.");
        }
    }
    
    // =========================================================================
    // Claim lookup methods - OPTIMIZED with chunk-based spatial indexing
    // =========================================================================
    
    /**
     * Gets the smallest claim/subclaim at a location.
     * If a player is inside a subclaim, returns the subclaim.
     * Uses chunk-based lookup for O(1) performance.
     */
    public Claim getClaimAt(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        
        String worldName = location.getWorld().getName();
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        String key = getChunkKey(worldName, chunkX, chunkZ);
        
        Set<Claim> chunkClaims = claimsByChunk.get(key);
        if (chunkClaims == null || chunkClaims.isEmpty()) {
            return null;
        }
        
        Claim smallestClaim = null;
        int smallestArea = Integer.MAX_VALUE;
        
        for (Claim claim : chunkClaims) {
            // Strict less-than keeps the first claim met among equal areas, and the set has no
            // fixed order. Two overlapping claims of the same size can therefore resolve either
            // way. A subclaim is never larger than its parent, because it must lie inside it.
            if (claim.contains(location) && claim.getArea() < smallestArea) {
                smallestArea = claim.getArea();
                smallestClaim = claim;
            }
        }
        
        return smallestClaim;
    }

    /**
     * Check if a player has a specific flag at a location.
     */
    public boolean hasFlag(Player player, Location loc, ClaimFlag flag) {
        // Order matters. The bypass permission wins over everything and unclaimed land always
        // allows. An admin claim is decided only by the admin permission, so per-player flags on
        // an admin claim are never read.
        if (player.hasPermission("horizonsclaims.bypass")) {
            return true;
        }

        Claim claim = getClaimAt(loc);
        if (claim == null) {
            return true; // Wilderness is not protected
        }

        if (claim.isAdminClaim()) {
            return player.hasPermission("horizonsclaims.admin");
        }

        return claim.hasFlag(player.getUniqueId(), flag);
    }
    
    /**
     * Gets all claims (main claim + subclaims) at a location.
     * Returns a list sorted by area (smallest first, so subclaims come before their parent).
     * Uses chunk-based lookup for O(1) performance.
     */
    public List<Claim> getClaimsAt(Location location) {
        List<Claim> claims = new ArrayList<>();
        if (location == null || location.getWorld() == null) {
            return claims;
        }
        
        String worldName = location.getWorld().getName();
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        String key = getChunkKey(worldName, chunkX, chunkZ);
        
        Set<Claim> chunkClaims = claimsByChunk.get(key);
        if (chunkClaims == null || chunkClaims.isEmpty()) {
            return claims;
        }
        
        for (Claim claim : chunkClaims) {
            if (claim.contains(location)) {
                claims.add(claim);
            }
        }
        
        // Sort by area (smallest first = children before parent)
        claims.sort((a, b) -> Integer.compare(a.getArea(), b.getArea()));
        return claims;
    }
    
    /**
     * Gets the subclaim at a location, if any.
     * Returns the smallest subclaim that contains the location.
     */
    public Claim getSubclaimAt(Location location) {
        List<Claim> claims = getClaimsAt(location);
        for (Claim claim : claims) {
            if (claim.isSubclaim()) {
                return claim;
            }
        }
        return null;
    }
    
    /**
     * Gets the main claim at a location (not subclaim).
     */
    public Claim getMainClaimAt(Location location) {
        List<Claim> claims = getClaimsAt(location);
        // The list is sorted smallest first, so walking from the end returns the largest
        // non-subclaim containing the point.
        for (int i = claims.size() - 1; i >= 0; i--) {
            Claim claim = claims.get(i);
            if (!claim.isSubclaim()) {
                return claim;
            }
        }
        return null;
    }
    
    /**
     * Gets all claims owned by a player.
     */
    public List<Claim> getPlayerClaims(UUID playerUUID) {
        Set<Claim> claims = claimsByPlayer.get(playerUUID);
        // This returns a copy, so callers may change the list without touching the index. It
        // includes the player's subclaims.
        return claims != null ? new ArrayList<>(claims) : new ArrayList<>();
    }
    
    /**
     * Gets the number of claims owned by a player.
     */
    public int getPlayerClaimCount(UUID playerUUID) {
        Set<Claim> claims = claimsByPlayer.get(playerUUID);
        return claims != null ? claims.size() : 0;
    }
    
    /**
     * Checks if a player can create more claims.
     */
    public boolean canCreateClaim(Player player) {
        if (player.hasPermission("horizonsclaims.unlimited")) {
            return true;
        }
        
        int maxClaims = config.getMaxClaimsPerPlayer();
        // 0 or below means unlimited, as in createClaim.
        if (maxClaims <= 0) return true; // Unlimited
        
        // The count includes subclaims, which indexClaim files under the parent's owner.
        return getPlayerClaimCount(player.getUniqueId()) < maxClaims;
    }
    
    // =========================================================================
    // Claim creation
    // =========================================================================
    
    /**
     * Result of a claim creation attempt
     */
    public static class CreateClaimResult {
        private final Claim claim;
        private final CreateClaimError error;
        private final int requiredBlocks;
        private final int availableBlocks;
        
        public CreateClaimResult(Claim claim, CreateClaimError error) {
            this(claim, error, 0, 0);
        }
        
        public CreateClaimResult(Claim claim, CreateClaimError error, int requiredBlocks, int availableBlocks) {
            this.claim = claim;
            this.error = error;
            this.requiredBlocks = requiredBlocks;
            this.availableBlocks = availableBlocks;
        }
        
        /**
         * Success needs both a claim and no error. requiredBlocks and availableBlocks are filled
         * only for NOT_ENOUGH_BLOCKS.
         */
        public boolean isSuccess() { return claim != null && error == null; }
        public Claim getClaim() { return claim; }
        public CreateClaimError getError() { return error; }
        public int getRequiredBlocks() { return requiredBlocks; }
        public int getAvailableBlocks() { return availableBlocks; }
    }
    
    /**
     * Error types for claim creation
     */
    public enum CreateClaimError {
        DIFFERENT_WORLDS,
        WORLD_DISABLED,
        TOO_SMALL,
        TOO_LARGE,
        CLAIM_LIMIT,
        OVERLAPS,
        OVERLAPS_OWN,
        NOT_ENOUGH_BLOCKS,
        WORLDGUARD_REGION,
        TOO_CLOSE,
        DATABASE_ERROR,
        NOT_OWNER,
        OUTSIDE_PARENT
    }
    
    /**
     * Creates a new claim.
     * 
     * @param player The player creating the claim
     * @param corner1 First corner location
     * @param corner2 Second corner location
     * @return CreateClaimResult with claim or error details
     */
    public CreateClaimResult createClaim(Player player, Location corner1, Location corner2) {
        // Validate worlds
        if (!corner1.getWorld().equals(corner2.getWorld())) {
            return new CreateClaimResult(null, CreateClaimError.DIFFERENT_WORLDS);
        }
        
        String worldName = corner1.getWorld().getName();
        if (config.isWorldDisabled(worldName)) {
            return new CreateClaimResult(null, CreateClaimError.WORLD_DISABLED);
        }
        
        // Calculate dimensions
        int minX = Math.min(corner1.getBlockX(), corner2.getBlockX());
        int maxX = Math.max(corner1.getBlockX(), corner2.getBlockX());
        int minZ = Math.min(corner1.getBlockZ(), corner2.getBlockZ());
        int maxZ = Math.max(corner1.getBlockZ(), corner2.getBlockZ());
        
        // Bounds are inclusive block coordinates, hence the +1. Corners at X 0 and X 9 give a
        // width of 10.
        int width = maxX - minX + 1;
        int length = maxZ - minZ + 1;
        int area = width * length;
        
        // Check minimum size
        if (width < config.getMinClaimWidth() || length < config.getMinClaimLength()) {
            return new CreateClaimResult(null, CreateClaimError.TOO_SMALL);
        }
        
        // Check maximum size
        int maxWidth = config.getMaxClaimWidth();
        int maxLength = config.getMaxClaimLength();
        if ((maxWidth > 0 && width > maxWidth) || (maxLength > 0 && length > maxLength)) {
            return new CreateClaimResult(null, CreateClaimError.TOO_LARGE);
        }
        
        // Check claim limit
        if (!player.hasPermission("horizonsclaims.unlimited")) {
            int maxClaims = config.getMaxClaimsPerPlayer();
            // Only a positive limit is enforced here; 0 or below skips the check.
            if (maxClaims > 0 && getPlayerClaimCount(player.getUniqueId()) >= maxClaims) {
                return new CreateClaimResult(null, CreateClaimError.CLAIM_LIMIT);
            }
        }
        
        // Check claim blocks
        if (config.isClaimBlocksEnabled() && !player.hasPermission("horizonsclaims.bypass.cost")) {
            // The cost is area times the per-block cost, so a 10 by 12 claim at cost 2 needs 240
            // blocks. On a shortage the result carries both figures.
            int cost = area * config.getClaimBlockCost();
            int available = database.getClaimBlocks(player.getUniqueId());
            
            if (available < cost) {
                return new CreateClaimResult(null, CreateClaimError.NOT_ENOUGH_BLOCKS, cost, available);
            }
        }
        
        // Check for overlaps with existing claims
        for (Claim existing : claimsById.values()) {
            // This scans every claim, subclaims included, rather than using the chunk index. The
            // first overlap met decides the error. An overlap with the player's own claim reports
            // OVERLAPS_OWN only if that claim is met before a foreign one.
            if (existing.overlaps(worldName, minX, minZ, maxX, maxZ)) {
                if (existing.getOwnerUUID().equals(player.getUniqueId())) {
                    return new CreateClaimResult(null, CreateClaimError.OVERLAPS_OWN);
                }
                return new CreateClaimResult(null, CreateClaimError.OVERLAPS);
            }
        }
        
        // Check WorldGuard regions
        if (config.isWorldGuardProtectionEnabled() && !player.hasPermission("horizonsclaims.bypass.worldguard")) {
            if (plugin.getWorldGuardHook() != null && plugin.getWorldGuardHook().isEnabled()) {
                if (plugin.getWorldGuardHook().overlapsRegion(corner1.getWorld(), minX, minZ, maxX, maxZ)) {
                    return new CreateClaimResult(null, CreateClaimError.WORLDGUARD_REGION);
                }
            }
        }
        
        // Check anti-claim-camping distance
        if (config.isAntiClaimCampingEnabled() && !player.hasPermission("horizonsclaims.bypass.distance")) {
            int minDistance = config.getAntiClaimCampingDistance();
            if (minDistance > 0) {
                for (Claim existing : claimsById.values()) {
                    // Own claims, subclaims and claims in other worlds never count toward the
                    // camping distance. Admin claims do count, since they belong to the zero UUID
                    // and not to the player.
                    if (existing.getOwnerUUID().equals(player.getUniqueId())) continue; // Skip own claims
                    if (existing.isSubclaim()) continue; // Skip subclaims
                    if (!existing.getWorldName().equals(worldName)) continue; // Skip other worlds
                    
                    // Calculate minimum distance between claim rectangles
                    int distance = 0;
                    int distanceX = 0, distanceZ = 0;
                    
                    // Gaps are measured between edge coordinates. A new claim ending at X 10 and
                    // an existing one starting at X 15 are 5 apart. Adjacent claims (10 and 11)
                    // are 1 apart, so a gap of 0 on both axes can only mean overlap, which was
                    // rejected above.
                    if (maxX < existing.getMinX()) {
                        distanceX = existing.getMinX() - maxX;
                    } else if (minX > existing.getMaxX()) {
                        distanceX = minX - existing.getMaxX();
                    }
                    
                    if (maxZ < existing.getMinZ()) {
                        distanceZ = existing.getMinZ() - maxZ;
                    } else if (minZ > existing.getMaxZ()) {
                        distanceZ = minZ - existing.getMaxZ();
                    }
                    
                    // If they overlap in one axis, use distance in other axis
                    if (distanceX == 0 && distanceZ == 0) {
                        // Would overlap - but we already checked that above
                        continue;
                    } else if (distanceX == 0) {
                        distance = distanceZ;
                    } else if (distanceZ == 0) {
                        distance = distanceX;
                    } else {
                        // Diagonal distance - use the larger one
                        distance = Math.max(distanceX, distanceZ);
                    }
                    
                    // When the rectangles are apart on both axes, the longer gap is used. With
                    // gaps of 20 on X and 3 on Z the distance is 20, so a minimum of 10 allows the
                    // claim.
                    if (distance > 0 && distance < minDistance) {
                        return new CreateClaimResult(null, CreateClaimError.TOO_CLOSE);
                    }
                }
            }
        }
        
        // Create the claim
        Claim claim = new Claim(player.getUniqueId(), player.getName(), worldName, minX, minZ, maxX, maxZ);
        
        // Save to database
        if (!database.saveClaim(claim)) {
            return new CreateClaimResult(null, CreateClaimError.DATABASE_ERROR);
        }
        
        // Deduct claim blocks
        if (config.isClaimBlocksEnabled() && !player.hasPermission("horizonsclaims.bypass.cost")) {
            // Blocks are taken only after the save succeeded, so a failed save costs nothing. The
            // cost is recomputed the same way as in the earlier check.
            int cost = area * config.getClaimBlockCost();
            database.removeClaimBlocks(player.getUniqueId(), cost);
        }
        
        // Index the claim
        indexClaim(claim);
        
        // Spawn NPC for the claim
        spawnClaimNPC(claim);
        
        return new CreateClaimResult(claim, null);
    }
    
    /**
     * Creates an admin/server claim. No player checks apply.
     * 
     * @param corner1 First corner location
     * @param corner2 Second corner location
     * @param claimName Optional name for the claim
     * @return CreateClaimResult with claim or error details
     */
    public CreateClaimResult createAdminClaim(Location corner1, Location corner2, String claimName) {
        // Validate worlds
        if (!corner1.getWorld().equals(corner2.getWorld())) {
            return new CreateClaimResult(null, CreateClaimError.DIFFERENT_WORLDS);
        }
        
        String worldName = corner1.getWorld().getName();
        
        // Calculate dimensions
        int minX = Math.min(corner1.getBlockX(), corner2.getBlockX());
        int maxX = Math.max(corner1.getBlockX(), corner2.getBlockX());
        int minZ = Math.min(corner1.getBlockZ(), corner2.getBlockZ());
        int maxZ = Math.max(corner1.getBlockZ(), corner2.getBlockZ());
        
        // Check for overlaps
        for (Claim existing : claimsById.values()) {
            // Any overlap with any claim, subclaims included, rejects the admin claim.
            if (existing.overlaps(worldName, minX, minZ, maxX, maxZ)) {
                return new CreateClaimResult(null, CreateClaimError.OVERLAPS);
            }
        }
        
        // Create admin claim (server owner UUID = 0)
        UUID serverUUID = new UUID(0, 0);
        // Admin claims belong to the all-zero UUID with owner name "Server". They skip the size,
        // limit, cost, WorldGuard and distance checks, and get no NPC.
        Claim claim = new Claim(serverUUID, "Server", worldName, minX, minZ, maxX, maxZ);
        claim.setAdminClaim(true);
        
        if (claimName != null && !claimName.isEmpty()) {
            claim.setClaimName(claimName);
        }
        
        // Save to database
        if (!database.saveClaim(claim)) {
            return new CreateClaimResult(null, CreateClaimError.DATABASE_ERROR);
        }
        
        // Index the claim
        indexClaim(claim);
        
        return new CreateClaimResult(claim, null);
    }
    
    /**
     * Creates a subclaim within a parent claim.
     * 
     * @param player The player creating the subclaim
     * @param parentClaim The parent claim
     * @param corner1 First corner location
     * @param corner2 Second corner location
     * @return CreateClaimResult with claim or error details
     */
    public CreateClaimResult createSubclaim(Player player, Claim parentClaim, Location corner1, Location corner2) {
        // Validate worlds
        if (!corner1.getWorld().equals(corner2.getWorld())) {
            return new CreateClaimResult(null, CreateClaimError.DIFFERENT_WORLDS);
        }
        
        String worldName = corner1.getWorld().getName();
        
        // Check if same world as parent
        if (!parentClaim.getWorldName().equals(worldName)) {
            return new CreateClaimResult(null, CreateClaimError.DIFFERENT_WORLDS);
        }
        
        // Subclaims cannot be nested inside other subclaims
        if (parentClaim.isSubclaim()) {
            // A subclaim given as parent is refused with OVERLAPS; there is no separate error for
            // nesting.
            return new CreateClaimResult(null, CreateClaimError.OVERLAPS);
        }
        
        // Check if player is owner of parent or an admin
        boolean isOwner = parentClaim.getOwnerUUID().equals(player.getUniqueId());
        boolean isAdmin = player.hasPermission("horizonsclaims.admin");
        if (!isOwner && !isAdmin) {
            return new CreateClaimResult(null, CreateClaimError.NOT_OWNER);
        }
        
        // Calculate dimensions
        int minX = Math.min(corner1.getBlockX(), corner2.getBlockX());
        int maxX = Math.max(corner1.getBlockX(), corner2.getBlockX());
        int minZ = Math.min(corner1.getBlockZ(), corner2.getBlockZ());
        int maxZ = Math.max(corner1.getBlockZ(), corner2.getBlockZ());
        
        int width = maxX - minX + 1;
        int length = maxZ - minZ + 1;
        
        // Check minimum size
        int minSize = config.getMinSubclaimSize();
        // Both sides are checked against a single minimum. With a minimum of 3, a 3 by 10 subclaim
        // passes and a 2 by 10 one fails.
        if (width < minSize || length < minSize) {
            return new CreateClaimResult(null, CreateClaimError.TOO_SMALL);
        }
        
        // Check maximum number of subclaims
        int maxSubclaims = config.getMaxSubclaimsPerClaim();
        if (maxSubclaims > 0) {
            List<Claim> existingSubclaims = getSubclaims(parentClaim.getId());
            if (existingSubclaims.size() >= maxSubclaims) {
                return new CreateClaimResult(null, CreateClaimError.CLAIM_LIMIT);
            }
        }
        
        // Check if subclaim is inside parent claim
        if (minX < parentClaim.getMinX() || maxX > parentClaim.getMaxX() ||
            minZ < parentClaim.getMinZ() || maxZ > parentClaim.getMaxZ()) {
            return new CreateClaimResult(null, CreateClaimError.OUTSIDE_PARENT);
        }
        
        // Check for overlaps with other subclaims
        for (Claim existing : claimsById.values()) {
            // Only sibling subclaims of this parent are checked. The parent itself is not, because
            // the bounds check above already keeps the subclaim inside it.
            if (existing.isSubclaim() && 
                existing.getParentClaimId() == parentClaim.getId() &&
                existing.overlaps(worldName, minX, minZ, maxX, maxZ)) {
                return new CreateClaimResult(null, CreateClaimError.OVERLAPS);
            }
        }
        
        // Create the subclaim
        Claim subclaim = new Claim(parentClaim.getOwnerUUID(), parentClaim.getOwnerName(), worldName, minX, minZ, maxX, maxZ);
        // The subclaim takes the parent's owner even when an admin creates it, so it is filed and
        // counted under that owner. No claim blocks are charged for subclaims.
        subclaim.setParentClaimId(parentClaim.getId());
        
        // Save to database
        if (!database.saveClaim(subclaim)) {
            return new CreateClaimResult(null, CreateClaimError.DATABASE_ERROR);
        }
        
        // Index the claim
        indexClaim(subclaim);
        
        plugin.getLogger().info("Subclaim #" + subclaim.getId() + " created in claim #" + parentClaim.getId() + 
                " by " + player.getName() + " (" + width + "x" + length + ")");
        
        return new CreateClaimResult(subclaim, null);
    }
    
    /**
     * Deletes a claim.
     * 
     * @param claim The claim to delete
     * @return true if successful
     */
    public boolean deleteClaim(Claim claim) {
        return deleteClaim(claim, null);
    }
    
    /**
     * Deletes a claim and refunds claim blocks.
     * 
     * @param claim The claim to delete
     * @param player The player deleting the claim, or null for no refund
     * @return true if successful
     */
    public boolean deleteClaim(Claim claim, Player player) {
        // First delete all subclaims if this is a main claim
        if (!claim.isSubclaim()) {
            // Subclaims are removed from the database and the indices before the parent is
            // touched. This happens one by one, whatever each delete returns.
            List<Claim> subclaims = getSubclaims(claim.getId());
            for (Claim subclaim : subclaims) {
                database.deleteClaim(subclaim);
                unindexClaim(subclaim);
            }
        }
        
        // Delete from database
        if (!database.deleteClaim(claim)) {
            return false;
        }
        
        // Delete the claim's NPC
        deleteClaimNPC(claim);
        
        // Remove from indices
        unindexClaim(claim);
        
        // Refund claim blocks; subclaims cost none, so they refund none
        if (player != null && config.isClaimBlocksEnabled()) {
            // Only the call with a non-null player refunds, and the blocks go to the claim's owner.
            int refund = getDeleteRefund(claim);
            
            if (refund > 0) {
                database.addClaimBlocks(claim.getOwnerUUID(), refund);
            }
        }
        
        return true;
    }
    
    /**
     * The claim blocks a deleted claim gives back at the refund percentage, 0 for a subclaim.
     */
    public int getDeleteRefund(Claim claim) {
        if (claim.isSubclaim()) {
            return 0;
        }
        // The refund is rounded: area 101 at cost 1 and a rate of 0.5 gives 50.5, which becomes 51.
        return (int) Math.round(claim.getArea() * config.getClaimBlockCost() * config.getRefundPercentage());
    }
    
    /**
     * Gets all subclaims for a parent claim.
     */
    public List<Claim> getSubclaims(int parentClaimId) {
        List<Claim> subclaims = new ArrayList<>();
        for (Claim claim : claimsById.values()) {
            if (claim.isSubclaim() && claim.getParentClaimId() == parentClaimId) {
                subclaims.add(claim);
            }
        }
        return subclaims;
    }
    
    /**
     * Adds a trusted player to a claim.
     * 
     * @param claim The claim
     * @param playerUUID The player to trust
     * @return true if successful
     */
    public boolean trustPlayer(Claim claim, UUID playerUUID) {
        if (claim.addTrusted(playerUUID)) {
            database.saveTrustedPlayers(claim);
            return true;
        }
        return false;
    }
    
    /**
     * Removes a trusted player from a claim.
     * 
     * @param claim The claim
     * @param playerUUID The player to untrust
     * @return true if successful
     */
    public boolean untrustPlayer(Claim claim, UUID playerUUID) {
        if (claim.removeTrusted(playerUUID)) {
            database.saveTrustedPlayers(claim);
            return true;
        }
        return false;
    }
    
    // =========================================================================
    // Selection handling
    // =========================================================================
    
    /**
     * Sets the first corner selection for a player.
     */
    public void setSelection(UUID playerUUID, Location location) {
        playerSelections.put(playerUUID, location);
    }
    
    /**
     * Gets the current selection for a player.
     */
    public Location getSelection(UUID playerUUID) {
        return playerSelections.get(playerUUID);
    }
    
    /**
     * Clears the selection for a player.
     */
    public void clearSelection(UUID playerUUID) {
        playerSelections.remove(playerUUID);
    }
    
    /**
     * Checks if a player has a pending (single-corner) selection.
     */
    public boolean hasSelection(UUID playerUUID) {
        return playerSelections.containsKey(playerUUID);
    }
    
    /**
     * Sets both corners of an admin selection.
     */
    public void setAdminSelection(UUID playerUUID, Location corner1, Location corner2) {
        adminSelections.put(playerUUID, new Location[]{corner1, corner2});
    }
    
    /**
     * Gets the admin selection for a player.
     * @return Array of [corner1, corner2], or null if not set
     */
    public Location[] getAdminSelection(UUID playerUUID) {
        return adminSelections.get(playerUUID);
    }
    
    /**
     * Checks if a player has an admin selection.
     */
    public boolean hasAdminSelection(UUID playerUUID) {
        return adminSelections.containsKey(playerUUID);
    }
    
    /**
     * Clears the admin selection for a player.
     */
    public void clearAdminSelection(UUID playerUUID) {
        adminSelections.remove(playerUUID);
    }
    
    // =========================================================================
    // Visualization
    // =========================================================================
    
    /**
     * Shows claim borders to a player using particle effects.
     * Always shows outer bounds of the claim area.
     * 
     * @param player The player to show borders to
     * @param claim The claim to visualize
     */
    public void visualizeClaim(Player player, Claim claim) {
        if (!config.isVisualizationEnabled()) return;
        
        // Cancel any existing visualization for this player
        cancelVisualization(player.getUniqueId());
        
        World world = claim.getWorld();
        if (world == null) return;
        
        // Duration in ticks (20 ticks = 1 second)
        int duration = config.getVisualizationDuration() * 20;
        
        // Create a repeating task to show particles
        BukkitRunnable task = new BukkitRunnable() {
            int ticks = 0;
            
            @Override
            public void run() {
                // The task runs every tick from the start. With a duration of 0, the first run
                // cancels it before any particle appears. A player going offline also ends the
                // task and removes its map entry.
                if (ticks >= duration || !player.isOnline()) {
                    cancel();
                    visualizationTasks.remove(player.getUniqueId());
                    return;
                }
                
                // Show particles every 5 ticks to reduce lag
                if (ticks % 5 == 0) {
                    // Particles are drawn every fifth tick, so four times a second. A 10 second
                    // duration is 200 ticks and 40 draws.
                    showClaimParticles(player, claim);
                }
                
                ticks++;
            }
        };
        
        task.runTaskTimer(plugin, 0L, 1L);
        // The earlier cancel keeps at most one task per player. The removal inside run() therefore
        // only ever drops this task's own entry.
        visualizationTasks.put(player.getUniqueId(), task);
    }
    
    /**
     * Shows claim outer boundary particle effects.
     * Simple and clean - only shows the outer edges of the claim.
     */
    private void showClaimParticles(Player player, Claim claim) {
        World world = claim.getWorld();
        if (world == null) return;
        
        int minX = claim.getMinX();
        int maxX = claim.getMaxX();
        int minZ = claim.getMinZ();
        int maxZ = claim.getMaxZ();
        
        // Use player's Y position for particle height
        int y = player.getLocation().getBlockY();
        
        // Particle settings
        Particle boundaryParticle = Particle.FLAME;
        
        // Show corner particles
        spawnParticle(player, world, minX, y, minZ, boundaryParticle);
        // Bounds are inclusive blocks, so the far edge lies at max + 1. A claim from X 0 to 9 is
        // outlined at X 0 and X 10.
        spawnParticle(player, world, maxX + 1, y, minZ, boundaryParticle);
        spawnParticle(player, world, minX, y, maxZ + 1, boundaryParticle);
        spawnParticle(player, world, maxX + 1, y, maxZ + 1, boundaryParticle);
        
        // Create golden/yellow dust for a distinctive look
        Particle.DustOptions dustOptions = new Particle.DustOptions(
            Color.fromRGB(255, 215, 0), // Gold color
            1.0f // Size
        );
        
        // Show edge particles along all 4 sides
        // North edge (minZ) and South edge (maxZ)
        for (int x = minX; x <= maxX + 1; x += 2) {
            // Dust is placed every second block from min to max + 1. When maxX + 1 - minX is odd,
            // the last dust falls one short of the far corner, which the flame marks instead. Dust
            // sits half a block up, and flames a full block up.
            player.spawnParticle(Particle.DUST, x, y + 0.5, minZ, 1, dustOptions);
            player.spawnParticle(Particle.DUST, x, y + 0.5, maxZ + 1, 1, dustOptions);
        }
        
        // West edge (minX) and East edge (maxX)
        for (int z = minZ; z <= maxZ + 1; z += 2) {
            player.spawnParticle(Particle.DUST, minX, y + 0.5, z, 1, dustOptions);
            player.spawnParticle(Particle.DUST, maxX + 1, y + 0.5, z, 1, dustOptions);
        }
    }
    
    /**
     * Spawns a particle at a location for a specific player.
     */
    private void spawnParticle(Player player, World world, int x, int y, int z, Particle particle) {
        // Zero offsets and zero speed keep the flame at the exact point instead of drifting.
        player.spawnParticle(particle, x, y + 1, z, 1, 0, 0, 0, 0);
    }
    
    /**
     * Cancels visualization for a player.
     */
    public void cancelVisualization(UUID playerUUID) {
        BukkitRunnable task = visualizationTasks.remove(playerUUID);
        if (task != null) {
            task.cancel();
        }
    }
    
    // =========================================================================
    // Accessors
    // =========================================================================
    
    /**
     * Gets all claims.
     */
    public Collection<Claim> getAllClaims() {
        // This is a read-only live view over claimsById, so it reflects later additions and
        // removals.
        return Collections.unmodifiableCollection(claimsById.values());
    }
    
    /**
     * Gets a claim by ID.
     */
    public Claim getClaimById(int id) {
        return claimsById.get(id);
    }
    
    /**
     * Gets a claim by name for a specific player.
     * First tries exact match, then partial/contains match.
     * 
     * @param name The name to search for (case-insensitive)
     * @param playerUUID The player who owns the claim (null for any player)
     * @return The first matching claim, or null if not found
     */
    public Claim getClaimByName(String name, UUID playerUUID) {
        if (name == null || name.isEmpty()) return null;
        
        String searchName = name.toLowerCase();
        
        // If player specified, search their claims first
        if (playerUUID != null) {
            // With a player given, that player's claims are tried first, exact match then partial.
            // If none matches, the search falls through to all claims, so a name can still resolve
            // to another player's claim.
            List<Claim> playerClaims = getPlayerClaims(playerUUID);
            
            // Try exact match first
            for (Claim claim : playerClaims) {
                String claimName = claim.getClaimName();
                if (claimName != null && claimName.equalsIgnoreCase(name)) {
                    return claim;
                }
            }
            
            // Try partial match
            for (Claim claim : playerClaims) {
                String claimName = claim.getClaimName();
                if (claimName != null && claimName.toLowerCase().contains(searchName)) {
                    return claim;
                }
            }
        }
        
        // Try exact match on all claims
        for (Claim claim : claimsById.values()) {
            String claimName = claim.getClaimName();
            if (claimName != null && claimName.equalsIgnoreCase(name)) {
                return claim;
            }
        }
        
        // Try partial match on all claims
        for (Claim claim : claimsById.values()) {
            // Among several partial matches the first one met wins, and the map's iteration order
            // is not fixed.
            String claimName = claim.getClaimName();
            if (claimName != null && claimName.toLowerCase().contains(searchName)) {
                return claim;
            }
        }
        
        return null;
    }
    
    /**
     * Information about which claim a player is in and nearby claims
     */
    public static class NearbyClaimsInfo {
        private Claim currentClaim;
        private final List<ClaimDistance> nearbyClaims = new ArrayList<>();
        
        public Claim getCurrentClaim() { return currentClaim; }
        public void setCurrentClaim(Claim claim) { this.currentClaim = claim; }
        public boolean isInsideClaim() { return currentClaim != null; }
        
        public void addNearbyClaim(Claim claim, int distance) {
            nearbyClaims.add(new ClaimDistance(claim, distance));
        }
        
        public List<ClaimDistance> getNearbyClaims() { return nearbyClaims; }
        
        public void sortByDistance() {
            nearbyClaims.sort((a, b) -> Integer.compare(a.distance, b.distance));
        }
        
        public boolean hasNearbyClaims() { return !nearbyClaims.isEmpty(); }
    }
    
    /**
     * Simple claim + distance holder
     */
    public static class ClaimDistance {
        public final Claim claim;
        public final int distance;
        
        public ClaimDistance(Claim claim, int distance) {
            this.claim = claim;
            this.distance = distance;
        }
    }
    
    /**
     * Gets information about which claim a player is in and nearby claims.
     * 
     * @param player The player
     * @param radius Search radius for nearby claims (in blocks)
     * @return NearbyClaimsInfo with current claim and nearby claims
     */
    public NearbyClaimsInfo getNearbyClaimsInfo(Player player, int radius) {
        Location playerLoc = player.getLocation();
        String worldName = playerLoc.getWorld().getName();
        int playerX = playerLoc.getBlockX();
        int playerZ = playerLoc.getBlockZ();
        
        NearbyClaimsInfo info = new NearbyClaimsInfo();
        
        // Check current claim first
        Claim currentClaim = getClaimAt(playerLoc);
        if (currentClaim != null) {
            info.setCurrentClaim(currentClaim);
        }
        
        // Check all claims in the world for nearby claims
        Set<Claim> worldClaims = claimsByWorld.get(worldName);
        if (worldClaims == null || worldClaims.isEmpty()) {
            return info;
        }
        
        // Subclaims are in the world set too. Only the smallest claim the player stands in is
        // skipped, so the parent of that subclaim is listed at distance 0.
        for (Claim claim : worldClaims) {
            // Skip the claim we're currently in
            if (claim.equals(currentClaim)) continue;
            
            // Calculate distance from player to claim boundaries
            int distance = calculateDistanceToClaim(playerX, playerZ, claim);
            
            // The radius is inclusive.
            if (distance <= radius) {
                info.addNearbyClaim(claim, distance);
            }
        }
        
        // The sort is stable, so claims at equal distance keep the set's iteration order.
        info.sortByDistance();
        return info;
    }
    
    /**
     * Calculates the Euclidean distance from a point to a claim's boundaries.
     */
    private int calculateDistanceToClaim(int x, int z, Claim claim) {
        int minX = claim.getMinX();
        int maxX = claim.getMaxX();
        int minZ = claim.getMinZ();
        int maxZ = claim.getMaxZ();
        
        // If inside claim
        if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
            return 0;
        }
        
        // Calculate distance to nearest edge
        int dx = 0, dz = 0;
        
        // This is the distance to the nearest point of the rectangle. From (0,0) to a claim
        // starting at X 3, Z 4, dx is 3 and dz is 4, giving 5. The result is truncated, so dx 1
        // and dz 1 give 1.
        if (x < minX) dx = minX - x;
        else if (x > maxX) dx = x - maxX;
        
        if (z < minZ) dz = minZ - z;
        else if (z > maxZ) dz = z - maxZ;
        
        // Return Euclidean distance
        return (int) Math.sqrt(dx * dx + dz * dz);
    }
    
    // =========================================================================
    // Smart Expansion System
    // =========================================================================
    
    /**
     * Result of a claim expansion
     */
    public static class ExpandClaimResult {
        private final boolean success;
        private final ExpandClaimError error;
        private final int cost;
        private final int areaChange;
        
        public ExpandClaimResult(boolean success, ExpandClaimError error, int cost, int areaChange) {
            this.success = success;
            this.error = error;
            this.cost = cost;
            this.areaChange = areaChange;
        }
        
        public boolean isSuccess() { return success; }
        public ExpandClaimError getError() { return error; }
        public int getCost() { return cost; }
        public int getAreaChange() { return areaChange; }
    }
    
    /**
     * Error types for claim expansion
     */
    public enum ExpandClaimError {
        NOT_OWNER,
        INVALID_DIRECTION,
        INVALID_AMOUNT,
        TOO_SMALL,
        TOO_LARGE,
        NOT_ENOUGH_BLOCKS,
        OVERLAPS,
        WORLDGUARD_REGION,
        CONTAINS_SUBCLAIM,
        DATABASE_ERROR
    }
    
    /**
     * Expands a claim in the specified direction(s).
     * 
     * @param player The player expanding the claim
     * @param claim The claim to expand
     * @param direction Direction: "north", "south", "east", "west", "all"
     * @param amount Number of blocks to expand
     * @return ExpandClaimResult with success status and details
     */
    public ExpandClaimResult expandClaim(Player player, Claim claim, String direction, int amount) {
        // Check ownership
        if (!claim.getOwnerUUID().equals(player.getUniqueId()) && !player.hasPermission("horizonsclaims.admin")) {
            return new ExpandClaimResult(false, ExpandClaimError.NOT_OWNER, 0, 0);
        }
        
        // Check amount
        if (amount <= 0) {
            return new ExpandClaimResult(false, ExpandClaimError.INVALID_AMOUNT, 0, 0);
        }
        
        // Calculate new bounds based on direction
        int newMinX = claim.getMinX();
        int newMaxX = claim.getMaxX();
        int newMinZ = claim.getMinZ();
        int newMaxZ = claim.getMaxZ();
        
        switch (direction.toLowerCase()) {
            // North lowers minZ and south raises maxZ, since north is negative Z. "all" grows
            // every side, so width and length each rise by twice the amount.
            case "north", "n" -> newMinZ -= amount;
            case "south", "s" -> newMaxZ += amount;
            case "east", "e" -> newMaxX += amount;
            case "west", "w" -> newMinX -= amount;
            case "all", "a" -> {
                newMinX -= amount;
                newMaxX += amount;
                newMinZ -= amount;
                newMaxZ += amount;
            }
            default -> {
                return new ExpandClaimResult(false, ExpandClaimError.INVALID_DIRECTION, 0, 0);
            }
        }
        
        // Calculate new area and cost
        int newWidth = newMaxX - newMinX + 1;
        int newLength = newMaxZ - newMinZ + 1;
        // A 10 by 10 claim expanded by 2 on all sides becomes 14 by 14. That adds 96 to the area,
        // and 96 is what gets charged.
        int newArea = newWidth * newLength;
        int oldArea = claim.getArea();
        int additionalArea = newArea - oldArea;
        
        // Check maximum size
        int maxWidth = config.getMaxClaimWidth();
        int maxLength = config.getMaxClaimLength();
        if ((maxWidth > 0 && newWidth > maxWidth) || (maxLength > 0 && newLength > maxLength)) {
            return new ExpandClaimResult(false, ExpandClaimError.TOO_LARGE, 0, 0);
        }
        
        // Check claim blocks
        int cost = 0;
        if (config.isClaimBlocksEnabled() && !player.hasPermission("horizonsclaims.bypass.cost")) {
            cost = additionalArea * config.getClaimBlockCost();
            int available = database.getClaimBlocks(player.getUniqueId());
            
            if (available < cost) {
                // For this error the fourth field holds the available block count, not an area
                // change.
                return new ExpandClaimResult(false, ExpandClaimError.NOT_ENOUGH_BLOCKS, cost, available);
            }
        }
        
        // Check for overlaps with other claims (excluding this one)
        for (Claim other : claimsById.values()) {
            if (other.getId() == claim.getId()) continue;
            // The claim's own subclaims lie inside it and are skipped. Subclaims of other claims
            // still count as overlaps.
            if (other.isSubclaim() && other.getParentClaimId() == claim.getId()) continue; // Allow subclaim overlap
            
            if (other.overlaps(claim.getWorldName(), newMinX, newMinZ, newMaxX, newMaxZ)) {
                return new ExpandClaimResult(false, ExpandClaimError.OVERLAPS, 0, 0);
            }
        }
        
        // Check WorldGuard
        if (config.isWorldGuardProtectionEnabled() && !player.hasPermission("horizonsclaims.bypass.worldguard")) {
            if (plugin.getWorldGuardHook() != null && plugin.getWorldGuardHook().isEnabled()) {
                // Check the full new bounds
                World world = claim.getWorld();
                if (world != null && plugin.getWorldGuardHook().overlapsRegion(world, newMinX, newMinZ, newMaxX, newMaxZ)) {
                    return new ExpandClaimResult(false, ExpandClaimError.WORLDGUARD_REGION, 0, 0);
                }
            }
        }
        
        // Store old bounds for rollback
        int oldMinX = claim.getMinX();
        int oldMinZ = claim.getMinZ();
        int oldMaxX = claim.getMaxX();
        int oldMaxZ = claim.getMaxZ();
        
        // Apply new bounds
        claim.setBounds(newMinX, newMinZ, newMaxX, newMaxZ);
        
        // Re-index the claim with new bounds
        reindexClaimChunks(claim, oldMinX, oldMinZ, oldMaxX, oldMaxZ);
        
        // Save to database using bounds-only update
        if (!database.updateClaimBounds(claim)) {
            // Rollback
            claim.setBounds(oldMinX, oldMinZ, oldMaxX, oldMaxZ);
            // Passing the new bounds as the old ones moves the chunk index back to the restored
            // bounds.
            reindexClaimChunks(claim, newMinX, newMinZ, newMaxX, newMaxZ);
            return new ExpandClaimResult(false, ExpandClaimError.DATABASE_ERROR, 0, 0);
        }
        
        // Deduct claim blocks
        if (config.isClaimBlocksEnabled() && !player.hasPermission("horizonsclaims.bypass.cost") && cost > 0) {
            // Blocks are taken only after the database write succeeded. They come from the acting
            // player, who may be an admin rather than the owner.
            database.removeClaimBlocks(player.getUniqueId(), cost);
        }
        
        return new ExpandClaimResult(true, null, cost, additionalArea);
    }
    
    /**
     * Shrinks a claim in the specified direction(s).
     * Returns claim blocks at the configured refund rate.
     * 
     * @param player The player shrinking the claim
     * @param claim The claim to shrink
     * @param direction Direction: "north", "south", "east", "west", "all"
     * @param amount Number of blocks to remove
     * @return ExpandClaimResult with success status and details (cost is refund amount)
     */
    public ExpandClaimResult shrinkClaim(Player player, Claim claim, String direction, int amount) {
        // Check ownership
        if (!claim.getOwnerUUID().equals(player.getUniqueId()) && !player.hasPermission("horizonsclaims.admin")) {
            return new ExpandClaimResult(false, ExpandClaimError.NOT_OWNER, 0, 0);
        }
        
        // Check amount
        if (amount <= 0) {
            return new ExpandClaimResult(false, ExpandClaimError.INVALID_AMOUNT, 0, 0);
        }
        
        // Calculate new bounds
        int newMinX = claim.getMinX();
        int newMaxX = claim.getMaxX();
        int newMinZ = claim.getMinZ();
        int newMaxZ = claim.getMaxZ();
        
        switch (direction.toLowerCase()) {
            case "north", "n" -> newMinZ += amount;
            case "south", "s" -> newMaxZ -= amount;
            case "east", "e" -> newMaxX -= amount;
            case "west", "w" -> newMinX += amount;
            case "all", "a" -> {
                newMinX += amount;
                newMaxX -= amount;
                newMinZ += amount;
                newMaxZ -= amount;
            }
            default -> {
                return new ExpandClaimResult(false, ExpandClaimError.INVALID_DIRECTION, 0, 0);
            }
        }
        
        // Check minimum size
        int newWidth = newMaxX - newMinX + 1;
        int newLength = newMaxZ - newMinZ + 1;
        
        // This also catches amounts larger than the claim, where width or length would drop to
        // zero or below, as long as the configured minimum is positive.
        if (newWidth < config.getMinClaimWidth() || newLength < config.getMinClaimLength()) {
            return new ExpandClaimResult(false, ExpandClaimError.TOO_SMALL, 0, 0);
        }
        
        // Check that no subclaims are outside the new bounds
        for (Claim subclaim : claimsById.values()) {
            // A shrink that would leave any subclaim partly outside the new bounds is refused, so
            // subclaims always stay within their parent.
            if (subclaim.isSubclaim() && subclaim.getParentClaimId() == claim.getId()) {
                if (subclaim.getMinX() < newMinX || subclaim.getMaxX() > newMaxX ||
                    subclaim.getMinZ() < newMinZ || subclaim.getMaxZ() > newMaxZ) {
                    return new ExpandClaimResult(false, ExpandClaimError.CONTAINS_SUBCLAIM, 0, 0);
                }
            }
        }
        
        // Calculate refund
        int newArea = newWidth * newLength;
        int oldArea = claim.getArea();
        int refundArea = oldArea - newArea;
        double refundPercentage = config.getRefundPercentage();
        // A 10 by 10 claim shrunk 2 from the north becomes 10 by 8, freeing 20. At cost 1 and a
        // rate of 0.5 the refund is 10. The refund ignores the bypass.cost permission and goes to
        // the acting player.
        int refund = (int) Math.round(refundArea * config.getClaimBlockCost() * refundPercentage);
        
        // Store old bounds for rollback
        int oldMinX = claim.getMinX();
        int oldMinZ = claim.getMinZ();
        int oldMaxX = claim.getMaxX();
        int oldMaxZ = claim.getMaxZ();
        
        // Apply new bounds
        claim.setBounds(newMinX, newMinZ, newMaxX, newMaxZ);
        
        // Re-index the claim with new bounds
        reindexClaimChunks(claim, oldMinX, oldMinZ, oldMaxX, oldMaxZ);
        
        // Save to database using bounds-only update
        if (!database.updateClaimBounds(claim)) {
            // Rollback
            claim.setBounds(oldMinX, oldMinZ, oldMaxX, oldMaxZ);
            reindexClaimChunks(claim, newMinX, newMinZ, newMaxX, newMaxZ);
            return new ExpandClaimResult(false, ExpandClaimError.DATABASE_ERROR, 0, 0);
        }
        
        // Refund claim blocks
        if (config.isClaimBlocksEnabled() && refund > 0) {
            database.addClaimBlocks(player.getUniqueId(), refund);
        }
        
        return new ExpandClaimResult(true, null, refund, refundArea);
    }
    
    /**
     * Checks and pays for a merge of two claims into the given bounds: the land in neither claim
     * may not overlap another claim and costs claim blocks as an expansion does.
     *
     * @return null if the merge may go ahead, the blocks being debited, else the error
     */
    public ExpandClaimError chargeMerge(Player player, Claim primary, Claim secondary, int minX, int minZ, int maxX, int maxZ) {
        for (Claim other : claimsById.values()) {
            // The two claims and their subclaims lie inside the merged bounds
            int topId = other.isSubclaim() ? other.getParentClaimId() : other.getId();
            if (topId == primary.getId() || topId == secondary.getId()) continue;
            if (other.overlaps(primary.getWorldName(), minX, minZ, maxX, maxZ)) {
                return ExpandClaimError.OVERLAPS;
            }
        }
        if (config.isClaimBlocksEnabled() && !player.hasPermission("horizonsclaims.bypass.cost")) {
            int addedArea = (maxX - minX + 1) * (maxZ - minZ + 1) - primary.getArea() - secondary.getArea();
            // removeClaimBlocks takes nothing from a balance below the cost
            if (addedArea > 0 && !database.removeClaimBlocks(player.getUniqueId(), addedArea * config.getClaimBlockCost())) {
                return ExpandClaimError.NOT_ENOUGH_BLOCKS;
            }
        }
        return null;
    }
    // =========================================================================
    // NPC Management
    // =========================================================================
    
    /**
     * Spawns NPCs for all claims.
     */
    public void spawnAllClaimNPCs() {
        if (!config.isNpcSystemEnabled()) return;
        
        CitizensHook citizens = plugin.getCitizensHook();
        if (citizens == null || !citizens.isEnabled()) return;
        
        int spawned = 0;
        int total = 0;
        
        for (Claim claim : claimsById.values()) {
            if (claim.isSubclaim()) continue; // Only main claims have NPCs
            if (!claim.isNpcEnabled()) continue;
            
            // The total counts only main claims with NPCs enabled, so the log shows spawned out of
            // eligible claims, not out of all claims.
            total++;
            if (spawnClaimNPC(claim)) {
                spawned++;
            }
        }
        
        plugin.getLogger().info("Claim NPCs spawned: " + spawned + "/" + total);
    }
    
    /**
     * Spawns or respawns the NPC for a claim.
     * @return true if NPC was spawned successfully
     */
    public boolean spawnClaimNPC(Claim claim) {
        if (!config.isNpcSystemEnabled()) {
            return false;
        }

        if (claim == null || claim.isSubclaim()) {
            return false;
        }

        if (!claim.isNpcEnabled()) {
            return false;
        }

        CitizensHook citizens = plugin.getCitizensHook();
        if (citizens == null || !citizens.isEnabled()) {
            return false;
        }

        // The stored position wins and the default is the fallback. A claim with neither is logged
        // and skipped.
        Location loc = claim.getNpcLocation();
        if (loc == null) {
            loc = claim.getDefaultNpcLocation();
        }
        if (loc == null) {
            plugin.getLogger().warning("No valid NPC position for claim #" + claim.getId());
            return false;
        }

        EntityType entityType;
        try {
            // The stored type must match an EntityType constant name exactly; any unknown name
            // falls back to PLAYER.
            entityType = EntityType.valueOf(claim.getNpcEntityType());
        } catch (IllegalArgumentException e) {
            entityType = EntityType.PLAYER;
        }

        String displayName = claim.getEffectiveNpcDisplayName();
        String skinName = claim.getNpcSkinName();
        if (skinName == null || skinName.isEmpty()) {
            // A null or empty skin name uses the configured default.
            skinName = config.getDefaultNpcSkin();
        }

        return citizens.createNPC(claim, loc, displayName, entityType, skinName);
    }

    /**
     * Deletes the NPC for a claim.
     */
    public void deleteClaimNPC(Claim claim) {
        if (claim == null) return;
        
        CitizensHook citizens = plugin.getCitizensHook();
        if (citizens == null || !citizens.isEnabled()) return;
        
        citizens.deleteNPCForClaim(claim.getId());
    }
}
