// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, BARREL, DISPENSER, DROPPER, PLAYER, CRAFTING, HOPPER
}
