/*
 * Decides whether damage from one player to another, dealt directly or by a projectile the player
 * shot, is allowed to go through. The attacker is resolved first. A fixed sequence of checks then
 * runs: the feature switch, self-damage, disabled worlds, the attacker's bypass permission, the
 * attacker's PvP status, the victim's PvP status and the PvP flag of a claim at the victim's
 * location. The first check that fails cancels the hit and sends the attacker a deny message.
 * Those messages are throttled per attacker through a map of expiry times shared by the message
 * helpers.
 */
package de.jalvinix.claims.listeners;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.hooks.WorldGuardHook;
import de.jalvinix.claims.managers.ClaimManager;
import de.jalvinix.claims.managers.ConfigManager;
import de.jalvinix.claims.managers.DatabaseManager;
import de.jalvinix.claims.models.Claim;
import de.jalvinix.claims.models.ClaimFlag;
import de.jalvinix.claims.models.ClaimRole;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.projectiles.ProjectileSource;

public class PvPListener implements Listener {
    private final HorizonsClaims plugin;
    private final ConfigManager config;
    private final DatabaseManager database;
    private final ClaimManager claimManager;
    private final WorldGuardHook worldGuardHook;
    /**
     * Maps an attacker's UUID to the epoch-millisecond time before which no further deny message
     * is sent to them; entries are overwritten on each new cooldown and never removed here.
     */
    private final Map<UUID, Long> messageCooldowns = new ConcurrentHashMap<>();

    public PvPListener(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.database = plugin.getDatabaseManager();
        this.claimManager = plugin.getClaimManager();
        this.worldGuardHook = plugin.getWorldGuardHook();
    }

    /**
     * HIGHEST priority lets lower-priority listeners run first, and ignoreCancelled skips hits
     * that are already cancelled, so this handler can only cancel damage, never restore it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPvP(EntityDamageByEntityEvent event) {
        // Wenn PvP-Toggle nicht aktiviert, PvP immer erlauben
        if (!config.isPvPToggleEnabled()) {
            return;
        }

        // Prüfen ob das Opfer ein Spieler ist
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        Player victim = (Player) event.getEntity();
        // Null when the damager is neither a player nor a projectile shot by a player, for example
        // a mob; such damage is left alone.
        Player attacker = getAttacker(event);

        if (attacker == null) {
            return;
        }

        // Selbstschaden erlauben
        if (attacker.equals(victim)) {
            // A player hit by their own arrow still takes the damage.
            return;
        }

        // PRÜFEN: Deaktivierte Welt?
        if (config.isWorldDisabled(victim.getWorld().getName())) {
            return; // Keine Überprüfung in deaktivierten Welten
        }

        // DEBUG: Status ausgeben
        boolean attackerBypass = attacker.hasPermission("horizonsclaims.pvp.bypass");
        // Both statuses are read before the bypass check so the debug log shows them even for
        // bypassing attackers; each hit costs two status lookups.
        boolean attackerPvP = database.isPvPEnabled(attacker.getUniqueId());
        boolean victimPvP = database.isPvPEnabled(victim.getUniqueId());

        if (config.isDebugEnabled()) {
            plugin.getLogger().info(
                "[PvP Debug] Attacker: " + attacker.getName() +
                " (PvP=" + attackerPvP + ", Bypass=" + attackerBypass + ")"
            );
            plugin.getLogger().info(
                "[PvP Debug] Victim: " + victim.getName() +
                " (PvP=" + victimPvP + ")"
            );
        }

        // Bypass-Permission
        if (attackerBypass) {
            return;
        }

        // Attacker PvP-Status
        if (!attackerPvP) {
            event.setCancelled(true);
            sendDenyMessage(attacker, config.getMessage("pvp.self-disabled"));
            return;
        }

        // Victim PvP-Status
        if (!victimPvP) {
            event.setCancelled(true);
            sendDenyMessage(attacker, config.getMessage("pvp.target-disabled", "{player}", victim.getName()));
            return;
        }

        // Claim-Regeln prüfen
        Claim claim = claimManager.getClaimAt(victim.getLocation());

        if (claim != null) {
            // Claim-PvP-Flag
            boolean claimAllowsPvP = claim.getPermissions().hasFlag(ClaimRole.VISITOR, ClaimFlag.PVP);

            if (!claimAllowsPvP) {
                event.setCancelled(true);
                sendDenyMessage(attacker, config.getMessage("protection.pvp-disabled"));
                return;
            }
        }
    }

    /**
     * The hit is already cancelled by the caller; only the chat message is throttled, and the
     * cooldown restarts only when a message is actually sent.
     */
    private void sendDenyMessage(Player player, String message) {
        if (!canSendMessage(player)) {
            return;
        }

        ConfigManager.sendMessage(player, message);
        setMessageCooldown(player);
    }

    /**
     * With no stored entry this returns true; with expiry 10000 and current time 9500 it returns
     * false.
     */
    private boolean canSendMessage(Player player) {
        UUID uuid = player.getUniqueId();

        Long expiry = messageCooldowns.get(uuid);
        if (expiry != null && System.currentTimeMillis() < expiry) {
            return false;
        }

        return true;
    }

    private void setMessageCooldown(Player player) {
        // The configured value is added as milliseconds, e.g. 3000 suppresses repeat messages for
        // three seconds.
        int cooldownMs = config.getDenyMessageCooldown();

        // A zero or negative cooldown stores nothing, so every denied hit sends a message.
        if (cooldownMs <= 0) {
            return;
        }

        long expiry = System.currentTimeMillis() + cooldownMs;
        messageCooldowns.put(player.getUniqueId(), expiry);
    }

    /**
     * Extrahiert den Angreifer (direkt oder via Projektil)
     */
    private Player getAttacker(EntityDamageByEntityEvent event) {
        // Direkter Angriff
        if (event.getDamager() instanceof Player) {
            return (Player) event.getDamager();
        }

        // Angriff via Projektil
        if (event.getDamager() instanceof Projectile) {
            Projectile projectile = (Projectile) event.getDamager();
            // The shooter can also be a non-player source such as a block, which falls through to
            // null.
            ProjectileSource shooter = projectile.getShooter();

            if (shooter instanceof Player) {
                return (Player) shooter;
            }
        }

        return null;
    }
}
