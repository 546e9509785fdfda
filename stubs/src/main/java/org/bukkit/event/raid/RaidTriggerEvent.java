// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.event.raid;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.raid.Raid;

public class RaidTriggerEvent extends RaidEvent implements Cancellable {
    private final Player player;
    private boolean cancel;

    public RaidTriggerEvent(Raid raid, World world, Player player) {
        super(raid, world);
        this.player = player;
    }

    public Player getPlayer() { return player; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
