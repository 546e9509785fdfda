// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

public class SpongeAbsorbEvent extends BlockEvent implements Cancellable {
    private final List<BlockState> blocks;
    private boolean cancel;

    public SpongeAbsorbEvent(Block block, List<BlockState> waterblocks) {
        super(block);
        this.blocks = waterblocks;
    }

    public List<BlockState> getBlocks() { return blocks; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
