// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Unlike Bukkit, this stub keeps no block face or hand, only the player and the block.
 */
public class EntityPlaceEvent extends EntityEvent implements Cancellable {
    private final Player player;
    private final Block block;
    private boolean cancel;

    public EntityPlaceEvent(Entity entity, Player player, Block block) {
        super(entity);
        this.player = player;
        this.block = block;
    }

    public Player getPlayer() { return player; }
    public Block getBlock() { return block; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
