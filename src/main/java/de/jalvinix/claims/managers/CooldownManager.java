package de.jalvinix.claims.managers;

import de.jalvinix.claims.HorizonsClaims;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class CooldownManager {
    private final HorizonsClaims plugin;
    private final ConfigManager config;
    private final Map<UUID, Long> toolCooldowns = new ConcurrentHashMap<>();

    public CooldownManager(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
    }

    /**
     * Prüft ob ein Spieler ein Tool verwenden darf
     *
     * @param player Der Spieler
     * @return true wenn Tool verwendet werden darf
     */
    public boolean canUseTool(Player player) {
        // Bypass-Permission prüfen
        if (player.hasPermission("horizonsclaims.bypass.cooldown")) {
            return true;
        }

        int cooldownSeconds = config.getToolCooldown();

        // Wenn Cooldown = 0, immer erlauben
        if (cooldownSeconds <= 0) {
            return true;
        }

        UUID uuid = player.getUniqueId();

        // Cooldown-Status prüfen
        Long expiry = toolCooldowns.get(uuid);
        // Only checks; the caller must call setToolCooldown after use for the cooldown to start.
        if (expiry != null && System.currentTimeMillis() < expiry) {
            return false;
        }

        return true;
    }

    /**
     * Setzt Tool-Cooldown für Spieler
     *
     * @param player Der Spieler
     */
    public void setToolCooldown(Player player) {
        // Bypass-Permission prüfen
        if (player.hasPermission("horizonsclaims.bypass.cooldown")) {
            // Bypass holders never get an entry, so their remaining cooldown reads 0.
            return;
        }

        int cooldownSeconds = config.getToolCooldown();

        // Wenn Cooldown = 0, kein Cooldown setzen
        if (cooldownSeconds <= 0) {
            return;
        }

        // 1000L keeps the multiplication in long; 5 seconds gives an expiry 5000 ms ahead.
        long expiry = System.currentTimeMillis() + (cooldownSeconds * 1000L);
        toolCooldowns.put(player.getUniqueId(), expiry);
    }

    /**
     * Holt verbleibende Cooldown-Zeit in Sekunden
     *
     * @param player Der Spieler
     * @return Sekunden bis Cooldown abläuft
     */
    public int getRemainingToolCooldown(Player player) {
        UUID uuid = player.getUniqueId();

        Long expiry = toolCooldowns.get(uuid);
        if (expiry == null) {
            return 0;
        }

        long remaining = expiry - System.currentTimeMillis();
        if (remaining <= 0) {
            // Expired entries are dropped only here; canUseTool leaves them in place.
            toolCooldowns.remove(uuid);
            return 0;
        }

        // Rounded up so a partial second counts as a full one: 1,200 ms left reads as 2.
        return (int) Math.ceil(remaining / 1000.0);
    }

    /**
     * Entfernt alle Cooldowns für einen Spieler
     *
     * @param uuid Spieler-UUID
     */
    public void clearCooldowns(UUID uuid) {
        toolCooldowns.remove(uuid);
    }

    /**
     * Löscht alle Cooldowns
     */
    public void clearAllCooldowns() {
        toolCooldowns.clear();
    }
}
