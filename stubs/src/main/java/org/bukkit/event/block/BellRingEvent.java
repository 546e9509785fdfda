// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * Lacks the static HandlerList that every Bukkit event carries for listener registration.
 */
public class BellRingEvent extends BlockEvent implements Cancellable {
    private final BlockFace direction;
    private final Entity entity;
    private boolean cancel;

    public BellRingEvent(Block block, BlockFace direction, Entity entity) {
        super(block);
        this.direction = direction;
        this.entity = entity;
    }

    public BlockFace getDirection() { return direction; }
    public Entity getEntity() { return entity; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
