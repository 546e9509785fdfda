// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    private final IgniteCause cause;
    private final Entity ignitingEntity;
    private boolean cancel;

    public BlockIgniteEvent(Block theBlock, IgniteCause cause, Entity ignitingEntity) {
        super(theBlock);
        this.cause = cause;
        this.ignitingEntity = ignitingEntity;
    }

    public IgniteCause getCause() { return cause; }
    public Entity getIgnitingEntity() { return ignitingEntity; }
    public Player getPlayer() { return ignitingEntity instanceof Player player ? player : null; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    /**
     * Only two causes here; Bukkit's IgniteCause also has LAVA, LIGHTNING, FIREBALL, EXPLOSION and
     * more.
     */
    public enum IgniteCause {
        FLINT_AND_STEEL, SPREAD
    }
}
