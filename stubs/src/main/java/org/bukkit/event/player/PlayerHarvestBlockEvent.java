// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerHarvestBlockEvent extends PlayerEvent implements Cancellable {
    private final Block harvestedBlock;
    private boolean cancel;

    public PlayerHarvestBlockEvent(Player player, Block harvestedBlock) {
        super(player);
        this.harvestedBlock = harvestedBlock;
    }

    public Block getHarvestedBlock() { return harvestedBlock; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
