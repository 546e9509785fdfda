package de.jalvinix.claims.listeners;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.managers.ClaimManager;
import de.jalvinix.claims.managers.ConfigManager;
import de.jalvinix.claims.models.Claim;
import de.jalvinix.claims.models.ClaimFlag;
import de.jalvinix.claims.utils.ColorUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.WeatherType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Acts when the claim under a player changes: keeps banned players out, sends enter/leave
 * messages, shows subclaim borders, sets the player's weather and lets ClaimFlyManager check flight.
 */
public class ClaimEnterLeaveListener implements Listener {

    private final HorizonsClaims plugin;
    private final ConfigManager config;
    private final ClaimManager claimManager;

    // Epoch millisecond until which no further ban message is sent, per player.
    private final Map<UUID, Long> messageCooldowns = new ConcurrentHashMap<>();

    public ClaimEnterLeaveListener(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.claimManager = plugin.getClaimManager();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Claims ignore Y, so only a change of block column matters
        if (to == null || (from.getBlockX() == to.getBlockX() && from.getBlockZ() == to.getBlockZ()
                && from.getWorld() == to.getWorld())) {
            return;
        }
        handleMove(event.getPlayer(), from, to, event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        if (event.getTo() == null) {
            return;
        }
        handleMove(event.getPlayer(), event.getFrom(), event.getTo(), event);
    }

    // A portal trip has a handler list of its own and is a teleport here too
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerPortal(PlayerPortalEvent event) {
        onPlayerTeleport(event);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        messageCooldowns.remove(event.getPlayer().getUniqueId());
    }

    private void handleMove(Player player, Location from, Location to, Cancellable event) {
        Claim fromClaim = claimManager.getClaimAt(from);
        Claim toClaim = claimManager.getClaimAt(to);
        if (fromClaim == toClaim) {
            return;
        }
        UUID uuid = player.getUniqueId();

        // Banned players can't enter a claim (or its subclaims) they are not already in
        if (!player.hasPermission("horizonsclaims.admin")) {
            for (Claim claim : claimManager.getClaimsAt(to)) {
                if (claim.isBanned(uuid) && !claim.contains(from)) {
                    event.setCancelled(true);
                    long now = System.currentTimeMillis();
                    Long expiry = messageCooldowns.get(uuid);
                    if (expiry == null || now >= expiry) {
                        ConfigManager.sendMessage(player, config.getMessage(player, "claims.banned-entry",
                            "{claim}", claim.getDisplayName()));
                        messageCooldowns.put(uuid, now + config.getDenyMessageCooldown());
                    }
                    return;
                }
            }
        }

        Claim fromMain = mainClaimOf(fromClaim);
        Claim toMain = mainClaimOf(toClaim);
        Claim fromSub = fromClaim != null && fromClaim.isSubclaim() ? fromClaim : null;
        Claim toSub = toClaim != null && toClaim.isSubclaim() ? toClaim : null;

        if (fromSub != null && showSubclaimMessages(player, fromSub)) {
            sendEnterLeave(player, fromSub, false);
        }
        if (fromMain != toMain && config.isEnterLeaveMessagesEnabled()) {
            if (fromMain != null) {
                sendEnterLeave(player, fromMain, false);
            }
            if (toMain != null) {
                sendEnterLeave(player, toMain, true);
            }
        }
        if (toSub != null) {
            if (showSubclaimMessages(player, toSub)) {
                sendEnterLeave(player, toSub, true);
            }
            if (config.isSubclaimAutoVisualize()) {
                plugin.getVisualizer().showClaimBorder(player, toSub, Color.FUCHSIA, false);
            }
        }

        // No rain or snow for the player where the claim denies either to them
        if (toClaim != null && (!toClaim.hasFlag(uuid, ClaimFlag.WEATHER_RAIN)
                || !toClaim.hasFlag(uuid, ClaimFlag.WEATHER_SNOW))) {
            player.setPlayerWeather(WeatherType.CLEAR);
        } else {
            player.resetPlayerWeather();
        }

        // Checks on the next tick, when the player stands on the new location
        plugin.getClaimFlyManager().checkFly(player);
    }

    private Claim mainClaimOf(Claim claim) {
        if (claim == null || !claim.isSubclaim()) {
            return claim;
        }
        return claimManager.getClaimById(claim.getParentClaimId());
    }

    /**
     * SUBCLAIM_MESSAGES hides subclaim messages from the roles that have it (the owner by default).
     */
    private boolean showSubclaimMessages(Player player, Claim subclaim) {
        return config.isSubclaimEnterLeaveMessages()
            && !subclaim.hasFlag(player.getUniqueId(), ClaimFlag.SUBCLAIM_MESSAGES);
    }

    /**
     * Sends the claim's own enter/leave text, or the default one, in the configured form.
     */
    private void sendEnterLeave(Player player, Claim claim, boolean enter) {
        String custom = enter ? claim.getEnterMessage() : claim.getLeaveMessage();
        String key = enter ? "claims.enter-claim" : "claims.leave-claim";
        String type = config.getEnterLeaveMessageType().toLowerCase();
        String text;
        if (custom != null && !custom.isEmpty()) {
            text = ColorUtils.translateWithPlaceholders(custom, player);
        } else if (type.equals("title") || type.equals("actionbar")) {
            text = config.getMessageNoPrefix(player, key,
                "{claim}", claim.getDisplayName(), "{owner}", claim.getOwnerName());
        } else {
            text = config.getMessage(player, key,
                "{claim}", claim.getDisplayName(), "{owner}", claim.getOwnerName());
        }
        if (text == null || text.isEmpty()) {
            return;
        }

        switch (type) {
            case "title" -> player.sendTitle(text, "", config.getTitleFadeIn(), config.getTitleStay(),
                config.getTitleFadeOut());
            case "actionbar" -> player.sendActionBar(Component.text(text));
            default -> player.sendMessage(text);
        }
    }
}
