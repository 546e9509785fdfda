// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    Location getLocation();
    World getWorld();
    UUID getUniqueId();
    EntityType getType();
    boolean teleport(Location location);
    void remove();
    boolean isValid();
    void setGlowing(boolean flag);
    void setPersistent(boolean persistent);
    void setCustomName(String name);
    void setCustomNameVisible(boolean flag);
}
