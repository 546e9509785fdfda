/*
 * Exposes claim, claim-block, playtime and PvP data to PlaceholderAPI under the "horizonsclaims"
 * identifier. The static register method checks that PlaceholderAPI is enabled before it builds
 * and registers an instance. After that, PlaceholderAPI calls onRequest with the placeholder text
 * after the identifier. That text is lowercased and dispatched through one switch. Counters come
 * from the plugin's database and config managers. Location-based values look up the claim at the
 * online player's current position through the claim manager, so for offline players they fall
 * back to "", "false", "0" or "true".
 */
package de.jalvinix.claims.hooks;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.models.Claim;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Integration with PlaceholderAPI for claim information in scoreboards, chat, etc.
 */
public class PlaceholderAPIHook extends PlaceholderExpansion {

    /**
     * The only state: every manager queried in onRequest and the description metadata are reached
     * through this plugin instance.
     */
    private final HorizonsClaims plugin;

    public PlaceholderAPIHook(HorizonsClaims plugin) {
        this.plugin = plugin;
    }

    @Override
    @NotNull
    public String getIdentifier() {
        return "horizonsclaims";
    }

    @Override
    @NotNull
    public String getAuthor() {
        // Falls back to the fixed name when the plugin description lists no authors; otherwise a
        // list such as ["A", "B"] becomes "A, B".
        return plugin.getDescription().getAuthors().isEmpty() ? "HorizonsClaims" : String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    @NotNull
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    @Nullable
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        if (player == null) {
            // An empty string rather than null, so a placeholder requested without a player is
            // blanked instead of treated as unknown.
            return "";
        }

        // Only an online player has a location, so a null here makes every claim-at-location case
        // below return its default.
        Player onlinePlayer = player.isOnline() ? player.getPlayer() : null;

        // Lowercasing makes placeholder names case-insensitive; stacked case labels act as aliases
        // that share one body.
        switch (params.toLowerCase()) {
            // === PLAYER STATISTICS ===
            case "claims_count":
                return String.valueOf(plugin.getDatabaseManager().getClaimCount(player.getUniqueId()));
            case "claims_limit":
                // A single config-wide limit, so every player gets the same value.
                return String.valueOf(plugin.getConfigManager().getMaxClaimsPerPlayer());
            case "blocks_total":
                // Reports available plus used blocks, e.g. 300 available and 200 used gives "500";
                // blocks_available below reports getClaimBlocks alone.
                return String.valueOf(plugin.getDatabaseManager().getClaimBlocks(player.getUniqueId())
                        + plugin.getDatabaseManager().getUsedClaimBlocks(player.getUniqueId()));
            case "blocks_used":
                return String.valueOf(plugin.getDatabaseManager().getUsedClaimBlocks(player.getUniqueId()));
            case "blocks_available":
                return String.valueOf(plugin.getDatabaseManager().getClaimBlocks(player.getUniqueId()));
            case "blocks_bonus":
                return String.valueOf(plugin.getDatabaseManager().getBonusClaimBlocks(player.getUniqueId()));

            // === CURRENT CLAIM INFO ===
            case "current_claim":
            case "current_claim_name":
                if (onlinePlayer != null) {
                    Claim claim = plugin.getClaimManager().getClaimAt(onlinePlayer.getLocation());
                    return claim != null ? claim.getDisplayName() : "";
                }
                return "";
            case "current_claim_owner":
                if (onlinePlayer != null) {
                    Claim claim = plugin.getClaimManager().getClaimAt(onlinePlayer.getLocation());
                    return claim != null ? claim.getOwnerName() : "";
                }
                return "";
            case "current_claim_id":
                if (onlinePlayer != null) {
                    Claim claim = plugin.getClaimManager().getClaimAt(onlinePlayer.getLocation());
                    return claim != null ? String.valueOf(claim.getId()) : "";
                }
                return "";
            case "in_claim":
                if (onlinePlayer != null) {
                    Claim claim = plugin.getClaimManager().getClaimAt(onlinePlayer.getLocation());
                    return claim != null ? "true" : "false";
                }
                // Unlike the name, owner and id cases, which return "", offline players here get
                // "false".
                return "false";
            case "is_owner":
                if (onlinePlayer != null) {
                    Claim claim = plugin.getClaimManager().getClaimAt(onlinePlayer.getLocation());
                    if (claim != null) {
                        // Checks strict ownership only; trusted members still get "false" and are
                        // covered by is_trusted.
                        return claim.getOwnerUUID().equals(onlinePlayer.getUniqueId()) ? "true" : "false";
                    }
                }
                return "false";
            case "is_trusted":
                if (onlinePlayer != null) {
                    Claim claim = plugin.getClaimManager().getClaimAt(onlinePlayer.getLocation());
                    if (claim != null) {
                        return claim.isTrusted(onlinePlayer.getUniqueId()) ? "true" : "false";
                    }
                }
                return "false";

            // === TIME INFORMATION ===
            case "playtime":
                long minutes = plugin.getDatabaseManager().getPlaytime(player.getUniqueId());
                // Minutes become hours with one decimal, e.g. 90 minutes gives 1.5 and "1.5";
                // String.format uses the default locale, so the separator may be a comma.
                double hours = minutes / 60.0;
                return String.format("%.1f", hours);
            case "playtime_hours":
                long mins = plugin.getDatabaseManager().getPlaytime(player.getUniqueId());
                // Integer division truncates, so 90 minutes gives "1".
                return String.valueOf(mins / 60);
            case "playtime_minutes":
                return String.valueOf(plugin.getDatabaseManager().getPlaytime(player.getUniqueId()));

            // === PVP STATUS ===
            case "pvp_status":
            case "pvp":
                // With the toggle disabled this case reports "N/A", while pvp_enabled below
                // reports "true" for the same setting.
                if (plugin.getConfigManager().isPvPToggleEnabled()) {
                    boolean pvpEnabled = plugin.getDatabaseManager().isPvPEnabled(player.getUniqueId());
                    return pvpEnabled ? "ON" : "OFF";
                }
                return "N/A";
            case "pvp_enabled":
                if (plugin.getConfigManager().isPvPToggleEnabled()) {
                    return plugin.getDatabaseManager().isPvPEnabled(player.getUniqueId()) ? "true" : "false";
                }
                return "true";

            // === TRUSTED PLAYERS ===
            case "trusted_count":
                if (onlinePlayer != null) {
                    Claim claim = plugin.getClaimManager().getClaimAt(onlinePlayer.getLocation());
                    if (claim != null) {
                        return String.valueOf(claim.getTrustedPlayers().size());
                    }
                }
                return "0";

            // === AREA INFO ===
            case "claim_area":
            case "current_claim_area":
                if (onlinePlayer != null) {
                    Claim claim = plugin.getClaimManager().getClaimAt(onlinePlayer.getLocation());
                    if (claim != null) {
                        return String.valueOf(claim.getArea());
                    }
                }
                return "0";

            // === SUB-CLAIM INFO ===
            case "in_subclaim":
                if (onlinePlayer != null) {
                    Claim claim = plugin.getClaimManager().getClaimAt(onlinePlayer.getLocation());
                    if (claim != null && claim.isSubclaim()) {
                        return "true";
                    }
                }
                return "false";
            case "current_subclaim":
            case "current_subclaim_name":
                if (onlinePlayer != null) {
                    Claim claim = plugin.getClaimManager().getClaimAt(onlinePlayer.getLocation());
                    if (claim != null && claim.isSubclaim()) {
                        return claim.getDisplayName();
                    }
                }
                return "";

            // === CLAIM STATISTICS ===
            case "total_claim_area":
                int totalArea = 0;
                // Sums the int areas of the player's claims but skips subclaims, so only top-level
                // claims count toward the total.
                for (Claim c : plugin.getClaimManager().getPlayerClaims(player.getUniqueId())) {
                    if (!c.isSubclaim()) {
                        totalArea += c.getArea();
                    }
                }
                return String.valueOf(totalArea);

            // === PERMISSIONS ===
            case "can_build":
                if (onlinePlayer != null) {
                    Claim claim = plugin.getClaimManager().getClaimAt(onlinePlayer.getLocation());
                    if (claim != null) {
                        return claim.canBuild(onlinePlayer.getUniqueId()) ? "true" : "false";
                    }
                }
                // Outside any claim, or when offline, building is reported as allowed.
                return "true";

            default:
                // Null tells PlaceholderAPI the placeholder is unknown, so the original text stays
                // unreplaced.
                return null;
        }
    }

    /**
     * Register the PlaceholderAPI expansion
     */
    public static void register(HorizonsClaims plugin) {
        // Without an enabled PlaceholderAPI plugin, no instance is created and only an info line
        // is logged.
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            plugin.getLogger().info("PlaceholderAPI not found - placeholders disabled");
            return;
        }

        new PlaceholderAPIHook(plugin).register();
        plugin.getLogger().info("PlaceholderAPI integration enabled!");
    }
}
