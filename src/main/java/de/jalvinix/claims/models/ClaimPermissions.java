/*
 * Holds, for one claim, which ClaimFlag values each ClaimRole is allowed, as an EnumMap from role
 * to EnumSet. The defaults are tiered: TRUSTED copies VISITOR, MANAGER copies TRUSTED, and OWNER
 * gets every flag. Callers read with hasFlag or getFlags, change with setFlag or toggleFlag, and
 * persist through serialize and deserialize. Those two leave OWNER out of the text and restore all
 * flags for it on load. The read methods hand out copies.
 */
package de.jalvinix.claims.models;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Manages permission flags for a claim based on role
 */
public class ClaimPermissions {
    
    // Role -> Set of allowed flags
    private final Map<ClaimRole, Set<ClaimFlag>> roleFlags = new EnumMap<>(ClaimRole.class);
    
    /**
     * Every role, OWNER included, gets its own mutable set here, which deserialize relies on when
     * it calls get(role).clear() without a null check.
     */
    public ClaimPermissions() {
        // Initialize with defaults
        applyDefaults();
    }
    
    /**
     * Starts every role empty and then adds the given flags, so roles missing from the map stay
     * empty, OWNER included, unlike deserialize, which always grants OWNER everything. The
     * elements go into fresh EnumSets, so the caller's sets are not kept.
     */
    public ClaimPermissions(Map<ClaimRole, Set<ClaimFlag>> roleFlags) {
        for (ClaimRole role : ClaimRole.values()) {
            this.roleFlags.put(role, EnumSet.noneOf(ClaimFlag.class));
        }
        for (Map.Entry<ClaimRole, Set<ClaimFlag>> entry : roleFlags.entrySet()) {
            this.roleFlags.get(entry.getKey()).addAll(entry.getValue());
        }
    }
    
    /**
     * Replaces every role's set with a new empty one before filling it, so a second call through
     * resetAllToDefaults discards earlier edits instead of merging with them.
     */
    private void applyDefaults() {
        // All roles start empty
        for (ClaimRole role : ClaimRole.values()) {
            roleFlags.put(role, EnumSet.noneOf(ClaimFlag.class));
        }
        
        // Visitor-Defaults
        Set<ClaimFlag> visitorFlags = roleFlags.get(ClaimRole.VISITOR);
        visitorFlags.add(ClaimFlag.DOOR_ACCESS);
        visitorFlags.add(ClaimFlag.BUTTON_LEVER);
        visitorFlags.add(ClaimFlag.USE_CRAFTING);
        visitorFlags.add(ClaimFlag.VILLAGER_TRADE);
        visitorFlags.add(ClaimFlag.PICKUP_ITEMS);
        visitorFlags.add(ClaimFlag.DROP_ITEMS); // Droppen erlaubt
        
        // Erlaubt: Mob-Griefing (Enderman, etc.)
        visitorFlags.add(ClaimFlag.MOB_GRIEFING);
        visitorFlags.add(ClaimFlag.FIRE_SPREAD);        // Feuer ausbreiten erlaubt
        visitorFlags.add(ClaimFlag.ENDERMAN_GRIEF);     // Enderman klaut erlaubt
        visitorFlags.add(ClaimFlag.SNOW_FORM);          // Snow Golem erlaubt
        visitorFlags.add(ClaimFlag.ICE_FORM);           // Frost Walker erlaubt
        visitorFlags.add(ClaimFlag.LIQUID_FLOW);        // Wasser/Lava Flow erlaubt
        visitorFlags.add(ClaimFlag.LEAF_DECAY);
        visitorFlags.add(ClaimFlag.CROP_GROW);
        visitorFlags.add(ClaimFlag.MONSTER_SPAWN);
        visitorFlags.add(ClaimFlag.ANIMAL_SPAWN);
        visitorFlags.add(ClaimFlag.WEATHER_RAIN);
        visitorFlags.add(ClaimFlag.WEATHER_SNOW);
        visitorFlags.add(ClaimFlag.WEATHER_THUNDER);

        
        // TRUSTED-Defaults
        Set<ClaimFlag> trustedFlags = roleFlags.get(ClaimRole.TRUSTED);
        // addAll copies VISITOR's members at this moment, including its environment flags; the two
        // sets stay independent, so later edits to one role do not leak into the other.
        trustedFlags.addAll(visitorFlags); // Inherit visitor flags
        trustedFlags.add(ClaimFlag.BLOCK_BREAK);
        trustedFlags.add(ClaimFlag.BLOCK_PLACE);
        trustedFlags.add(ClaimFlag.CONTAINER_ACCESS);
        trustedFlags.add(ClaimFlag.REDSTONE_INTERACT);
        trustedFlags.add(ClaimFlag.USE_ANVIL);
        trustedFlags.add(ClaimFlag.USE_ENCHANT_TABLE);
        trustedFlags.add(ClaimFlag.USE_FURNACE);
        trustedFlags.add(ClaimFlag.USE_BEACON);
        trustedFlags.add(ClaimFlag.USE_BED);
        trustedFlags.add(ClaimFlag.USE_RESPAWN_ANCHOR);
        trustedFlags.add(ClaimFlag.ENTITY_DAMAGE);
        trustedFlags.add(ClaimFlag.ENTITY_INTERACT);
        trustedFlags.add(ClaimFlag.ARMOR_STAND);
        trustedFlags.add(ClaimFlag.ITEM_FRAME);
        trustedFlags.add(ClaimFlag.BREED_ANIMALS);
        trustedFlags.add(ClaimFlag.SHEAR_ANIMALS);
        trustedFlags.add(ClaimFlag.LEASH_ANIMALS);
        trustedFlags.add(ClaimFlag.VEHICLE_PLACE);
        trustedFlags.add(ClaimFlag.VEHICLE_DESTROY);
        trustedFlags.add(ClaimFlag.USE_BUCKETS);
        trustedFlags.add(ClaimFlag.USE_FLINT_STEEL);
        trustedFlags.add(ClaimFlag.USE_BONEMEAL);
        trustedFlags.add(ClaimFlag.THROW_EGGS);
        trustedFlags.add(ClaimFlag.THROW_POTIONS);
        trustedFlags.add(ClaimFlag.USE_ENDER_PEARL);
        trustedFlags.add(ClaimFlag.USE_CHORUS_FRUIT);
        trustedFlags.add(ClaimFlag.FARM_CROPS);
        trustedFlags.add(ClaimFlag.TRAMPLE_CROPS);
        trustedFlags.add(ClaimFlag.HARVEST_BERRIES);
        trustedFlags.add(ClaimFlag.TELEPORT_TO);
        trustedFlags.add(ClaimFlag.USE_NETHER_PORTAL);
        trustedFlags.add(ClaimFlag.USE_END_PORTAL);
        
        // MANAGER-Defaults (Trusted + management)
        Set<ClaimFlag> managerFlags = roleFlags.get(ClaimRole.MANAGER);
        managerFlags.addAll(trustedFlags); // Inherit trusted flags
        managerFlags.add(ClaimFlag.MANAGE_TRUST);
        managerFlags.add(ClaimFlag.MANAGE_FLAGS);
        managerFlags.add(ClaimFlag.MANAGE_RESIZE);
        // By default no role below OWNER holds PVP, the four explosion flags, SUBCLAIM_MESSAGES,
        // SCULK_SPREAD, WARDEN_SPAWN or DELETE_CLAIM; those come only from OWNER's all-flags set
        // or from later edits.
        managerFlags.add(ClaimFlag.FLY);
        
        // OWNER gets everything
        Set<ClaimFlag> ownerFlags = roleFlags.get(ClaimRole.OWNER);
        ownerFlags.addAll(EnumSet.allOf(ClaimFlag.class));

    }
    
    /**
     * Check if a role has a specific flag
     */
    public boolean hasFlag(ClaimRole role, ClaimFlag flag) {
        // EnumMap.get returns null for a role with no entry, including a null role, so this
        // answers false in that case.
        Set<ClaimFlag> flags = roleFlags.get(role);
        return flags != null && flags.contains(flag);
    }
    
    /**
     * Set a flag for a role
     */
    public void setFlag(ClaimRole role, ClaimFlag flag, boolean enabled) {
        Set<ClaimFlag> flags = roleFlags.get(role);
        if (flags == null) {
            flags = EnumSet.noneOf(ClaimFlag.class);
            roleFlags.put(role, flags);
        }
        
        if (enabled) {
            flags.add(flag);
        } else {
            flags.remove(flag);
        }
    }
    
    /**
     * Toggle a flag for a role
     */
    public boolean toggleFlag(ClaimRole role, ClaimFlag flag) {
        // For OWNER, turning a flag off lasts only in memory, because serialize skips OWNER and
        // deserialize grants it all flags again.
        boolean newState = !hasFlag(role, flag);
        setFlag(role, flag, newState);
        return newState;
    }
    
    /**
     * Get all flags for a role
     */
    public Set<ClaimFlag> getFlags(ClaimRole role) {
        Set<ClaimFlag> flags = roleFlags.get(role);
        return flags != null ? EnumSet.copyOf(flags) : EnumSet.noneOf(ClaimFlag.class);
    }
    
    /**
     * Get all role flags
     */
    public Map<ClaimRole, Set<ClaimFlag>> getAllRoleFlags() {
        Map<ClaimRole, Set<ClaimFlag>> copy = new EnumMap<>(ClaimRole.class);
        for (Map.Entry<ClaimRole, Set<ClaimFlag>> entry : roleFlags.entrySet()) {
            copy.put(entry.getKey(), EnumSet.copyOf(entry.getValue()));
        }
        return copy;
    }
    
    /**
     * Serialize permissions to string
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        for (ClaimRole role : ClaimRole.values()) {
            if (role == ClaimRole.OWNER) continue; // Skip owner, always all flags
            
            Set<ClaimFlag> flags = roleFlags.get(role);
            // Roles with no flags are written with an empty list. With VISITOR {DOOR_ACCESS,
            // BUTTON_LEVER}, TRUSTED empty and MANAGER {FLY}, the result is
            // "VISITOR:DOOR_ACCESS,BUTTON_LEVER;TRUSTED:;MANAGER:FLY", with flags in declaration
            // order. So the result is never empty, which deserialize would read as the defaults.
            if (flags != null) {
                if (sb.length() > 0) sb.append(";");
                sb.append(role.name()).append(":");
                StringJoiner flagJoiner = new StringJoiner(",");
                for (ClaimFlag flag : flags) {
                    flagJoiner.add(flag.name());
                }
                sb.append(flagJoiner.toString());
            }
        }
        return sb.toString();
    }
    
    /**
     * Deserialize permissions from string
     */
    public static ClaimPermissions deserialize(String data) {
        // The instance starts from the defaults, so null or empty input yields the default
        // permissions rather than empty roles.
        ClaimPermissions permissions = new ClaimPermissions();
        if (data == null || data.isEmpty()) {
            return permissions;
        }
        
        // Clear defaults for all roles except owner
        for (ClaimRole role : ClaimRole.values()) {
            if (role != ClaimRole.OWNER) {
                // Clearing first means a role absent from the text ends up with no flags, not its
                // defaults: "VISITOR:DOOR_ACCESS" leaves TRUSTED and MANAGER with nothing.
                permissions.roleFlags.get(role).clear();
            }
        }
        
        String[] roleParts = data.split(";");
        for (String rolePart : roleParts) {
            // A role written with no flags, such as "TRUSTED:", splits to the single element
            // "TRUSTED" because String.split drops trailing empty strings. Its length is then 1,
            // so the part is skipped and the role stays empty from the clear above. Parts with
            // extra colons are skipped as well.
            String[] parts = rolePart.split(":");
            if (parts.length == 2) {
                try {
                    ClaimRole role = ClaimRole.valueOf(parts[0]);
                    if (role == ClaimRole.OWNER) continue;
                    
                    // Empty names, as in "VISITOR:,FLY", and unknown names make valueOf throw and
                    // are skipped one at a time, so one bad flag does not drop the rest of the
                    // role.
                    String[] flagNames = parts[1].split(",");
                    for (String flagName : flagNames) {
                        try {
                            ClaimFlag flag = ClaimFlag.valueOf(flagName);
                            permissions.setFlag(role, flag, true);
                        } catch (IllegalArgumentException ignored) {
                            // Invalid flag, skip
                        }
                    }
                } catch (IllegalArgumentException ignored) {
                    // Invalid role, skip
                }
            }
        }
        
        // Owner always gets all
        permissions.roleFlags.get(ClaimRole.OWNER).addAll(EnumSet.allOf(ClaimFlag.class));
        
        return permissions;
    }
    
    /**
     * Reset to defaults
     */
    public void resetToDefaults(ClaimRole role) {
        // Builds a throwaway default instance and adopts its set for this role, so the set is
        // shared with nothing else; for OWNER this restores every flag.
        ClaimPermissions defaults = new ClaimPermissions();
        roleFlags.put(role, defaults.roleFlags.get(role));
    }
    
    /**
     * Reset all to defaults
     */
    public void resetAllToDefaults() {
        // Unlike resetToDefaults, this replaces the sets of all four roles at once.
        applyDefaults();
    }
}
