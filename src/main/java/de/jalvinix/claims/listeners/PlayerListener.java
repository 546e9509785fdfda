/*
 * Handles four player events for the claim plugin. On join the player goes to the playtime
 * tracker, and a login message with the block balance and claim count is sent if it is enabled. On
 * quit the UUID is passed to several per-player cleanup calls, and this listener drops its own
 * cooldown entry. A respawn that is not at a bed or anchor is moved to the spawn of the player's
 * first claim. Nether and end portal use is cancelled where the flag is missing, and the deny
 * message is rate-limited through messageCooldowns, which the quit handler also clears.
 */
package de.jalvinix.claims.listeners;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.commands.ClaimCommand;
import de.jalvinix.claims.managers.ClaimManager;
import de.jalvinix.claims.managers.ConfigManager;
import de.jalvinix.claims.models.Claim;
import de.jalvinix.claims.models.ClaimFlag;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Player lifecycle: database row and playtime on join/quit, cleanup of per-player state on quit,
 * respawn in the player's claim, and the portal flags.
 */
public class PlayerListener implements Listener {

    private final HorizonsClaims plugin;
    private final ConfigManager config;
    private final ClaimManager claimManager;

    // Epoch millisecond until which no further portal deny message is sent, per player.
    private final Map<UUID, Long> messageCooldowns = new ConcurrentHashMap<>();

    public PlayerListener(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.claimManager = plugin.getClaimManager();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Creates or updates the player's database row
        plugin.getPlaytimeTracker().onPlayerJoin(player);

        if (config.isLoginMessagesEnabled()) {
            UUID uuid = player.getUniqueId();
            // The balance is read through the database manager, and the claim count comes from the
            // claim manager.
            ConfigManager.sendMessage(player, config.getMessage(player, "claimblocks.login",
                "{blocks}", String.valueOf(plugin.getDatabaseManager().getClaimBlocks(uuid)),
                "{claims}", String.valueOf(claimManager.getPlayerClaimCount(uuid))));
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        plugin.getPlaytimeTracker().onPlayerQuit(player);
        ClaimCommand.cleanupPendingTransfers(uuid);
        plugin.getShopGUI().cleanupPlayer(uuid);
        plugin.getCooldownManager().clearCooldowns(uuid);
        plugin.getClaimFlyManager().revokeFly(player);
        // Dropping the entry keeps the map from holding players who left. A player who rejoins
        // gets the next deny message at once.
        messageCooldowns.remove(uuid);
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        // A bed or respawn anchor keeps its spawn
        if (!config.isRespawnInClaimEnabled() || event.isBedSpawn() || event.isAnchorSpawn()) {
            return;
        }
        List<Claim> claims = claimManager.getPlayerClaims(event.getPlayer().getUniqueId());
        if (claims.isEmpty()) {
            return;
        }
        // Only the first claim in the list from getPlayerClaims is used, so which claim wins
        // depends on that list's order.
        Location spawn = claims.get(0).getSpawnLocation();
        // A claim without a spawn location leaves the server's respawn point in place.
        if (spawn != null) {
            event.setRespawnLocation(spawn);
        }
    }

    /**
     * With ignoreCancelled, this handler is skipped for portal events that something earlier has
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerPortal(PlayerPortalEvent event) {
        ClaimFlag flag;
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL) {
            flag = ClaimFlag.USE_NETHER_PORTAL;
        } else if (event.getCause() == PlayerTeleportEvent.TeleportCause.END_PORTAL) {
            flag = ClaimFlag.USE_END_PORTAL;
        } else {
            // Any other cause passes through without a flag check.
            return;
        }

        Player player = event.getPlayer();
        // The flag is checked at the location the player is leaving, not at the portal's
        // destination.
        if (!claimManager.hasFlag(player, event.getFrom(), flag)) {
            event.setCancelled(true);
            // A player standing in a portal triggers the event again and again
            long now = System.currentTimeMillis();
            Long expiry = messageCooldowns.get(player.getUniqueId());
            // The event is cancelled every time, but only the message is throttled. Example with a
            // cooldown of 3000: a message at now=1000 stores 4000, a retry at 2500 stays silent,
            // and one at 4000 is sent again.
            if (expiry == null || now >= expiry) {
                ConfigManager.sendMessage(player, config.getMessage("protection.denied"));
                messageCooldowns.put(player.getUniqueId(), now + config.getDenyMessageCooldown());
            }
        }
    }
}
