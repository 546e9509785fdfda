// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.raid;

import org.bukkit.Location;

public interface Raid {
    Location getLocation();
}
