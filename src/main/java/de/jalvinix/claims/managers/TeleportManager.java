package de.jalvinix.claims.managers;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.models.Claim;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Teleports players to a claim's spawn after the configured warm-up.
 */
public class TeleportManager {

    private final HorizonsClaims plugin;
    private final ConfigManager config;
    private final Map<UUID, BukkitTask> pendingTeleports = new HashMap<>();

    public TeleportManager(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
    }

    /**
     * The caller has already checked the permission. A new request replaces a pending one.
     */
    public void teleportToClaim(Player player, Claim claim) {
        cancelPending(player.getUniqueId());

        if (spawnOf(claim) == null) {
            player.sendMessage(config.getMessage("claims.tp.world-not-loaded", "{claim}", claim.getDisplayName()));
            return;
        }

        int warmup = config.getTeleportWarmup();
        if (warmup <= 0) {
            teleport(player, claim);
            return;
        }

        player.sendMessage(config.getMessage("claims.tp.warmup",
                "{claim}", claim.getDisplayName(), "{seconds}", warmup));
        UUID uuid = player.getUniqueId();
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            pendingTeleports.remove(uuid);
            if (player.isOnline()) {
                teleport(player, claim);
            }
        }, warmup * 20L);
        pendingTeleports.put(uuid, task);
    }

    private void teleport(Player player, Claim claim) {
        // Read again, the world may have been unloaded during the warm-up.
        Location target = spawnOf(claim);
        if (target == null) {
            player.sendMessage(config.getMessage("claims.tp.world-not-loaded", "{claim}", claim.getDisplayName()));
            return;
        }
        player.teleport(target);
        player.sendMessage(config.getMessage("claims.tp.success", "{claim}", claim.getDisplayName()));
    }

    // Null when the claim's world is not loaded (a stored custom spawn then has no world).
    private Location spawnOf(Claim claim) {
        Location target = claim.getSpawnLocation();
        return target == null || target.getWorld() == null ? null : target;
    }

    private void cancelPending(UUID uuid) {
        BukkitTask task = pendingTeleports.remove(uuid);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Cancels the teleports still waiting.
     */
    public void shutdown() {
        for (BukkitTask task : pendingTeleports.values()) {
            task.cancel();
        }
        pendingTeleports.clear();
    }
}
