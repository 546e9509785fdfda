// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.event.player;

import org.bukkit.block.Lectern;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerTakeLecternBookEvent extends PlayerEvent implements Cancellable {
    private final Lectern lectern;
    private boolean cancel;

    public PlayerTakeLecternBookEvent(Player who, Lectern lectern) {
        super(who);
        this.lectern = lectern;
    }

    public Lectern getLectern() { return lectern; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
