package de.jalvinix.claims.models;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Model class representing a land claim in the Horizons Claims plugin.
 */
public class Claim {

    // Unique identifier for this claim
    private int id;

    // UUID of the player who owns this claim
    private UUID ownerUUID;

    // Name of the owner (cached for display purposes)
    private String ownerName;

    // Name of the world where this claim exists
    private String worldName;

    // Minimum X coordinate of the claim bounds
    private int minX;

    // Minimum Z coordinate of the claim bounds
    private int minZ;

    // Maximum X coordinate of the claim bounds
    private int maxX;

    // Maximum Z coordinate of the claim bounds
    private int maxZ;

    // Timestamp when this claim was created
    private LocalDateTime createdAt;

    // Flag indicating if this claim needs to be saved
    private boolean dirty;

    // Custom name of the claim (set by owner)
    private String claimName;

    // Message shown when a player enters the claim
    private String enterMessage;

    // Message shown when a player leaves the claim
    private String leaveMessage;

    // Whether this claim is an admin claim
    private boolean adminClaim;

    // ID of the parent claim if this is a subclaim (-1 if none)
    private int parentClaimId;

    // Custom spawn/teleport location for this claim
    private Location spawnLocation;

    // NPC system fields
    private int npcId;
    private boolean npcEnabled;
    private String npcEntityType;
    private String npcSkinName;
    private String npcDisplayName;
    private Location npcLocation;
    private boolean npcLookAtPlayers;

    // Map of player UUIDs to their roles in this claim
    private final Map<UUID, ClaimRole> playerRoles;

    // Set of banned player UUIDs
    private final Set<UUID> bannedPlayers;

    // Permission flags per role
    private ClaimPermissions permissions;

    /**
     * Constructor for creating a claim with an existing ID.
     */
    public Claim(int id, UUID ownerUUID, String ownerName, String worldName,
                 int minX, int minZ, int maxX, int maxZ, LocalDateTime createdAt) {
        this.id = id;
        this.ownerUUID = ownerUUID;
        this.ownerName = ownerName;
        this.worldName = worldName;
        // Corners are normalized so minX <= maxX and minZ <= maxZ always hold; contains, overlaps,
        // containsBounds and getArea all rely on it. Example: minX 10 and maxX -3 store minX -3
        // and maxX 10.
        this.minX = Math.min(minX, maxX);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxZ = Math.max(minZ, maxZ);
        this.createdAt = createdAt;
        // Claims built with an existing id start clean. Only changes made afterwards set dirty.
        this.dirty = false;
        this.playerRoles = new HashMap<>();
        this.bannedPlayers = new HashSet<>();
        this.permissions = new ClaimPermissions();

        // Initialize new settings with defaults
        this.claimName = null;
        this.enterMessage = null;
        this.leaveMessage = null;
        this.adminClaim = false;
        // -1 means "no parent". isSubclaim tests for > 0.
        this.parentClaimId = -1;
        this.spawnLocation = null;

        // Initialize NPC defaults
        this.npcId = -1;
        this.npcEnabled = true;
        this.npcEntityType = "PLAYER";
        this.npcSkinName = null;
        this.npcDisplayName = null;
        this.npcLocation = null;
        this.npcLookAtPlayers = true;
    }

    /**
     * Constructor for creating a new claim (no ID yet, marked dirty).
     */
    public Claim(UUID ownerUUID, String ownerName, String worldName,
                 int minX, int minZ, int maxX, int maxZ) {
        // -1 marks a claim not yet stored. It is dirty so that it gets saved.
        this(-1, ownerUUID, ownerName, worldName, minX, minZ, maxX, maxZ, LocalDateTime.now());
        this.dirty = true;
    }

    /**
     * Checks if a location is within this claim's bounds.
     *
     * @param location The location to check
     * @return true if the location is within this claim, false otherwise
     */
    public boolean contains(Location location) {
        // A location with no world is never inside any claim.
        if (location == null || location.getWorld() == null) {
            return false;
        }

        // Check world first
        if (!location.getWorld().getName().equals(worldName)) {
            return false;
        }

        // Check X and Z coordinates (Y is ignored - full vertical range)
        int x = location.getBlockX();
        int z = location.getBlockZ();

        // All four edges are inclusive. Y is not checked, so the claim covers the full height of
        // the world.
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    /**
     * Checks if this claim overlaps with another claim.
     *
     * @param other The other claim to check against
     * @return true if the claims overlap, false otherwise
     */
    public boolean overlaps(Claim other) {
        // Different worlds can't overlap
        if (!this.worldName.equals(other.worldName)) {
            return false;
        }

        // Check for rectangle intersection
        return this.minX <= other.maxX && this.maxX >= other.minX &&
               this.minZ <= other.maxZ && this.maxZ >= other.minZ;
    }

    /**
     * Checks if this claim overlaps with the given bounds in the same world.
     *
     * @param worldName World name
     * @param minX Minimum X
     * @param minZ Minimum Z
     * @param maxX Maximum X
     * @param maxZ Maximum Z
     * @return true if the bounds overlap with this claim
     */
    public boolean overlaps(String worldName, int minX, int minZ, int maxX, int maxZ) {
        if (!this.worldName.equals(worldName)) {
            return false;
        }

        // Normalizes the given corners the same way as the constructor, so they may be passed in
        // either order.
        int bMinX = Math.min(minX, maxX);
        int bMaxX = Math.max(minX, maxX);
        int bMinZ = Math.min(minZ, maxZ);
        int bMaxZ = Math.max(minZ, maxZ);

        return this.minX <= bMaxX && this.maxX >= bMinX &&
               this.minZ <= bMaxZ && this.maxZ >= bMinZ;
    }

    /**
     * Gets the role of a player in this claim.
     * Owner always returns OWNER role.
     *
     * @param playerUUID UUID of the player
     * @return ClaimRole of the player (VISITOR if not found)
     */
    public ClaimRole getPlayerRole(UUID playerUUID) {
        // Owner always has OWNER role
        if (ownerUUID.equals(playerUUID)) {
            return ClaimRole.OWNER;
        }

        // Check trusted players map
        return playerRoles.getOrDefault(playerUUID, ClaimRole.VISITOR);
    }

    /**
     * Sets the role of a player in this claim.
     *
     * @param playerUUID UUID of the player
     * @param role Role to set
     */
    public void setPlayerRole(UUID playerUUID, ClaimRole role) {
        // Cannot change owner's role
        if (ownerUUID.equals(playerUUID)) {
            return;
        }

        // Remove from map if setting to VISITOR or OWNER
        if (role == ClaimRole.VISITOR || role == ClaimRole.OWNER) {
            playerRoles.remove(playerUUID);
        } else {
            playerRoles.put(playerUUID, role);
        }
        // Marked dirty even when the remove found no entry.
        dirty = true;
    }

    /**
     * Checks if a player has at least a certain role level.
     *
     * @param playerUUID UUID of the player
     * @param minimumRole Minimum required role
     * @return true if the player has at least this role
     */
    public boolean hasRoleAtLeast(UUID playerUUID, ClaimRole minimumRole) {
        // The owner passes any minimum, because getPlayerRole returns OWNER for them.
        return getPlayerRole(playerUUID).isAtLeast(minimumRole);
    }

    /**
     * Gets all players with a specific role.
     *
     * @param role Role to filter by
     * @return Set of player UUIDs with that role
     */
    public Set<UUID> getPlayersWithRole(ClaimRole role) {
        // OWNER yields an immutable single-element set. Other roles yield a new mutable set, and
        // VISITOR always yields an empty one because visitors are never stored.
        if (role == ClaimRole.OWNER) {
            return Collections.singleton(ownerUUID);
        }

        Set<UUID> players = new HashSet<>();
        for (Map.Entry<UUID, ClaimRole> entry : playerRoles.entrySet()) {
            if (entry.getValue() == role) {
                players.add(entry.getKey());
            }
        }
        return players;
    }

    /**
     * Gets all player roles as a map.
     *
     * @return Map of player UUID to role
     */
    public Map<UUID, ClaimRole> getAllPlayerRoles() {
        // Return copy to prevent external modification
        return new HashMap<>(playerRoles);
    }

    // ==================== PERMISSION SYSTEM ====================

    /**
     * Checks if a player's role in this claim grants a specific flag.
     *
     * @param playerUUID UUID of the player
     * @param flag Permission flag to check
     * @return true if the player's role has this permission
     */
    public boolean hasFlag(UUID playerUUID, ClaimFlag flag) {
        // Get player's role first
        ClaimRole role = getPlayerRole(playerUUID);

        // Check if this role has the flag
        return permissions.hasFlag(role, flag);
    }

    /**
     * Checks if a player can perform block break and place actions.
     *
     * @param playerUUID UUID of the player
     * @return true if the player can build
     */
    public boolean canBuild(UUID playerUUID) {
        // Building needs both flags. Holding only one of them is not enough.
        return hasFlag(playerUUID, ClaimFlag.BLOCK_BREAK) &&
               hasFlag(playerUUID, ClaimFlag.BLOCK_PLACE);
    }

    /**
     * Gets the current permissions.
     *
     * @return ClaimPermissions object
     */
    public ClaimPermissions getPermissions() {
        // The live object is returned, so changes made through it do not set dirty.
        return permissions;
    }

    /**
     * Sets the permissions for this claim.
     *
     * @param permissions New permissions
     */
    public void setPermissions(ClaimPermissions permissions) {
        this.permissions = permissions;
        dirty = true;
    }

    // ==================== LEGACY TRUSTED PLAYERS SYSTEM ====================

    /**
     * Adds a player to the trusted list of this claim.
     * Now uses the role system.
     *
     * @param playerUUID UUID of the player to add
     * @return true if the player was added, false if already trusted
     */
    public boolean addTrusted(UUID playerUUID) {
        // Returns false for a player holding any stored role, not only TRUSTED, and leaves that
        // role as it is.
        if (playerRoles.containsKey(playerUUID)) {
            return false;
        }
        setPlayerRole(playerUUID, ClaimRole.TRUSTED);
        return true;
    }

    /**
     * Removes a player from the trusted list of this claim.
     *
     * @param playerUUID UUID of the player to remove
     * @return true if the player was removed, false if wasn't trusted
     */
    public boolean removeTrusted(UUID playerUUID) {
        if (!playerRoles.containsKey(playerUUID)) {
            return false;
        }
        // Removes whatever role is stored, not only TRUSTED.
        setPlayerRole(playerUUID, ClaimRole.VISITOR);
        return true;
    }

    /**
     * Checks if a player is trusted in this claim.
     *
     * @param playerUUID UUID of the player to check
     * @return true if the player is trusted (not owner)
     */
    public boolean isTrusted(UUID playerUUID) {
        // Owner is not considered "trusted" in this context
        if (ownerUUID.equals(playerUUID)) {
            return false;
        }
        // True for any stored role, not only TRUSTED.
        return playerRoles.containsKey(playerUUID);
    }

    /**
     * Gets a copy of the trusted players set.
     *
     * @return Set of trusted player UUIDs
     */
    public Set<UUID> getTrustedPlayers() {
        // Return copy to prevent external modification
        return new HashSet<>(playerRoles.keySet());
    }

    /**
     * Sets the complete list of trusted players.
     *
     * @param trustedPlayers Set of player UUIDs to trust
     */
    public void setTrustedPlayers(Set<UUID> trustedPlayers) {
        // Every listed player becomes TRUSTED, and any other role is dropped. The dirty flag is
        // left unchanged.
        playerRoles.clear();
        for (UUID uuid : trustedPlayers) {
            playerRoles.put(uuid, ClaimRole.TRUSTED);
        }
    }

    /**
     * Checks if the given bounds are entirely contained within this claim.
     *
     * @param checkMinX Minimum X
     * @param checkMinZ Minimum Z
     * @param checkMaxX Maximum X
     * @param checkMaxZ Maximum Z
     * @return true if the bounds are entirely within this claim
     */
    public boolean containsBounds(int checkMinX, int checkMinZ, int checkMaxX, int checkMaxZ) {
        // No normalization and no world check here: the arguments must already satisfy min <= max
        // and refer to this claim's world. Edges are inclusive.
        return checkMinX >= this.minX && checkMaxX <= this.maxX &&
               checkMinZ >= this.minZ && checkMaxZ <= this.maxZ;
    }

    /**
     * Calculates the total area of the claim in blocks.
     * Formula: width * length = area
     * Example: 21x21 = 441 blocks
     *
     * @return Total size of the claim area
     */
    public int getArea() {
        // Bounds are inclusive, so 0..20 is 21 wide and 0..20 by 0..20 gives 21 * 21 = 441. The
        // product is an int: a square side of 46341 already exceeds Integer.MAX_VALUE.
        int width = maxX - minX + 1;
        int length = maxZ - minZ + 1;
        return width * length;
    }

    /**
     * Gets the width of the claim (X-axis).
     *
     * @return Width in blocks
     */
    public int getWidth() {
        return maxX - minX + 1;
    }

    /**
     * Gets the length of the claim (Z-axis).
     *
     * @return Length in blocks
     */
    public int getLength() {
        return maxZ - minZ + 1;
    }

    /**
     * Gets the World object for this claim.
     *
     * @return World or null if world doesn't exist
     */
    public World getWorld() {
        return Bukkit.getWorld(worldName);
    }

    /**
     * Gets the center location of this claim at ground level.
     *
     * @return Center location or null if world doesn't exist
     */
    public Location getCenter() {
        World world = getWorld();
        if (world == null) {
            return null;
        }

        // Rounds toward minX: for minX -5 and maxX 0 this gives -5 + 5/2 = -3, while
        // getCenterLocation gives (-5 + 0) / 2 = -2, so the two centers can differ by one block.
        int centerX = minX + (maxX - minX) / 2;
        int centerZ = minZ + (maxZ - minZ) / 2;
        // One above the highest block, so the location stands on top of the surface.
        int y = world.getHighestBlockYAt(centerX, centerZ) + 1;

        // The +0.5 places the location in the middle of the block rather than on its corner.
        return new Location(world, centerX + 0.5, y, centerZ + 0.5);
    }

    // Getters and setters

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
        this.dirty = true;
    }

    /**
     * Changes the owner of this claim.
     *
     * @param newOwnerUUID New owner UUID
     * @param newOwnerName New owner name
     */
    public void setOwner(UUID newOwnerUUID, String newOwnerName) {
        // The previous owner gets no map entry and falls back to VISITOR. Any existing entry for
        // the new owner stays in the map, but getPlayerRole answers OWNER before reading it.
        this.ownerUUID = newOwnerUUID;
        this.ownerName = newOwnerName;
        this.dirty = true;
    }

    public String getWorldName() {
        return worldName;
    }

    public int getMinX() {
        return minX;
    }

    public int getMinZ() {
        return minZ;
    }

    public int getMaxX() {
        return maxX;
    }

    public int getMaxZ() {
        return maxZ;
    }

    /**
     * Sets the claim bounds, normalizing the corners so min is below max.
     *
     * @param minX First X coordinate
     * @param minZ First Z coordinate
     * @param maxX Second X coordinate
     * @param maxZ Second Z coordinate
     */
    public void setBounds(int minX, int minZ, int maxX, int maxZ) {
        // Same normalization as the constructor, so the corners may come in any order.
        this.minX = Math.min(minX, maxX);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxZ = Math.max(minZ, maxZ);
        this.dirty = true;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Serializes player roles to a string for storage.
     * Format: "uuid1:ROLE,uuid2:ROLE,..."
     *
     * @return Serialized roles string
     */
    public String serializeRoles() {
        // Produces entries like "<uuid>:TRUSTED". UUID strings contain only hex digits and '-', so
        // ',' and ':' are safe separators as long as role names contain neither.
        if (playerRoles.isEmpty()) {
            return "";
        }
        StringJoiner joiner = new StringJoiner(",");
        for (Map.Entry<UUID, ClaimRole> entry : playerRoles.entrySet()) {
            joiner.add(entry.getKey().toString() + ":" + entry.getValue().name());
        }
        return joiner.toString();
    }

    /**
     * Deserializes roles from a string.
     *
     * @param data Serialized roles string
     */
    public void deserializeRoles(String data) {
        // Clear existing roles
        playerRoles.clear();

        // Roles are already cleared at this point, so null or empty input leaves the claim with no
        // stored roles. Loading never sets dirty.
        if (data == null || data.isEmpty()) {
            return;
        }

        String[] entries = data.split(",");
        for (String entry : entries) {
            // An entry without exactly one ':' is skipped. "uuid:" splits to a single part because
            // split drops the trailing empty string.
            String[] parts = entry.split(":");
            if (parts.length == 2) {
                try {
                    UUID uuid = UUID.fromString(parts[0]);
                    // valueOf is case-sensitive. Both it and UUID.fromString throw
                    // IllegalArgumentException on bad input, which drops only that entry.
                    ClaimRole role = ClaimRole.valueOf(parts[1]);
                    // Skip VISITOR and OWNER roles (not stored in map)
                    if (role != ClaimRole.VISITOR && role != ClaimRole.OWNER) {
                        playerRoles.put(uuid, role);
                    }
                } catch (IllegalArgumentException e) {
                    // Invalid UUID or role, skip this entry
                }
            }
        }
    }

    /**
     * Serializes permissions to a string for storage.
     * Delegates to ClaimPermissions.serialize().
     *
     * @return Serialized permissions string
     */
    public String serializePermissions() {
        return permissions.serialize();
    }

    /**
     * Deserializes permissions from a string.
     * Delegates to ClaimPermissions.deserialize().
     *
     * @param data Serialized permissions string
     */
    public void deserializePermissions(String data) {
        // Loading replaces the permissions object and does not set dirty.
        this.permissions = ClaimPermissions.deserialize(data);
    }

    // ==================== GETTERS/SETTERS ====================

    public String getClaimName() {
        return claimName;
    }

    public void setClaimName(String claimName) {
        this.claimName = claimName;
        this.dirty = true;
    }

    /**
     * Gets the display name of the claim.
     * Returns custom name if set, otherwise "PlayerName's Claim".
     * Admin claims have a red prefix.
     *
     * @return Display name
     */
    public String getDisplayName() {
        String name;
        if (claimName != null && !claimName.isEmpty()) {
            name = claimName;
        } else {
            name = ownerName + "'s Claim";
        }

        // Add admin prefix if admin claim
        if (adminClaim) {
            // The legacy section-sign codes make the prefix red and reset the name to white.
            return "§c[Admin] §f" + name;
        }
        return name;
    }

    public String getEnterMessage() {
        return enterMessage;
    }

    public void setEnterMessage(String enterMessage) {
        this.enterMessage = enterMessage;
        this.dirty = true;
    }

    public String getLeaveMessage() {
        return leaveMessage;
    }

    public void setLeaveMessage(String leaveMessage) {
        this.leaveMessage = leaveMessage;
        this.dirty = true;
    }

    public boolean isAdminClaim() {
        return adminClaim;
    }

    public void setAdminClaim(boolean adminClaim) {
        this.adminClaim = adminClaim;
        this.dirty = true;
    }

    public boolean isSubclaim() {
        // Both 0 and the default -1 mean "no parent".
        return parentClaimId > 0;
    }

    public int getParentClaimId() {
        return parentClaimId;
    }

    public void setParentClaimId(int parentClaimId) {
        this.parentClaimId = parentClaimId;
        this.dirty = true;
    }

    /**
     * Gets the center location of the claim at ground level.
     *
     * @return Center location or null if world doesn't exist
     */
    public Location getCenterLocation() {
        World world = getWorld();
        if (world == null) {
            return null;
        }

        // Integer division truncates toward zero, so negative sums round up: minX -5 and maxX 0
        // give -2, not -3 as getCenter does.
        int centerX = (minX + maxX) / 2;
        int centerZ = (minZ + maxZ) / 2;
        int y = world.getHighestBlockYAt(centerX, centerZ) + 1;

        return new Location(world, centerX + 0.5, y, centerZ + 0.5);
    }

    /**
     * Gets the effective spawn location (custom or center).
     *
     * @return Spawn location
     */
    public Location getSpawnLocation() {
        if (spawnLocation != null) {
            // A copy is returned so callers cannot move the stored spawn. getRawSpawnLocation
            // hands out the stored instance itself.
            return spawnLocation.clone();
        }
        return getCenterLocation();
    }

    /**
     * Sets the custom spawn location.
     *
     * @param location The new spawn location (or null to use default)
     */
    public void setSpawnLocation(Location location) {
        // Stored as a copy, so later changes to the caller's Location do not affect the claim.
        this.spawnLocation = location != null ? location.clone() : null;
        this.dirty = true;
    }

    /**
     * Checks if this claim has a custom spawn location set.
     *
     * @return true if custom spawn is set
     */
    public boolean hasCustomSpawn() {
        return spawnLocation != null;
    }

    /**
     * Gets the raw spawn location (may be null).
     *
     * @return Spawn location or null
     */
    public Location getRawSpawnLocation() {
        return spawnLocation;
    }

    /**
     * Serializes spawn location to string for storage.
     * Format: "world;x;y;z;yaw;pitch"
     *
     * @return Serialized string or null
     */
    public String serializeSpawnLocation() {
        if (spawnLocation == null) {
            return null;
        }
        // Values are rounded to two decimals, with a decimal point whatever the server's locale.
        // The claim's world name is written if the location has no world.
        return String.format(Locale.ROOT, "%s;%.2f;%.2f;%.2f;%.2f;%.2f",
            spawnLocation.getWorld() != null ? spawnLocation.getWorld().getName() : worldName,
            spawnLocation.getX(),
            spawnLocation.getY(),
            spawnLocation.getZ(),
            spawnLocation.getYaw(),
            spawnLocation.getPitch()
        );
    }

    /**
     * Deserializes spawn location from a stored string.
     *
     * @param data Serialized string
     */
    public void deserializeSpawnLocation(String data) {
        if (data == null || data.isEmpty()) {
            this.spawnLocation = null;
            return;
        }

        try {
            String[] parts = data.split(";");
            // With fewer than four parts the previous spawn location is kept. Any parse error
            // clears it instead.
            if (parts.length >= 4) {
                // Bukkit.getWorld returns null for a world that is not loaded, and the Location is
                // then built with a null world.
                World world = Bukkit.getWorld(parts[0]);
                double x = Double.parseDouble(parts[1]);
                double y = Double.parseDouble(parts[2]);
                double z = Double.parseDouble(parts[3]);
                // Yaw and pitch are optional and default to 0.
                float yaw = parts.length >= 5 ? Float.parseFloat(parts[4]) : 0;
                float pitch = parts.length >= 6 ? Float.parseFloat(parts[5]) : 0;

                this.spawnLocation = new Location(world, x, y, z, yaw, pitch);
            }
        } catch (Exception e) {
            this.spawnLocation = null;
        }
    }

    // ==================== BAN SYSTEM ====================

    /**
     * Bans a player from this claim.
     *
     * @param playerUUID UUID of the player to ban
     * @return true if banned, false if already banned
     */
    public boolean banPlayer(UUID playerUUID) {
        // A ban drops any stored role. Unbanning does not restore it.
        if (bannedPlayers.add(playerUUID)) {
            // Also remove from trusted if present
            playerRoles.remove(playerUUID);
            this.dirty = true;
            return true;
        }
        return false;
    }

    /**
     * Unbans a player from this claim.
     *
     * @param playerUUID UUID of the player to unban
     * @return true if unbanned, false if wasn't banned
     */
    public boolean unbanPlayer(UUID playerUUID) {
        if (bannedPlayers.remove(playerUUID)) {
            this.dirty = true;
            return true;
        }
        return false;
    }

    /**
     * Checks if a player is banned from this claim.
     *
     * @param playerUUID UUID of the player
     * @return true if banned
     */
    public boolean isBanned(UUID playerUUID) {
        return bannedPlayers.contains(playerUUID);
    }

    /**
     * Gets all banned players.
     *
     * @return Unmodifiable set of banned player UUIDs
     */
    public Set<UUID> getBannedPlayers() {
        // A read-only view: it reflects later bans and unbans.
        return Collections.unmodifiableSet(bannedPlayers);
    }

    /**
     * Serializes banned players to comma-separated string for storage.
     *
     * @return Comma-separated player UUIDs
     */
    public String serializeBannedPlayers() {
        if (bannedPlayers.isEmpty()) {
            return "";
        }
        StringJoiner joiner = new StringJoiner(",");
        for (UUID uuid : bannedPlayers) {
            joiner.add(uuid.toString());
        }
        return joiner.toString();
    }

    /**
     * Deserializes banned players from comma-separated string.
     *
     * @param data Comma-separated player UUIDs
     */
    public void deserializeBannedPlayers(String data) {
        // Each entry is trimmed, so "a, b" parses. Invalid entries are dropped one at a time, and
        // loading never sets dirty.
        bannedPlayers.clear();
        if (data == null || data.isEmpty()) {
            return;
        }

        for (String uuidStr : data.split(",")) {
            try {
                bannedPlayers.add(UUID.fromString(uuidStr.trim()));
            } catch (IllegalArgumentException e) {
                // Invalid UUID, skip
            }
        }
    }

    // ==================== NPC SYSTEM ====================

    public int getNpcId() {
        return npcId;
    }

    public void setNpcId(int npcId) {
        this.npcId = npcId;
        this.dirty = true;
    }

    public boolean isNpcEnabled() {
        return npcEnabled;
    }

    public void setNpcEnabled(boolean npcEnabled) {
        this.npcEnabled = npcEnabled;
        this.dirty = true;
    }

    public String getNpcEntityType() {
        // Falls back to "PLAYER" after the type has been set to null.
        return npcEntityType != null ? npcEntityType : "PLAYER";
    }

    public void setNpcEntityType(String npcEntityType) {
        this.npcEntityType = npcEntityType;
        this.dirty = true;
    }

    public String getNpcSkinName() {
        return npcSkinName;
    }

    public void setNpcSkinName(String npcSkinName) {
        this.npcSkinName = npcSkinName;
        this.dirty = true;
    }

    public String getNpcDisplayName() {
        return npcDisplayName;
    }

    public void setNpcDisplayName(String npcDisplayName) {
        this.npcDisplayName = npcDisplayName;
        this.dirty = true;
    }

    public Location getNpcLocation() {
        return npcLocation;
    }

    public void setNpcLocation(Location npcLocation) {
        // Stored as given, without a copy, unlike the spawn location.
        this.npcLocation = npcLocation;
        this.dirty = true;
    }

    public boolean isNpcLookAtPlayers() {
        return npcLookAtPlayers;
    }

    public void setNpcLookAtPlayers(boolean npcLookAtPlayers) {
        this.npcLookAtPlayers = npcLookAtPlayers;
        this.dirty = true;
    }

    /**
     * Checks if this claim has an NPC attached.
     *
     * @return true if NPC ID is set
     */
    public boolean hasNpc() {
        // Both 0 and the default -1 mean "no NPC".
        return npcId > 0;
    }

    /**
     * Gets the effective NPC display name (custom or default).
     *
     * @return Display name for the NPC
     */
    public String getEffectiveNpcDisplayName() {
        if (npcDisplayName != null && !npcDisplayName.isEmpty()) {
            return npcDisplayName;
        }
        // The '&' color code is returned as is, not translated.
        return "&6Claim-Verwaltung";
    }

    /**
     * Gets the default NPC location at the claim's minimum corner.
     *
     * @return NPC location or null if world doesn't exist
     */
    public Location getDefaultNpcLocation() {
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return null;
        }

        // Default to claim's minX, highest Y, minZ corner
        int y = world.getHighestBlockYAt(minX, minZ) + 1;
        return new Location(world, minX + 0.5, y, minZ + 0.5);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Claim claim = (Claim) o;
        // Identity is the id alone, so every claim still at id -1 equals every other one and
        // shares its hash; a HashSet holds only one of them.
        return id == claim.id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }

    @Override
    public String toString() {
        // Area is computed on every call from the current bounds.
        return String.format("Claim{id=%d, owner=%s, world=%s, bounds=[%d,%d -> %d,%d], area=%d}",
                id, ownerName, worldName, minX, minZ, maxX, maxZ, getArea());
    }
}
