// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.entity.LightningStrike;
import org.bukkit.event.Cancellable;

public class LightningStrikeEvent extends WeatherEvent implements Cancellable {
    private final LightningStrike bolt;
    private final Cause cause;
    private boolean cancel;

    public LightningStrikeEvent(World world, LightningStrike bolt, Cause cause) {
        super(world);
        this.bolt = bolt;
        this.cause = cause;
    }

    public LightningStrike getLightning() { return bolt; }
    public Cause getCause() { return cause; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    /**
     * Bukkit's enum also has causes such as COMMAND, TRAP and UNKNOWN, which are absent here.
     */
    public enum Cause {
        TRIDENT, WEATHER
    }
}
