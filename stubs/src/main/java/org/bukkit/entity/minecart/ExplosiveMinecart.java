// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.entity.minecart;

import org.bukkit.entity.Vehicle;

public interface ExplosiveMinecart extends Vehicle {
}
