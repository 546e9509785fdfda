/*
 * Turns two kinds of held item into claim-editing tools: a plain claim tool and a subclaim tool
 * whose persistent data holds a parent claim id. A right-click on a block sets the first corner in
 * ClaimManager's per-player selection and in the visualizer. A second right-click builds the
 * rectangle and asks ClaimManager to create the claim or subclaim. Right-click in air cancels, and
 * left-click shows borders and info. Drop, click and drag handlers keep subclaim tools in the
 * player's own inventory. Quitting clears the selection and visual state held under the player's
 * UUID.
 */
package de.jalvinix.claims.listeners;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.managers.ClaimManager;
import de.jalvinix.claims.managers.ConfigManager;
import de.jalvinix.claims.models.Claim;
import de.jalvinix.claims.utils.ClaimVisualizer;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class ClaimToolListener implements Listener {

    /**
     * Used only to build the namespaced key for subclaim tools and to reach the database manager
     * for the remaining block count.
     */
    private final HorizonsClaims plugin;
    private final ConfigManager config;
    private final ClaimManager claimManager;
    private final ClaimVisualizer visualizer;

    /**
     * Config and claim manager are fetched once here, so the plugin must have created them before
     * this listener; a manager replaced later would not be seen.
     */
    public ClaimToolListener(HorizonsClaims plugin, ClaimVisualizer visualizer) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.claimManager = plugin.getClaimManager();
        this.visualizer = visualizer;
    }

    /**
     * Tool clicks are consumed here by cancelling the event; the subclaim tool is tested first so
     * it takes its own path even when both tools share a material.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Ignoriere Off-Hand Events (Minecraft feuert bei beiden Hände)
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();

        // Spezialbehandlung für Subclaim-Tool
        if (isSubclaimTool(item)) {
            handleSubclaimToolInteract(event, player, item);
            return;
        }

        // Prüfe ob das Item ein Claim-Tool ist
        if (!isClaimTool(item)) {
            return;
        }

        // Permission Check
        if (!player.hasPermission("horizonsclaims.use")) {
            player.sendMessage(config.getMessage("no-permission"));
            return;
        }

        // World Check
        if (config.isWorldDisabled(player.getWorld().getName())) {
            player.sendMessage(config.getMessage("claims.world-disabled"));
            return;
        }

        // Rechtsklick auf Block
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null) {
            event.setCancelled(true); // Verhindere Interaktion mit dem Block
            handleRightClick(player, event.getClickedBlock().getLocation());
        }
        // Rechtsklick in die Luft (Abbruch)
        else if (event.getAction() == Action.RIGHT_CLICK_AIR) {
            // Right-click in air is only cancelled when something is selected; otherwise the
            // item's normal air use is left alone.
            if (claimManager.hasSelection(player.getUniqueId()) || visualizer.hasFirstCorner(player.getUniqueId())) {
                event.setCancelled(true);
                cancelSelection(player);
            }
        }
        // Linksklick (zeige nahe Claims)
        else if (event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_AIR) {
            // Both left-click actions are cancelled so the tool only shows claim info and does not
            // act on the clicked block.
            event.setCancelled(true);
            handleLeftClick(player);
        }
    }

    /**
     * Behandelt das Klicken mit dem Subclaim-Tool.
     */
    private void handleSubclaimToolInteract(PlayerInteractEvent event, Player player, ItemStack tool) {
        // Hole Parent Claim ID aus dem Tool
        int parentClaimId = getSubclaimToolParentId(tool);

        // getSubclaimToolParentId returns -1 for a tool without a readable id, and zero or
        // negative stored ids are treated as broken as well.
        if (parentClaimId <= 0) {
            sendMessage(player, config.getMessage("subclaims.tool-invalid"));
            return;
        }

        // Permission Check
        if (!player.hasPermission("horizonsclaims.use")) {
            player.sendMessage(config.getMessage("no-permission"));
            return;
        }

        // World Check
        if (config.isWorldDisabled(player.getWorld().getName())) {
            player.sendMessage(config.getMessage("claims.world-disabled"));
            return;
        }

        // Hole Parent Claim und verifiziere Besitzer
        Claim parentClaim = claimManager.getClaimById(parentClaimId);

        // A tool whose parent claim no longer exists can never be used, so it is removed from the
        // inventory.
        if (parentClaim == null) {
            sendMessage(player, config.getMessage("subclaims.parent-not-found"));
            // Entferne das ungültige Tool
            removeSubclaimToolFromPlayer(player, tool);
            return;
        }

        // Besitzer oder Admin prüfen
        boolean isOwner = parentClaim.getOwnerUUID().equals(player.getUniqueId());
        boolean isAdmin = player.hasPermission("horizonsclaims.admin");

        // Anyone other than the owner or an admin also loses the tool, since it is bound to this
        // one parent claim.
        if (!isOwner && !isAdmin) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            removeSubclaimToolFromPlayer(player, tool);
            return;
        }

        // Rechtsklick auf Block
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null) {
            event.setCancelled(true);
            handleSubclaimRightClick(player, event.getClickedBlock().getLocation(), parentClaim, tool);
        }
        // Rechtsklick in die Luft (Auswahl abbrechen und Tool entfernen)
        else if (event.getAction() == Action.RIGHT_CLICK_AIR) {
            event.setCancelled(true);
            // Only clears selection and visuals when present; the tool is discarded below in
            // either case.
            if (claimManager.hasSelection(player.getUniqueId()) || visualizer.hasFirstCorner(player.getUniqueId())) {
                claimManager.clearSelection(player.getUniqueId());
                visualizer.cleanup(player);
            }
            // Clears the main hand slot directly; the interact handler has already confirmed that
            // this slot holds the subclaim tool.
            player.getInventory().setItemInMainHand(null);
            sendMessage(player, config.getMessage("subclaims.tool-discarded"));
        }
        // Linksklick (zeige Info)
        else if (event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_AIR) {
            event.setCancelled(true);
            handleSubclaimLeftClick(player, parentClaim);
        }
    }

    /**
     * Behandelt Rechtsklick mit dem Subclaim-Tool.
     * Erstellt einen Subclaim innerhalb des Parent-Claims.
     */
    private void handleSubclaimRightClick(Player player, Location location, Claim parentClaim, ItemStack tool) {
        // Prüfe ob Location im Parent-Claim liegt
        if (!parentClaim.contains(location)) {
            // Each clicked corner must lie inside the parent claim; the yellow parent border shows
            // the player where they may click.
            sendMessage(player, config.getMessage("subclaims.outside-parent",
                    "{claim}", parentClaim.getDisplayName()));
            visualizer.showClaimBorder(player, parentClaim, org.bukkit.Color.YELLOW, false);
            return;
        }

        // Prüfe ob bereits ein Subclaim an dieser Position existiert
        Claim existingSubclaim = claimManager.getSubclaimAt(location);
        // A corner inside an already existing subclaim is refused before any selection is stored,
        // with that subclaim outlined in red.
        if (existingSubclaim != null) {
            sendMessage(player, config.getMessage("subclaims.overlaps-existing",
                    "{name}", existingSubclaim.getDisplayName()));
            visualizer.showClaimBorder(player, existingSubclaim, org.bukkit.Color.RED, false);
            return;
        }

        // Erster Rechtsklick - Ecke setzen
        if (!claimManager.hasSelection(player.getUniqueId())) {
            claimManager.setSelection(player.getUniqueId(), location);
            visualizer.showFirstCorner(player, location);
            sendMessage(player, config.getMessage("subclaims.corner-set",
                    "{x}", String.valueOf(location.getBlockX()),
                    "{z}", String.valueOf(location.getBlockZ())));
            return;
        }

        // Zweiter Rechtsklick - Subclaim erstellen
        Location firstCorner = claimManager.getSelection(player.getUniqueId());

        // Prüfe gleiche Welt
        if (!firstCorner.getWorld().equals(location.getWorld())) {
            player.sendMessage(config.getMessage("claims.different-worlds"));
            visualizer.removeAllFakeBlocks(player);
            claimManager.clearSelection(player.getUniqueId());
            return;
        }

        // Prüfe ob erste Ecke auch im Parent-Claim liegt
        if (!parentClaim.contains(firstCorner)) {
            sendMessage(player, config.getMessage("subclaims.first-corner-outside"));
            claimManager.clearSelection(player.getUniqueId());
            visualizer.cleanup(player);
            return;
        }

        // Berechne Subclaim-Grenzen
        int minX = Math.min(firstCorner.getBlockX(), location.getBlockX());
        int maxX = Math.max(firstCorner.getBlockX(), location.getBlockX());
        int minZ = Math.min(firstCorner.getBlockZ(), location.getBlockZ());
        int maxZ = Math.max(firstCorner.getBlockZ(), location.getBlockZ());

        int width = maxX - minX + 1;
        int length = maxZ - minZ + 1;

        // Sub-Claims haben ihre eigene Mindestgröße
        int minSubclaimSize = config.getMinSubclaimSize();
        // Either side below the minimum fails; with a minimum of 3, a 2x10 selection is rejected
        // because width 2 < 3.
        if (width < minSubclaimSize || length < minSubclaimSize) {
            sendMessage(player, config.getMessage("subclaims.too-small",
                    "{min}", String.valueOf(minSubclaimSize)));
            visualizer.showClaimFailure(player, firstCorner, location);
            claimManager.clearSelection(player.getUniqueId());
            return;
        }

        // Prüfe ob Subclaim innerhalb des Parent-Claim-Bounds liegt
        if (minX < parentClaim.getMinX() || maxX > parentClaim.getMaxX() ||
            minZ < parentClaim.getMinZ() || maxZ > parentClaim.getMaxZ()) {
            sendMessage(player, config.getMessage("subclaims.outside-parent-bounds"));
            visualizer.showClaimFailure(player, firstCorner, location);
            claimManager.clearSelection(player.getUniqueId());
            return;
        }

        // Prüfe Überlappung mit anderen Subclaims
        List<Claim> existingSubclaims = claimManager.getSubclaims(parentClaim.getId());
        for (Claim existing : existingSubclaims) {
            if (existing.overlaps(parentClaim.getWorldName(), minX, minZ, maxX, maxZ)) {
                sendMessage(player, config.getMessage("subclaims.overlaps-existing",
                        "{name}", existing.getDisplayName()));
                visualizer.showClaimBorder(player, existing, org.bukkit.Color.RED, false);
                visualizer.showClaimFailure(player, firstCorner, location);
                claimManager.clearSelection(player.getUniqueId());
                return;
            }
        }

        // Erstelle Subclaim über ClaimManager
        ClaimManager.CreateClaimResult result = claimManager.createSubclaim(
                player, parentClaim, firstCorner, location);

        // Auswahl löschen
        claimManager.clearSelection(player.getUniqueId());

        if (result.isSuccess()) {
            Claim subclaim = result.getClaim();
            visualizer.showClaimSuccess(player, firstCorner, location, subclaim);

            sendMessage(player, config.getMessage("subclaims.created",
                    "{id}", String.valueOf(subclaim.getId()),
                    "{width}", String.valueOf(subclaim.getWidth()),
                    "{length}", String.valueOf(subclaim.getLength()),
                    "{area}", String.valueOf(subclaim.getArea()),
                    "{parent}", parentClaim.getDisplayName()));

            // Entferne das Subclaim-Tool
            removeSubclaimToolFromPlayer(player, tool);

        } else {
            visualizer.showClaimFailure(player, firstCorner, location);
            // Only three error kinds get specific subclaim messages; every other error falls
            // through to the generic message.
            switch (result.getError()) {
                case TOO_SMALL -> sendMessage(player, config.getMessage("subclaims.too-small",
                        "{min}", String.valueOf(minSubclaimSize)));
                case OVERLAPS -> sendMessage(player, config.getMessage("subclaims.overlaps-existing",
                        "{name}", "einem anderen Subclaim"));
                case DATABASE_ERROR -> player.sendMessage(config.getMessage("error.database"));
                default -> player.sendMessage(config.getMessage("error.generic"));
            }
        }
    }

    /**
     * Behandelt Linksklick mit dem Subclaim-Tool.
     * Zeigt alle Subclaims des Parent-Claims an.
     */
    private void handleSubclaimLeftClick(Player player, Claim parentClaim) {
        // Zeige Parent-Claim Border
        visualizer.showClaimBorder(player, parentClaim, org.bukkit.Color.LIME, false);

        // Zeige alle Subclaims
        List<Claim> subclaims = claimManager.getSubclaims(parentClaim.getId());
        for (Claim subclaim : subclaims) {
            visualizer.showClaimBorder(player, subclaim, org.bukkit.Color.FUCHSIA, false);
        }

        // Sende Info
        sendMessage(player, config.getMessage("subclaims.tool-info",
                "{claim}", parentClaim.getDisplayName(),
                "{count}", String.valueOf(subclaims.size())));
    }

    /**
     * Bricht die Subclaim-Auswahl ab.
     */
    private void cancelSubclaimSelection(Player player) {
        claimManager.clearSelection(player.getUniqueId());
        visualizer.cleanup(player);
        sendMessage(player, config.getMessage("subclaims.selection-cancelled"));
    }

    /**
     * Prüft ob das Item ein Subclaim-Tool ist.
     */
    private boolean isSubclaimTool(ItemStack item) {
        // Material is compared first as a cheap filter; the marker is an INTEGER entry under the
        // key subclaim_tool, which also stores the parent id.
        if (item == null || item.getType() != config.getSubclaimToolMaterial()) {
            return false;
        }

        if (!item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        // A new key object is built on each call; keys with the same plugin and name are equal, so
        // the lookup always hits the same entry.
        NamespacedKey subclaimKey = new NamespacedKey(plugin, "subclaim_tool");
        return meta.getPersistentDataContainer().has(subclaimKey, PersistentDataType.INTEGER);
    }

    /**
     * Holt die Parent-Claim-ID aus einem Subclaim-Tool.
     */
    private int getSubclaimToolParentId(ItemStack item) {
        // Reuses the marker check so any item without the integer entry yields -1 rather than a
        // missing value.
        if (!isSubclaimTool(item)) {
            return -1;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return -1;
        }

        NamespacedKey subclaimKey = new NamespacedKey(plugin, "subclaim_tool");
        Integer parentId = meta.getPersistentDataContainer().get(subclaimKey, PersistentDataType.INTEGER);
        return parentId != null ? parentId : -1;
    }

    /**
     * Entfernt das Subclaim-Tool aus dem Spieler-Inventar.
     */
    private void removeSubclaimToolFromPlayer(Player player, ItemStack tool) {
        // Scans slots in order and clears only the first slot whose stack isSimilar to the tool,
        // which ignores stack amount; the whole stack in that slot is removed.
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item != null && item.isSimilar(tool)) {
                player.getInventory().setItem(i, null);
                break;
            }
        }
    }

    /**
     * Bricht die aktuelle Auswahl ab.
     */
    private void cancelSelection(Player player) {
        claimManager.clearSelection(player.getUniqueId());
        visualizer.cleanup(player);
        player.sendMessage(config.getMessage("claims.selection-cancelled"));
    }

    /**
     * Behandelt Rechtsklick - setzt Ecken oder erstellt Claim.
     */
    private void handleRightClick(Player player, Location location) {
        // Prüfe ob bereits ein Claim existiert
        Claim existingClaim = claimManager.getClaimAt(location);
        // A claim owned by the clicking player does not stop corner placement; overlaps with own
        // claims are left to ClaimManager, which reports OVERLAPS_OWN.
        if (existingClaim != null && !existingClaim.getOwnerUUID().equals(player.getUniqueId())) {
            player.sendMessage(config.getMessage("claims.already-claimed",
                    "{owner}", existingClaim.getOwnerName()));
            return;
        }

        // Erster Rechtsklick - Ecke setzen
        if (!claimManager.hasSelection(player.getUniqueId())) {
            // Stores the corner and shows its marker; nothing is validated for size until the
            // second click.
            claimManager.setSelection(player.getUniqueId(), location);
            visualizer.showFirstCorner(player, location);
            player.sendMessage(config.getMessage("claims.corner-set",
                    "{x}", String.valueOf(location.getBlockX()),
                    "{z}", String.valueOf(location.getBlockZ())));
            return;
        }

        // Zweiter Rechtsklick - Claim erstellen
        Location firstCorner = claimManager.getSelection(player.getUniqueId());

        // Prüfe gleiche Welt
        if (!firstCorner.getWorld().equals(location.getWorld())) {
            // Uses removeAllFakeBlocks here rather than the full cleanup used when cancelling.
            player.sendMessage(config.getMessage("claims.different-worlds"));
            visualizer.removeAllFakeBlocks(player);
            claimManager.clearSelection(player.getUniqueId());
            return;
        }

        // Erstelle Claim über ClaimManager
        ClaimManager.CreateClaimResult result = claimManager.createClaim(
                player, firstCorner, location);

        // Auswahl löschen
        claimManager.clearSelection(player.getUniqueId());

        if (result.isSuccess()) {
            Claim claim = result.getClaim();
            visualizer.showClaimSuccess(player, firstCorner, location, claim);

            // Cost is area times the per-block price: a 10x10 claim (area 100) at price 2 shows
            // 200; remaining is read from the database after createClaim has returned.
            int cost = claim.getArea() * config.getClaimBlockCost();
            int remaining = plugin.getDatabaseManager().getClaimBlocks(player.getUniqueId());

            player.sendMessage(config.getMessage("claims.created",
                    "{width}", String.valueOf(claim.getWidth()),
                    "{length}", String.valueOf(claim.getLength()),
                    "{area}", String.valueOf(claim.getArea()),
                    "{cost}", String.valueOf(cost),
                    "{remaining}", String.valueOf(remaining)));
        } else {
            visualizer.showClaimFailure(player, firstCorner, location);
            switch (result.getError()) {
                case TOO_SMALL -> player.sendMessage(config.getMessage("claims.too-small",
                        "{min-width}", String.valueOf(config.getMinClaimWidth()),
                        "{min-length}", String.valueOf(config.getMinClaimLength())));
                case OVERLAPS -> player.sendMessage(config.getMessage("claims.overlaps"));
                case DATABASE_ERROR -> player.sendMessage(config.getMessage("error.database"));
                case TOO_LARGE -> player.sendMessage(config.getMessage("claims.too-large",
                        "{max-width}", String.valueOf(config.getMaxClaimWidth()),
                        "{max-length}", String.valueOf(config.getMaxClaimLength())));
                case CLAIM_LIMIT -> player.sendMessage(config.getMessage("claims.limit-reached",
                        "{max}", String.valueOf(config.getMaxClaimsPerPlayer())));
                case OVERLAPS_OWN -> player.sendMessage(config.getMessage("claims.overlaps-own"));
                // Needed is required minus available: 400 required with 250 available reports 150
                // more blocks needed.
                case NOT_ENOUGH_BLOCKS -> player.sendMessage(config.getMessage("claims.not-enough-blocks",
                        "{required}", String.valueOf(result.getRequiredBlocks()),
                        "{available}", String.valueOf(result.getAvailableBlocks()),
                        "{needed}", String.valueOf(result.getRequiredBlocks() - result.getAvailableBlocks())));
                case WORLD_DISABLED -> player.sendMessage(config.getMessage("claims.world-disabled"));
                case WORLDGUARD_REGION -> player.sendMessage(config.getMessage("claims.worldguard-region"));
                // The message shows the configured anti-camping distance, not the actual distance
                // to the nearby claim.
                case TOO_CLOSE -> player.sendMessage(config.getMessage("claims.too-close",
                        "{distance}", String.valueOf(config.getAntiClaimCampingDistance())));
                default -> player.sendMessage(config.getMessage("error.unknown"));
            }
        }
    }

    /**
     * Behandelt Linksklick - zeigt Info über nahe Claims.
     */
    private void handleLeftClick(Player player) {
        // Stoppe Border-Animation
        visualizer.cancelBorderTask(player.getUniqueId());

        int radius = config.getNearbyClaimsRadius();
        // Nearby claims are gathered before the current claim is checked; their count and list are
        // printed after the inside/outside section.
        ClaimManager.NearbyClaimsInfo info = claimManager.getNearbyClaimsInfo(player, radius);

        // Header
        player.sendMessage(config.getMessage("claims.nearby.header",
                "{radius}", String.valueOf(radius)));

        // Prüfe ob Spieler in einem Claim steht
        Claim mainClaim = claimManager.getMainClaimAt(player.getLocation());
        // Main claim and subclaim are looked up separately; the subclaim is only reported when the
        // player also stands in a main claim.
        Claim subclaim = claimManager.getSubclaimAt(player.getLocation());

        if (mainClaim != null) {
            // Spieler steht in einem Claim
            boolean isOwner = mainClaim.getOwnerUUID().equals(player.getUniqueId());
            boolean isTrusted = mainClaim.isTrusted(player.getUniqueId());

            String status;
            // Owner wins over trusted, and trusted over visitor, so an owner is never shown as
            // trusted.
            if (isOwner) {
                status = config.getMessageNoPrefix("claims.nearby.status-owner");
            } else if (isTrusted) {
                status = config.getMessageNoPrefix("claims.nearby.status-trusted");
            } else {
                status = config.getMessageNoPrefix("claims.nearby.status-visitor");
            }

            player.sendMessage(config.getMessage("claims.nearby.inside",
                    "{owner}", mainClaim.getOwnerName(),
                    "{status}", status));

            // Zeige Border des aktuellen Claims
            visualizer.showClaimBorder(player, mainClaim, org.bukkit.Color.LIME, false);

            // Falls in einem Subclaim: Zeige auch diesen
            if (subclaim != null) {
                player.sendMessage(config.getMessage("claims.nearby.inside-subclaim",
                        "{name}", subclaim.getDisplayName(),
                        "{id}", String.valueOf(subclaim.getId())));
                visualizer.showClaimBorder(player, subclaim, org.bukkit.Color.FUCHSIA, false);
            }

            // Zeige Subclaims des Claims (wenn Owner, Trusted oder Admin)
            if (isOwner || isTrusted || player.hasPermission("horizonsclaims.admin")) {
                // Uses the local scan over all claims, matching on parent id, rather than
                // ClaimManager's own subclaim lookup.
                List<Claim> subclaims = getSubclaimsOf(mainClaim);
                if (!subclaims.isEmpty()) {
                    player.sendMessage(config.getMessage("claims.nearby.subclaims-header",
                            "{count}", String.valueOf(subclaims.size())));

                    for (Claim sc : subclaims) {
                        player.sendMessage(config.getMessage("claims.nearby.subclaim-entry",
                                "{id}", String.valueOf(sc.getId()),
                                "{name}", sc.getDisplayName(),
                                "{area}", String.valueOf(sc.getArea())));

                        // Zeige alle Subclaim-Borders mit FUCHSIA-Farbe
                        visualizer.showClaimBorder(player, sc, org.bukkit.Color.FUCHSIA, false);
                    }
                }
            }
        } else {
            player.sendMessage(config.getMessage("claims.nearby.not-inside"));
        }

        // Zeige nahe Claims
        if (info.hasNearbyClaims()) {
            player.sendMessage(config.getMessage("claims.nearby.found",
                    "{count}", String.valueOf(info.getNearbyClaims().size())));

            // At most five nearby claims are printed and outlined; with 8 found, five entries
            // appear and the overflow line reports 8-5 = 3 more.
            int shown = 0;
            for (ClaimManager.ClaimDistance cd : info.getNearbyClaims()) {
                if (shown >= 5) {
                    int remaining = info.getNearbyClaims().size() - 5;
                    player.sendMessage(config.getMessage("claims.nearby.more",
                            "{count}", String.valueOf(remaining)));
                    break;
                }

                String direction = getDirection(player.getLocation(), cd.claim);
                player.sendMessage(config.getMessage("claims.nearby.entry",
                        "{owner}", cd.claim.getOwnerName(),
                        "{distance}", String.valueOf(cd.distance),
                        "{direction}", direction));

                // Zeige Border für nahe Claims
                visualizer.showClaimBorder(player, cd.claim, org.bukkit.Color.AQUA, false);
                shown++;
            }
        } else if (mainClaim == null) {
            player.sendMessage(config.getMessage("claims.nearby.none"));
        }
    }

    /**
     * Holt alle Subclaims eines Claims.
     */
    private List<Claim> getSubclaimsOf(Claim parent) {
        // Linear pass over every claim; the list order follows the order of getAllClaims.
        List<Claim> subclaims = new ArrayList<>();
        for (Claim c : claimManager.getAllClaims()) {
            if (c.getParentClaimId() == parent.getId()) {
                subclaims.add(c);
            }
        }
        return subclaims;
    }

    /**
     * Ermittelt die Richtung vom Spieler zum Claim.
     */
    private String getDirection(Location from, Claim claim) {
        // Integer division rounds the centre down for even spans: minX 10 and maxX 15 give centre
        // 12.
        int claimCenterX = (claim.getMinX() + claim.getMaxX()) / 2;
        int claimCenterZ = (claim.getMinZ() + claim.getMaxZ()) / 2;

        int dx = claimCenterX - from.getBlockX();
        int dz = claimCenterZ - from.getBlockZ();

        // atan2 takes dz first; with +X east and +Z south, 0 degrees means east and 90 degrees
        // south, so dx=20, dz=20 gives 45 and Southeast.
        double angle = Math.toDegrees(Math.atan2(dz, dx));

        // Each sector is 45 degrees wide and centred on its direction; a player standing on the
        // centre gives dx=dz=0, atan2 returns 0 and the result is East.
        if (angle >= -22.5 && angle < 22.5) return "➡ East";
        if (angle >= 22.5 && angle < 67.5) return "↘ Southeast";
        if (angle >= 67.5 && angle < 112.5) return "⬇ South";
        if (angle >= 112.5 && angle < 157.5) return "↙ Southwest";
        // West needs both ends because atan2 spans -180 to 180; any angle from -180 to 180 matches
        // one of the eight checks, so "?" is only a fallback.
        if (angle >= 157.5 || angle < -157.5) return "⬅ West";
        if (angle >= -157.5 && angle < -112.5) return "↖ Northwest";
        if (angle >= -112.5 && angle < -67.5) return "⬆ North";
        if (angle >= -67.5 && angle < -22.5) return "↗ Northeast";

        return "?";
    }

    /**
     * Prüft ob das Item ein Claim-Tool ist (Material und optional Name).
     * Subclaim-Tools werden NICHT als Claim-Tools erkannt.
     */
    private boolean isClaimTool(ItemStack item) {
        // Fails fast on the wrong material before any meta is read.
        if (item == null || item.getType() != config.getClaimToolMaterial()) {
            return false;
        }

        // Ausschluss: Subclaim-Tool ist kein Claim-Tool
        if (isSubclaimTool(item)) {
            return false;
        }

        // Ohne ItemMeta nur Material prüfen
        if (!item.hasItemMeta()) {
            return item.getType() == config.getClaimToolMaterial();
        }

        ItemMeta meta = item.getItemMeta();

        // Prüfe Name (falls gesetzt)
        String expectedName = config.getClaimToolName();
        // A null or empty configured name turns the name check off; otherwise the display name
        // must match exactly, colour codes included.
        if (expectedName != null && !expectedName.isEmpty()) {
            if (!meta.hasDisplayName()) {
                return false;
            }
            if (!meta.getDisplayName().equals(expectedName)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Erstellt ein Claim-Tool Item-Stack mit allen konfigurierten Eigenschaften.
     */
    public static ItemStack createClaimTool(ConfigManager config) {
        // Static so other code can hand out tools without a listener instance; the display name is
        // set to the configured name, which is what isClaimTool compares.
        ItemStack tool = new ItemStack(config.getClaimToolMaterial());
        ItemMeta meta = tool.getItemMeta();

        if (meta != null) {
            // Name setzen
            meta.setDisplayName(config.getClaimToolName());

            // Lore setzen
            List<String> lore = config.getClaimToolLore();
            if (!lore.isEmpty()) {
                meta.setLore(lore);
            }

            // Glow-Effekt hinzufügen
            if (config.isClaimToolGlowing()) {
                // An enchantment with the unsafe flag set plus HIDE_ENCHANTS gives the item a
                // glint without a visible enchantment line.
                meta.addEnchant(org.bukkit.enchantments.Enchantment.UNBREAKING, 1, true);
                meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS);
            }

            tool.setItemMeta(meta);
        }

        return tool;
    }

    /**
     * Behandelt das Herauswerfen der Tools.
     * Subclaim-Tools können überhaupt nicht weggeworfen werden.
     * Beim Weglegen des Claim-Tools wird die aktive Auswahl abgebrochen.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        ItemStack droppedItem = event.getItemDrop().getItemStack();

        // isClaimTool already rejects subclaim tools, so at most one of these flags is true.
        boolean isClaimToolDrop = isClaimTool(droppedItem);
        boolean isSubclaimToolDrop = isSubclaimTool(droppedItem);

        // Nicht unser Tool
        if (!isClaimToolDrop && !isSubclaimToolDrop) {
            return;
        }

        // Subclaim-Tools können NICHT weggeworfen werden
        if (isSubclaimToolDrop) {
            // Cancelling the drop keeps the subclaim tool in the player's inventory.
            event.setCancelled(true);
            sendMessage(player, config.getMessage("subclaims.tool-no-drop"));
            return;
        }

        // Claim-Tool: Auswahl abbrechen
        if (isClaimToolDrop) {
            // The claim tool itself may be dropped; only the pending selection and visuals are
            // reset.
            if (claimManager.hasSelection(player.getUniqueId()) || visualizer.hasFirstCorner(player.getUniqueId())) {
                claimManager.clearSelection(player.getUniqueId());
                visualizer.cleanup(player);
                player.sendMessage(config.getMessage("claims.selection-cancelled"));
            }
        }
    }

    /**
     * Verhindert das Speichern von Subclaim-Tools außerhalb des Spielerinventars.
     * Sie dürfen NICHT in Kisten, Ender-Chests oder andere offene Inventare gelegt werden.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players are handled; the pattern variable binds the clicker for the messages below.
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // The clicked slot's item, the cursor stack and, for number keys, the named hotbar slot
        // are each checked, since any of them can move the tool.
        ItemStack clickedItem = event.getCurrentItem();
        ItemStack cursorItem = event.getCursor();

        // Prüfe ob ein Subclaim-Tool involviert ist
        boolean clickedIsSubclaimTool = isSubclaimTool(clickedItem);
        boolean cursorIsSubclaimTool = isSubclaimTool(cursorItem);
        // A number key swaps the clicked slot with the hotbar slot it names
        boolean hotbarIsSubclaimTool = event.getClick().name().contains("NUMBER_KEY")
            && isSubclaimTool(player.getInventory().getItem(event.getHotbarButton()));

        // Clicks that touch no subclaim tool return at once and are never cancelled.
        if (!clickedIsSubclaimTool && !cursorIsSubclaimTool && !hotbarIsSubclaimTool) {
            return; // Kein Subclaim-Tool involviert
        }

        // Ermittle den Inventartyp
        InventoryType topInventoryType = event.getView().getTopInventory().getType();
        // The clicked inventory is null when the click lands outside the window; the container
        // checks below are skipped then.
        InventoryType clickedInventoryType = event.getClickedInventory() != null
            ? event.getClickedInventory().getType()
            : null;

        // Nur das eigene Inventar ist offen (kein Container)
        if (topInventoryType == InventoryType.CRAFTING) {
            return; // Im eigenen Inventar ist es erlaubt
        }

        // Blockiere alle Operationen mit Subclaim-Tools bei offenen Nicht-Spieler-Inventaren
        if (event.getClickedInventory() != null) {
            // Blockiere shift+click (schnelles Versetzen)
            if (event.isShiftClick()) {
                // With a container open, shift-clicking the tool in the player's inventory would
                // move it into that container.
                if (clickedIsSubclaimTool && clickedInventoryType == InventoryType.PLAYER) {
                    // Spieler versucht Tool aus seinem Inventar rauszuschieben
                    event.setCancelled(true);
                    sendMessage(player, config.getMessage("subclaims.tool-no-store"));
                    return;
                }
            }

            // Blockiere das Ziehen ins Containerinventar
            if (cursorIsSubclaimTool && clickedInventoryType != InventoryType.PLAYER) {
                event.setCancelled(true);
                sendMessage(player, config.getMessage("subclaims.tool-no-store"));
                return;
            }

            // Blockiere das Aufnehmen aus anderem Inventar
            if (clickedIsSubclaimTool && clickedInventoryType != InventoryType.PLAYER) {
                event.setCancelled(true);
                sendMessage(player, config.getMessage("subclaims.tool-no-store"));
                return;
            }
        }

        // Überprüfe Hotbar-Swapping (Ziffer-Tasten 1-9)
        if (event.getClick().name().contains("NUMBER_KEY")) {
            if (hotbarIsSubclaimTool && event.getClickedInventory() != null) {
                if (event.getClickedInventory().getType() != InventoryType.PLAYER) {
                    event.setCancelled(true);
                    sendMessage(player, config.getMessage("subclaims.tool-no-store"));
                    return;
                }
            }
        }
    }

    /**
     * Verhindert als zusätzlicher Check das Ziehen von Subclaim-Tools in Container.
     * Interceptiert, wenn mehrere Slots gleichzeitig gefüllt werden.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // getOldCursor is the stack being dragged; only drags of a subclaim tool are inspected.
        if (!isSubclaimTool(event.getOldCursor())) {
            return;
        }

        // Überprüfe ob eines der Slots außerhalb des Spielerinventars liegt
        int topInventorySize = event.getView().getTopInventory().getSize();

        for (int slot : event.getRawSlots()) {
            // One slot in the top inventory is enough to cancel the whole drag.
            if (slot < topInventorySize) {
                // Slot liegt im oberen Inventar (nicht Spielerinventar)
                event.setCancelled(true);
                sendMessage(player, config.getMessage("subclaims.tool-no-store"));
                return;
            }
        }
    }

    /**
     * Bereinigt beim Verlassen des Servers.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Clearing on quit keeps a stale first corner and its fake blocks from carrying over into
        // the player's next session.
        claimManager.clearSelection(player.getUniqueId());
        visualizer.cleanup(player);
    }

    /**
     * Skips null or empty messages so a message can be switched off in the config; calls that use
     * player.sendMessage directly bypass this filter.
     */
    private void sendMessage(Player player, String message) {
        if (message != null && !message.isEmpty()) {
            player.sendMessage(message);
        }
    }
}
