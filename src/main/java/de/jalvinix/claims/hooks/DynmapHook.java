/*
 * Draws each claim as a rectangular area marker on the Dynmap web map and keeps those markers in
 * step with the claim list. The constructor schedules initialize a short time later. initialize
 * checks the config and the dynmap plugin, gets or creates the marker set, sets enabled, draws all
 * claims, then starts a repeating full redraw. claimMarkers maps claim ids to their current
 * markers, so a redraw of one claim replaces its old marker. The marker-changing methods do
 * nothing until enabled is set, and shutdown removes the whole marker set.
 */
package de.jalvinix.claims.hooks;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.models.Claim;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.scheduler.BukkitRunnable;
import org.dynmap.DynmapAPI;
import org.dynmap.markers.AreaMarker;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerSet;

/**
 * Dynmap hook for webmap integration
 */
public class DynmapHook {
    
    private final HorizonsClaims plugin;
    private DynmapAPI dynmapAPI;
    private MarkerAPI markerAPI;
    private MarkerSet markerSet;
    private boolean enabled = false;
    
    /**
     * Holds the marker currently drawn for each claim id, so addClaimMarker and removeClaimMarker
     * can delete it. A claim without a successfully created marker has no entry.
     */
    private final Map<Integer, AreaMarker> claimMarkers = new HashMap<>();
    
    private static final int COLOR_OWN = 0x00FF00;
    private static final int COLOR_OTHER = 0xFFFF00;
    private static final int COLOR_ADMIN = 0xFF0000;
    private static final int COLOR_TRUSTED = 0x00FFFF;
    
    public DynmapHook(HorizonsClaims plugin) {
        this.plugin = plugin;
        
        // initialize runs 40 ticks after construction, not in the constructor, so until then
        // isEnabled returns false and marker calls are ignored.
        new BukkitRunnable() {
            @Override
            public void run() {
                initialize();
            }
        }.runTaskLater(plugin, 40L);
    }
    
    private void initialize() {
        if (!plugin.getConfigManager().isDynmapEnabled()) {
            plugin.getLogger().info("Dynmap integration is disabled in config.");
            return;
        }
        
        if (Bukkit.getPluginManager().getPlugin("dynmap") == null) {
            plugin.getLogger().info("Dynmap not found. Dynmap integration disabled.");
            return;
        }
        
        try {
            // The dynmap plugin instance is cast to DynmapAPI; a failing cast is caught below and
            // leaves the integration disabled.
            dynmapAPI = (DynmapAPI) Bukkit.getPluginManager().getPlugin("dynmap");
            if (dynmapAPI == null) {
                plugin.getLogger().warning("Failed to get Dynmap API.");
                return;
            }
            
            markerAPI = dynmapAPI.getMarkerAPI();
            if (markerAPI == null) {
                plugin.getLogger().warning("Dynmap Marker API not available.");
                return;
            }
            
            // An existing set with this id is reused; otherwise one is created with a null icon
            // limit and persistent set to false, so markers are not saved by Dynmap and are
            // rebuilt from the claims on each start.
            markerSet = markerAPI.getMarkerSet("horizonsclaims.claims");
            if (markerSet == null) {
                markerSet = markerAPI.createMarkerSet(
                    "horizonsclaims.claims", 
                    "Claims", 
                    null, 
                    false
                );
            }
            
            if (markerSet == null) {
                plugin.getLogger().warning("Failed to create Dynmap marker set.");
                return;
            }
            
            markerSet.setHideByDefault(false);
            markerSet.setLayerPriority(10);
            markerSet.setLabelShow(plugin.getConfigManager().isDynmapShowLabels());
            
            enabled = true;
            plugin.getLogger().info("Dynmap integration enabled successfully!");
            
            updateAllClaims();
            
            // The interval is in seconds and is multiplied by 20 to get ticks: 300 gives a delay
            // and period of 6000 ticks. The first timer run comes one interval after the immediate
            // updateAllClaims call above.
            int updateInterval = plugin.getConfigManager().getDynmapUpdateInterval();
            new BukkitRunnable() {
                @Override
                public void run() {
                    // The timer is never cancelled, so after shutdown sets enabled to false it
                    // keeps firing but does nothing.
                    if (enabled) {
                        updateAllClaims();
                    }
                }
            }.runTaskTimer(plugin, updateInterval * 20L, updateInterval * 20L);
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to initialize Dynmap integration: " + e.getMessage());
            enabled = false;
        }
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Updates all claim markers on the map.
     */
    public void updateAllClaims() {
        if (!enabled || markerSet == null) return;
        
        // Every known marker is deleted before the rebuild, so markers of claims that no longer
        // exist disappear from the map.
        try {
            for (AreaMarker marker : claimMarkers.values()) {
                marker.deleteMarker();
            }
            claimMarkers.clear();
            
            for (Claim claim : plugin.getClaimManager().getAllClaims()) {
                addClaimMarker(claim);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error updating Dynmap markers: " + e.getMessage());
        }
    }
    
    /**
     * Adds a marker for a claim.
     */
    public void addClaimMarker(Claim claim) {
        if (!enabled || markerSet == null) return;
        
        try {
            String markerId = "claim_" + claim.getId();
            String label = buildLabel(claim);
            
            // Claim bounds are inclusive block coordinates, so the far edges get +1 to cover the
            // last block: minX 0, maxX 9 gives a polygon from 0 to 10, which is 10 blocks wide.
            // The corners run (minX,minZ), (maxX+1,minZ), (maxX+1,maxZ+1), (minX,maxZ+1).
            double[] xCorners = new double[] {
                claim.getMinX(),
                claim.getMaxX() + 1,
                claim.getMaxX() + 1,
                claim.getMinX()
            };
            double[] zCorners = new double[] {
                claim.getMinZ(),
                claim.getMinZ(),
                claim.getMaxZ() + 1,
                claim.getMaxZ() + 1
            };
            
            // Deleting the previous marker first frees the id "claim_<id>" for the marker created
            // next.
            AreaMarker existing = claimMarkers.get(claim.getId());
            if (existing != null) {
                existing.deleteMarker();
            }
            
            // The true argument marks the label as markup, so the HTML from buildLabel is
            // rendered. The final false keeps the marker non-persistent, like its set.
            AreaMarker marker = markerSet.createAreaMarker(
                markerId,
                label,
                true,
                claim.getWorldName(),
                xCorners,
                zCorners,
                false
            );
            
            // If creation returns null, no entry is stored and the claim stays off the map until
            // the next full redraw.
            if (marker != null) {
                int color = getClaimColor(claim);
                double opacity = plugin.getConfigManager().getDynmapFillOpacity();
                
                marker.setFillStyle(opacity, color);
                // Outline with weight 2 and full opacity in the same color as the fill.
                marker.setLineStyle(2, 1.0, color);
                
                marker.setDescription(buildDescription(claim));
                
                claimMarkers.put(claim.getId(), marker);
            }
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error adding claim marker: " + e.getMessage());
        }
    }
    
    /**
     * Removes a marker of a claim.
     */
    public void removeClaimMarker(int claimId) {
        if (!enabled) return;
        
        AreaMarker marker = claimMarkers.remove(claimId);
        if (marker != null) {
            marker.deleteMarker();
        }
    }
    
    /**
     * Only two colors are used: red for admin claims and yellow for every other claim.
     */
    private int getClaimColor(Claim claim) {
        if (claim.isAdminClaim()) {
            return COLOR_ADMIN;
        } else {
            return COLOR_OTHER;
        }
    }
    
    /**
     * Label precedence: admin claims show the display name with an [Admin] prefix, then a
     * non-empty claim name, then the owner name. Each name is escaped because the label is
     * rendered as markup.
     */
    private String buildLabel(Claim claim) {
        if (claim.isAdminClaim()) {
            return "<b style='color:#FF6666'>[Admin] " + escapeHtml(claim.getDisplayName()) + "</b>";
        }
        
        String name = claim.getClaimName();
        if (name != null && !name.isEmpty()) {
            return "<b>" + escapeHtml(name) + "</b>";
        }
        
        return "<b>" + escapeHtml(claim.getOwnerName()) + "'s Claim</b>";
    }
    
    private String buildDescription(Claim claim) {
        StringBuilder sb = new StringBuilder();
        sb.append("<div style='font-family: Arial, sans-serif;'>");
        
        if (claim.isAdminClaim()) {
            sb.append("<h3 style='color:#FF6666; margin:0;'>[Admin Claim]</h3>");
        }
        
        String name = claim.getDisplayName();
        sb.append("<h3 style='margin:5px 0;'>").append(escapeHtml(name)).append("</h3>");
        
        sb.append("<p style='margin:2px 0;'><b>Besitzer:</b> ")
          .append(escapeHtml(claim.getOwnerName())).append("</p>");
        
        sb.append("<p style='margin:2px 0;'><b>Size:</b> ")
          .append(claim.getWidth()).append("x").append(claim.getLength())
          .append(" (").append(claim.getArea()).append(" blocks)</p>");
        
        sb.append("<p style='margin:2px 0;'><b>Koordinaten:</b> ")
          .append(claim.getMinX()).append(", ").append(claim.getMinZ())
          .append(" bis ")
          .append(claim.getMaxX()).append(", ").append(claim.getMaxZ())
          .append("</p>");
        
        // With 7 trusted players, five names are written followed by " +2 mehr"; a player whose
        // name cannot be resolved appears as "???".
        if (!claim.getTrustedPlayers().isEmpty()) {
            sb.append("<p style='margin:2px 0;'><b>Vertraut:</b> ");
            int count = 0;
            for (UUID uuid : claim.getTrustedPlayers()) {
                if (count > 0) sb.append(", ");
                OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
                sb.append(op.getName() != null ? escapeHtml(op.getName()) : "???");
                count++;
                // At most five names are listed; the number of remaining trusted players, if
                // any, is appended after them.
                if (count >= 5 && claim.getTrustedPlayers().size() > 5) {
                    sb.append(" +").append(claim.getTrustedPlayers().size() - 5).append(" mehr");
                    break;
                }
            }
            sb.append("</p>");
        }
        
        sb.append("</div>");
        return sb.toString();
    }
    
    /**
     * The & must be replaced first; otherwise the "&lt;" produced for "<" would become "&amp;lt;".
     * A null input gives an empty string.
     */
    private String escapeHtml(String text) {
        if (text == null) return "";
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;");
    }
    
    /**
     * Deleting the set removes all its markers from Dynmap at once. Clearing enabled also turns
     * the repeating redraw into a no-op.
     */
    public void shutdown() {
        if (markerSet != null) {
            markerSet.deleteMarkerSet();
        }
        claimMarkers.clear();
        enabled = false;
    }
}
