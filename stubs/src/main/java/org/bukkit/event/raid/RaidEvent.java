// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.event.raid;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.raid.Raid;

public abstract class RaidEvent extends Event {
    private final Raid raid;
    private final World world;

    protected RaidEvent(Raid raid, World world) {
        this.raid = raid;
        this.world = world;
    }

    public Raid getRaid() { return raid; }
    public World getWorld() { return world; }
}
