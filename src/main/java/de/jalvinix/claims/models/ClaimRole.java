package de.jalvinix.claims.models;

/**
 * Defines the roles a player can have in a claim
 * Higher ordinal = more permissions
 */
public enum ClaimRole {
    
    /**
     * Declaration order is the rank used by isAtLeast and isHigherThan, and name() is what
     * ClaimPermissions stores. Reordering changes ranks, and renaming breaks stored data.
     */
    VISITOR("Visitor", "§7", "Visitor without special permissions"),
    TRUSTED("Trusted", "§a", "Trusted player with building rights"),
    MANAGER("Manager", "§6", "Can manage claim settings"),
    OWNER("Owner", "§c", "Claim owner with full permissions");
    
    private final String displayName;
    private final String color;
    private final String description;
    
    ClaimRole(String displayName, String color, String description) {
        this.displayName = displayName;
        this.color = color;
        this.description = description;
    }
    
    public String getDisplayName() { return displayName; }
    public String getColor() { return color; }
    public String getColoredName() { return color + displayName; }
    public String getDescription() { return description; }
    
    /**
     * Check if this role has at least the same permissions as another
     */
    public boolean isAtLeast(ClaimRole other) {
        // A role is at least itself. A null argument throws NullPointerException.
        return this.ordinal() >= other.ordinal();
    }
    
    /**
     * Check if this role is higher than another
     */
    public boolean isHigherThan(ClaimRole other) {
        return this.ordinal() > other.ordinal();
    }
}
