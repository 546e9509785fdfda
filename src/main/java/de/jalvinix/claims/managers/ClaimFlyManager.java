package de.jalvinix.claims.managers;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.models.Claim;
import de.jalvinix.claims.models.ClaimFlag;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;

/**
 * Claim flight (flag FLY): granted inside a claim where the player has the flag, taken away on
 * leaving it, on quit and on disable. Creative and spectator flight is never touched.
 */
public class ClaimFlyManager {

    private final HorizonsClaims plugin;
    private final ConfigManager config;
    private final ClaimManager claimManager;
    // Player -> id of the claim the flight was granted in
    private final Map<UUID, Integer> grantedFlight = new HashMap<>();

    public ClaimFlyManager(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.claimManager = plugin.getClaimManager();
    }

    /**
     * Turns claim flight on or off; the caller has checked the permission.
     *
     * @return the new state, true means flying is now on
     */
    public boolean toggleFly(Player player) {
        if (grantedFlight.containsKey(player.getUniqueId())) {
            revokeFly(player);
            return false;
        }

        if (hasOwnFlight(player)) {
            player.sendMessage(config.getMessage("claims.fly.own-flight"));
            return false;
        }

        Claim claim = claimManager.getClaimAt(player.getLocation());
        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return false;
        }
        if (!claimManager.hasFlag(player, player.getLocation(), ClaimFlag.FLY)) {
            player.sendMessage(config.getMessage("claims.fly.not-allowed"));
            return false;
        }

        grantedFlight.put(player.getUniqueId(), claim.getId());
        player.setAllowFlight(true);
        return true;
    }

    /**
     * Called when the claim under the player changes. The check runs on the next tick, after the
     * move that caused it has been applied (or cancelled).
     */
    public void checkFly(Player player) {
        if (!grantedFlight.containsKey(player.getUniqueId())) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            Integer claimId = grantedFlight.get(player.getUniqueId());
            if (claimId == null || !player.isOnline()) {
                return;
            }
            // The game mode took over the flight, leave it alone.
            if (hasOwnFlight(player)) {
                grantedFlight.remove(player.getUniqueId());
                return;
            }
            // The granted claim still holds the player, so there is a claim under them.
            Claim granted = claimManager.getClaimById(claimId);
            boolean stillAllowed = granted != null && granted.contains(player.getLocation())
                    && claimManager.hasFlag(player, player.getLocation(), ClaimFlag.FLY);
            if (!stillAllowed) {
                revokeFly(player);
                player.sendMessage(config.getMessage("claims.fly.left-claim"));
            }
        });
    }

    /**
     * Takes granted flight away silently and forgets the player (quit).
     */
    public void revokeFly(Player player) {
        if (grantedFlight.remove(player.getUniqueId()) == null || hasOwnFlight(player)) {
            return;
        }
        player.setFlying(false);
        player.setAllowFlight(false);
    }

    /**
     * Takes granted flight from everyone online (disable).
     */
    public void cleanup() {
        for (UUID uuid : grantedFlight.keySet().toArray(new UUID[0])) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                revokeFly(player);
            }
        }
        grantedFlight.clear();
    }

    private boolean hasOwnFlight(Player player) {
        GameMode mode = player.getGameMode();
        return mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
    }
}
