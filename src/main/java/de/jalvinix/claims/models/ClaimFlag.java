/*
 * Defines the fixed catalogue of per-claim permissions and world-behaviour switches. Each constant
 * carries a display name, an inventory icon, a short description, a category for grouping, and a
 * marker for whether it needs a separate server permission. ClaimPermissions keeps these constants
 * per role in EnumSets and persists them by constant name. That makes the declared names the
 * storage keys, while declaration order sets the iteration order. The nested FlagCategory supplies
 * the group label and icon that each flag points to.
 */
package de.jalvinix.claims.models;

import org.bukkit.Material;

/**
 * Available claim flags/permissions
 */
public enum ClaimFlag {
    
    // === BLOCK INTERACTION ===
    BLOCK_BREAK("Block Break", Material.IRON_PICKAXE, "Break blocks", FlagCategory.BLOCKS),
    BLOCK_PLACE("Block Place", Material.GRASS_BLOCK, "Place blocks", FlagCategory.BLOCKS),
    
    // === BLOCK/ITEM USE ===
    CONTAINER_ACCESS("Container Access", Material.CHEST, "Open chests, barrels, hoppers", FlagCategory.INTERACTION),
    DOOR_ACCESS("Door Access", Material.OAK_DOOR, "Use doors and trapdoors", FlagCategory.INTERACTION),
    BUTTON_LEVER("Buttons & Levers", Material.LEVER, "Use buttons and levers", FlagCategory.INTERACTION),
    REDSTONE_INTERACT("Redstone Interact", Material.REPEATER, "Use redstone components", FlagCategory.INTERACTION),
    VILLAGER_TRADE("Villager Trade", Material.EMERALD, "Trade with villagers", FlagCategory.INTERACTION),
    USE_ANVIL("Use Anvil", Material.ANVIL, "Use anvil", FlagCategory.INTERACTION),
    USE_ENCHANT_TABLE("Use Enchant Table", Material.ENCHANTING_TABLE, "Use enchanting table", FlagCategory.INTERACTION),
    USE_CRAFTING("Use Crafting", Material.CRAFTING_TABLE, "Use crafting table", FlagCategory.INTERACTION),
    USE_FURNACE("Use Furnace", Material.FURNACE, "Use furnaces", FlagCategory.INTERACTION),
    USE_BEACON("Use Beacon", Material.BEACON, "Use beacon", FlagCategory.INTERACTION),
    USE_BED("Use Bed", Material.RED_BED, "Use bed (set spawn)", FlagCategory.INTERACTION),
    USE_RESPAWN_ANCHOR("Use Respawn Anchor", Material.RESPAWN_ANCHOR, "Use respawn anchor", FlagCategory.INTERACTION),
    
    // === ENTITIES ===
    ENTITY_DAMAGE("Entity Damage", Material.DIAMOND_SWORD, "Attack passive animals/mobs", FlagCategory.ENTITIES),
    /**
     * LEAD is also the icon of LEASH_ANIMALS below. ENDER_PEARL, WHEAT and WATER_BUCKET each
     * appear on more than one flag as well, so an icon cannot be used to look a flag back up.
     */
    ENTITY_INTERACT("Entity Interact", Material.LEAD, "Interact with entities (leads, saddles)", FlagCategory.ENTITIES),
    ARMOR_STAND("Armor Stands", Material.ARMOR_STAND, "Edit armor stands", FlagCategory.ENTITIES),
    ITEM_FRAME("Item Frames", Material.ITEM_FRAME, "Edit item frames", FlagCategory.ENTITIES),
    BREED_ANIMALS("Breed Animals", Material.WHEAT, "Breed animals", FlagCategory.ENTITIES),
    SHEAR_ANIMALS("Shear Animals", Material.SHEARS, "Shear animals", FlagCategory.ENTITIES),
    LEASH_ANIMALS("Leash Animals", Material.LEAD, "Leash animals", FlagCategory.ENTITIES),
    VEHICLE_PLACE("Vehicle Place", Material.OAK_BOAT, "Place boats and minecarts", FlagCategory.ENTITIES),
    VEHICLE_DESTROY("Vehicle Destroy", Material.MINECART, "Destroy boats and minecarts", FlagCategory.ENTITIES),
    
    // === ITEMS ===
    USE_BUCKETS("Use Buckets", Material.BUCKET, "Use buckets (water, lava)", FlagCategory.ITEMS),
    USE_FLINT_STEEL("Use Flint & Steel", Material.FLINT_AND_STEEL, "Use flint and steel", FlagCategory.ITEMS),
    USE_BONEMEAL("Use Bonemeal", Material.BONE_MEAL, "Use bone meal", FlagCategory.ITEMS),
    THROW_EGGS("Throw Eggs", Material.EGG, "Throw eggs", FlagCategory.ITEMS),
    THROW_POTIONS("Throw Potions", Material.SPLASH_POTION, "Throw splash potions", FlagCategory.ITEMS),
    USE_ENDER_PEARL("Use Ender Pearl", Material.ENDER_PEARL, "Throw ender pearls", FlagCategory.ITEMS),
    USE_CHORUS_FRUIT("Use Chorus Fruit", Material.CHORUS_FRUIT, "Eat chorus fruit (teleport)", FlagCategory.ITEMS),
    PICKUP_ITEMS("Pickup Items", Material.HOPPER_MINECART, "Pick up items from ground", FlagCategory.ITEMS),
    DROP_ITEMS("Drop Items", Material.DROPPER, "Drop items", FlagCategory.ITEMS),
    
    // === FARMING ===
    FARM_CROPS("Farm Crops", Material.WHEAT_SEEDS, "Plant and harvest crops", FlagCategory.FARMING),
    TRAMPLE_CROPS("Trample Crops", Material.FARMLAND, "Trample farmland", FlagCategory.FARMING),
    HARVEST_BERRIES("Harvest Berries", Material.SWEET_BERRIES, "Harvest berries", FlagCategory.FARMING),
    
    // === COMBAT ===
    PVP("PvP", Material.IRON_SWORD, "Attack players", FlagCategory.COMBAT),
    
    // === MOB/EXPLOSION PROTECTION ===
    TNT_DAMAGE("TNT Damage", Material.TNT, "TNT explosions can destroy blocks", FlagCategory.ENVIRONMENT),
    /**
     * Like TNT_DAMAGE above, this flag carries FlagCategory.ENVIRONMENT, and so does every later
     * flag down to WARDEN_SPAWN except those in the special section, whatever section comment they
     * sit under. Grouping by getCategory therefore merges the explosion, environment, weather,
     * spawn and 1.19+ blocks into one category.
     */
    CREEPER_DAMAGE("Creeper Damage", Material.CREEPER_HEAD, "Creeper explosions can destroy blocks", FlagCategory.ENVIRONMENT),
    WITHER_DAMAGE("Wither Damage", Material.WITHER_SKELETON_SKULL, "Wither can destroy blocks", FlagCategory.ENVIRONMENT),
    GHAST_DAMAGE("Ghast Damage", Material.GHAST_TEAR, "Ghast fireballs can destroy blocks", FlagCategory.ENVIRONMENT),
    ENDERMAN_GRIEF("Enderman Grief", Material.ENDER_PEARL, "Endermen can pick up blocks", FlagCategory.ENVIRONMENT),
    MOB_GRIEFING("Mob Griefing", Material.ZOMBIE_HEAD, "Mobs can change blocks (sheep eating, villagers harvesting)", FlagCategory.ENVIRONMENT),
    
    // === ENVIRONMENT ===
    FIRE_SPREAD("Fire Spread", Material.CAMPFIRE, "Fire can spread", FlagCategory.ENVIRONMENT),
    SNOW_FORM("Snow Form", Material.SNOW_BLOCK, "Snow can form (Snow Golem)", FlagCategory.ENVIRONMENT),
    ICE_FORM("Ice Form", Material.ICE, "Ice can form (Frost Walker)", FlagCategory.ENVIRONMENT),
    LIQUID_FLOW("Liquid Flow", Material.WATER_BUCKET, "Water/lava can flow in from outside", FlagCategory.ENVIRONMENT),
    
    // === SPECIAL ===
    FLY("Fly", Material.ELYTRA, "Fly in claim", FlagCategory.SPECIAL, true), // Requires permission
    /**
     * FLY above is the only constant built with the five-argument constructor, so it is the only
     * one whose requiresPermission() returns true.
     */
    TELEPORT_TO("Teleport To", Material.ENDER_EYE, "Teleport to claim", FlagCategory.SPECIAL),
    USE_NETHER_PORTAL("Nether Portal", Material.OBSIDIAN, "Use nether portal", FlagCategory.SPECIAL),
    USE_END_PORTAL("End Portal", Material.END_PORTAL_FRAME, "Use end portal", FlagCategory.SPECIAL),
    SUBCLAIM_MESSAGES("Subclaim Messages", Material.PAPER, "Hide enter/leave messages for subclaims", FlagCategory.SPECIAL),
    
    // === PROTECTION ===
    WEATHER_RAIN("Weather: Rain", Material.WATER_BUCKET, "Rain in claim (disable = no rain)", FlagCategory.ENVIRONMENT),
    WEATHER_SNOW("Weather: Snow", Material.SNOWBALL, "Snow in claim (disable = no snow)", FlagCategory.ENVIRONMENT),
    WEATHER_THUNDER("Weather: Thunder", Material.LIGHTNING_ROD, "Thunder in claim (disable = no lightning)", FlagCategory.ENVIRONMENT),
    MONSTER_SPAWN("Monster Spawn", Material.ZOMBIE_SPAWN_EGG, "Monster spawning in claim", FlagCategory.ENVIRONMENT),
    ANIMAL_SPAWN("Animal Spawn", Material.PIG_SPAWN_EGG, "Animal spawning in claim", FlagCategory.ENVIRONMENT),
    LEAF_DECAY("Leaf Decay", Material.OAK_LEAVES, "Leaves can decay", FlagCategory.ENVIRONMENT),
    CROP_GROW("Crop Grow", Material.WHEAT, "Crops can grow", FlagCategory.ENVIRONMENT),
    
    // === 1.19+ ===
    SCULK_SPREAD("Sculk Spread", Material.SCULK, "Sculk can spread (1.19+)", FlagCategory.ENVIRONMENT),
    WARDEN_SPAWN("Warden Spawn", Material.SCULK_SHRIEKER, "Warden can spawn (1.19+)", FlagCategory.ENVIRONMENT),
    
    // === MANAGEMENT ===
    MANAGE_TRUST("Manage Trust", Material.PLAYER_HEAD, "Trust/untrust players", FlagCategory.MANAGEMENT),
    MANAGE_FLAGS("Manage Flags", Material.REDSTONE_TORCH, "Edit flags", FlagCategory.MANAGEMENT),
    MANAGE_RESIZE("Manage Resize", Material.PISTON, "Expand/shrink claim", FlagCategory.MANAGEMENT),
    /**
     * A flag added anywhere in this list is picked up by EnumSet.allOf, so the OWNER role in
     * ClaimPermissions receives it automatically, while the other roles get it only if their
     * defaults add it.
     */
    DELETE_CLAIM("Delete Claim", Material.BARRIER, "Delete claim", FlagCategory.MANAGEMENT);
    
    /**
     * Human-readable label only; the persisted form and the permission node use name(), so
     * changing this text does not affect stored data.
     */
    private final String displayName;
    private final Material icon;
    private final String description;
    private final FlagCategory category;
    private final boolean requiresPermission;
    
    /**
     * Shorthand used by every constant except FLY; it delegates with requiresPermission set to
     * false.
     */
    ClaimFlag(String displayName, Material icon, String description, FlagCategory category) {
        this(displayName, icon, description, category, false);
    }
    
    ClaimFlag(String displayName, Material icon, String description, FlagCategory category, boolean requiresPermission) {
        this.displayName = displayName;
        this.icon = icon;
        this.description = description;
        this.category = category;
        this.requiresPermission = requiresPermission;
    }
    
    /**
     * Getters return the values fixed at construction; the fields are final, so a constant's data
     * never changes at runtime.
     */
    public String getDisplayName() { return displayName; }
    public Material getIcon() { return icon; }
    public String getDescription() { return description; }
    public FlagCategory getCategory() { return category; }
    public boolean requiresPermission() { return requiresPermission; }
    
    /**
     * Builds the node from the constant name, not the display name: USE_ENDER_PEARL gives
     * horizonsclaims.flag.use_ender_pearl. Renaming a constant changes both its node and its
     * serialized form, and stored entries under the old name are then skipped by deserialize.
     */
    public String getPermission() {
        return "horizonsclaims.flag." + name().toLowerCase();
    }
    
    /**
     * Groups flags for display, and each ClaimFlag references exactly one category. A category
     * keeps no list of its members, so they can only be found by filtering ClaimFlag.values() on
     * getCategory. Declaration order here is the order values() returns.
     */
    public enum FlagCategory {
        BLOCKS("Blocks", Material.STONE),
        INTERACTION("Interaction", Material.OAK_DOOR),
        ENTITIES("Entities", Material.PIG_SPAWN_EGG),
        ITEMS("Items", Material.DIAMOND),
        FARMING("Farming", Material.WHEAT),
        COMBAT("Combat", Material.DIAMOND_SWORD),
        /**
         * The label names protection too, matching the explosion, weather and spawn flags that are
         * also filed under this category.
         */
        ENVIRONMENT("Environment/Protection", Material.SHIELD),
        SPECIAL("Special", Material.NETHER_STAR),
        MANAGEMENT("Management", Material.COMMAND_BLOCK);
        
        private final String displayName;
        private final Material icon;
        
        FlagCategory(String displayName, Material icon) {
            this.displayName = displayName;
            this.icon = icon;
        }
        
        public String getDisplayName() { return displayName; }
        public Material getIcon() { return icon; }
    }
}
