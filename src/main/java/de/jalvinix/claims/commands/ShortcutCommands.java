/*
 * Handles the plugin's player-facing shortcut commands. onCommand turns away non-players and
 * players without horizonsclaims.use, then dispatches on the registered command name to a private
 * handler. Most handlers start from the claim at the player's current location and check
 * ownership, the admin permission or a claim flag. They then pass the change to ClaimManager, the
 * database manager, the GUI or the teleport manager, and report results through ConfigManager
 * message keys with placeholder pairs. Expand, shrink and merge share handleExpandError to turn
 * manager error codes into messages. onTabComplete suggests values for the same argument positions
 * the handlers read.
 */
package de.jalvinix.claims.commands;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.managers.ClaimManager;
import de.jalvinix.claims.managers.ConfigManager;
import de.jalvinix.claims.managers.CooldownManager;
import de.jalvinix.claims.models.Claim;
import de.jalvinix.claims.models.ClaimFlag;
import de.jalvinix.claims.models.ClaimRole;
import de.jalvinix.claims.utils.ClaimVisualizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Handhabt Shortcut-Commands
 * Inklusive Claim-Tool Commands!
 */
public class ShortcutCommands implements CommandExecutor, TabCompleter {

    /**
     * Kept so that managers not cached below (cooldowns, database, teleport, fly, GUI) are fetched
     * from the plugin on each call.
     */
    private final HorizonsClaims plugin;
    /**
     * These three references are captured once in the constructor, so the plugin must already have
     * built its config, claim manager and visualizer when this executor is created.
     */
    private final ConfigManager config;
    private final ClaimManager claimManager;
    private final ClaimVisualizer visualizer;

    /**
     * Only reads references from the plugin; the object does no other setup, so it can be
     * registered for several command names.
     */
    public ShortcutCommands(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.claimManager = plugin.getClaimManager();
        this.visualizer = plugin.getVisualizer();
    }

    /**
     * Every branch returns true, including usage errors, so Bukkit never prints the command's own
     * usage text; the handler always sends its own message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are refused here because every handler below needs a location
        // and a UUID from a Player.
        if (!(sender instanceof Player)) {
            sender.sendMessage(config.getMessage("player-only"));
            return true;
        }

        Player player = (Player) sender;
        // This base permission gates all shortcut commands. Handlers add their own checks on top,
        // such as teleport or fly permissions and claim ownership.
        if (!player.hasPermission("horizonsclaims.use")) {
            player.sendMessage(config.getMessage("no-permission"));
            return true;
        }

        // Switches on the registered command name, not the typed label, so aliases reach the same
        // case. A name not listed here falls through and silently returns true.
        switch (command.getName().toLowerCase()) {
            // The tool is handed out only when the cooldown check passes; checkToolCooldown sends
            // the waiting message itself on failure.
            case "claimtool":
                // Cooldown prüfen
                if (checkToolCooldown(player)) {
                    giveClaimTool(player);
                }
                break;
            case "trust":
                if (args.length < 1) {
                    player.sendMessage(config.getMessage("usage.trust"));
                    return true;
                }
                trustPlayer(player, args[0]);
                break;
            case "untrust":
                if (args.length < 1) {
                    player.sendMessage(config.getMessage("usage.untrust"));
                    return true;
                }
                untrustPlayer(player, args[0]);
                break;
            case "claims":
                listClaims(player);
                break;
            case "claimblocks":
                showClaimBlocks(player);
                break;
            case "expand":
                // Expand and shrink need both a direction and an amount. Both are passed on as raw
                // strings, and the handler parses and validates the amount.
                if (args.length < 2) {
                    player.sendMessage(config.getMessage("usage.expand"));
                    return true;
                }
                expandClaim(player, args[0], args[1]);
                break;
            case "shrink":
                if (args.length < 2) {
                    player.sendMessage(config.getMessage("usage.shrink"));
                    return true;
                }
                shrinkClaim(player, args[0], args[1]);
                break;
            case "claiminfo":
                showClaimInfo(player);
                break;
            case "deleteclaim":
                deleteClaim(player);
                break;
            case "claimfly":
                toggleClaimFly(player);
                break;
            case "claimflags":
                openFlagSettings(player);
                break;
            // Two command names share one handler and open the same main settings menu.
            case "claimsettings":
            case "claimoptions":
                openClaimSettings(player);
                break;
            case "claimtp":
                if (args.length < 1) {
                    player.sendMessage(config.getMessage("usage.tp"));
                    return true;
                }
                teleportToClaim(player, args[0]);
                break;
            case "claimban":
                if (args.length < 1) {
                    player.sendMessage(config.getMessage("usage.ban"));
                    return true;
                }
                banPlayer(player, args[0]);
                break;
            case "claimunban":
                if (args.length < 1) {
                    player.sendMessage(config.getMessage("usage.unban"));
                    return true;
                }
                unbanPlayer(player, args[0]);
                break;
            case "claimkick":
                if (args.length < 1) {
                    player.sendMessage(config.getMessage("usage.kick"));
                    return true;
                }
                kickPlayer(player, args[0]);
                break;
            case "claimsetspawn":
                setClaimSpawn(player);
                break;
            case "claimmerge":
                mergeClaim(player);
                break;
        }

        // Reached after any handled case or an unknown name; true tells Bukkit the command was
        // consumed.
        return true;
    }

    // ==================== CLAIM TOOL ====================

    private boolean checkToolCooldown(Player player) {
        // Returns true when the tool may be given. On false it has already told the player the
        // remaining seconds, so the caller only needs to skip giving.
        CooldownManager cooldownManager = plugin.getCooldownManager();
        
        // The manager decides availability; the remaining time is read only in the blocked case
        // and is inserted as the {seconds} placeholder.
        if (!cooldownManager.canUseTool(player)) {
            int remaining = cooldownManager.getRemainingToolCooldown(player);
            player.sendMessage(config.getMessage("claims.tool-cooldown", "{seconds}", String.valueOf(remaining)));
            return false;
        }
        
        return true;
    }

    /**
     * Builds one tool item from the configured material, name and lore, adds it to the inventory,
     * then starts the cooldown, so the cooldown only begins after the item was handed out.
     */
    private void giveClaimTool(Player player) {
        Material toolMaterial = config.getClaimToolMaterial();
        ItemStack tool = new ItemStack(toolMaterial);
        ItemMeta meta = tool.getItemMeta();

        // getItemMeta can return null for materials without meta, such as air; the item is then
        // given without a custom name or lore.
        if (meta != null) {
            meta.setDisplayName(config.getClaimToolName());
            meta.setLore(config.getClaimToolLore());
            tool.setItemMeta(meta);
        }

        player.getInventory().addItem(tool);
        player.sendMessage(config.getMessage("claims.tool-given"));
        
        // Setze Cooldown
        plugin.getCooldownManager().setToolCooldown(player);
    }

    // ==================== CLAIM MANAGEMENT ====================

    private void trustPlayer(Player player, String targetName) {
        // Trust applies to the innermost claim ClaimManager reports at the player's feet, which
        // may be a subclaim rather than the main claim.
        Claim claim = claimManager.getClaimAt(player.getLocation());
        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        // Prüfe ob Owner des Claims oder Owner des übergeordneten Claims
        boolean isOwner = claim.getOwnerUUID().equals(player.getUniqueId());
        // A subclaim may be managed by the owner of its parent claim, so that owner counts as
        // authorised even when the subclaim has another owner.
        boolean isParentOwner = false;
        
        // If the parent id no longer resolves, isParentOwner stays false and only the subclaim
        // owner or an admin can go on.
        if (claim.isSubclaim()) {
            Claim parent = claimManager.getClaimById(claim.getParentClaimId());
            if (parent != null) {
                isParentOwner = parent.getOwnerUUID().equals(player.getUniqueId());
            }
        }

        // Three ways to pass: own the claim, own its parent, or hold horizonsclaims.admin.
        if (!isOwner && !isParentOwner && !player.hasPermission("horizonsclaims.admin")) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // getOfflinePlayer by name always returns an object, so the played-before or online test
        // is what rejects names that never joined.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            player.sendMessage(config.getMessage("player-not-found", "{player}", targetName));
            return;
        }

        // Checked before the owner test, so an owner naming themselves gets cannot-trust-self
        // rather than cannot-trust-owner.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(config.getMessage("claims.cannot-trust-self"));
            return;
        }

        // Matters when an admin or the parent owner acts: the claim owner already has full access
        // and is never added to the trusted set.
        if (target.getUniqueId().equals(claim.getOwnerUUID())) {
            player.sendMessage(config.getMessage("claims.cannot-trust-owner"));
            return;
        }

        // A duplicate trust is reported and stops here, before the manager is called, so nothing
        // is written twice.
        if (claim.getTrustedPlayers().contains(target.getUniqueId())) {
            player.sendMessage(config.getMessage("claims.already-trusted",
                    "{player}", target.getName()));
            return;
        }

        // A false result from the manager is reported as a database error. On success a subclaim
        // names itself with {name} so the player can tell which area was changed.
        if (claimManager.trustPlayer(claim, target.getUniqueId())) {
            // UNTERSCHEIDE zwischen Main-Claim und Subclaim!
            String claimInfo = claim.isSubclaim() 
                ? config.getMessage("claims.trusted-subclaim", "{player}", target.getName(), "{name}", claim.getDisplayName())
                : config.getMessage("claims.trusted", "{player}", target.getName());
            
            player.sendMessage(claimInfo);
        } else {
            player.sendMessage(config.getMessage("error.database"));
        }
    }

    /**
     * Uses the same claim lookup and authorisation rules as trustPlayer, so whoever may trust in a
     * claim may also untrust there.
     */
    private void untrustPlayer(Player player, String targetName) {
        Claim claim = claimManager.getClaimAt(player.getLocation());
        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        // Prüfe ob Owner des Claims oder Owner des übergeordneten Claims
        boolean isOwner = claim.getOwnerUUID().equals(player.getUniqueId());
        boolean isParentOwner = false;
        
        if (claim.isSubclaim()) {
            Claim parent = claimManager.getClaimById(claim.getParentClaimId());
            if (parent != null) {
                isParentOwner = parent.getOwnerUUID().equals(player.getUniqueId());
            }
        }

        if (!isOwner && !isParentOwner && !player.hasPermission("horizonsclaims.admin")) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // No existence check here: an unknown name yields a UUID that is not in the trusted set,
        // and the player gets not-trusted with the name as typed.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        if (!claim.getTrustedPlayers().contains(target.getUniqueId())) {
            player.sendMessage(config.getMessage("claims.not-trusted",
                    "{player}", targetName));
            return;
        }

        if (claimManager.untrustPlayer(claim, target.getUniqueId())) {
            // UNTERSCHEIDE zwischen Main-Claim und Subclaim!
            String claimInfo = claim.isSubclaim() 
                ? config.getMessage("claims.untrusted-subclaim", "{player}", target.getName(), "{name}", claim.getDisplayName())
                : config.getMessage("claims.untrusted", "{player}", target.getName());
            
            player.sendMessage(claimInfo);
        } else {
            player.sendMessage(config.getMessage("error.database"));
        }
    }

    /**
     * Lists the caller's own claims in the order getPlayerClaims returns them; an empty list gives
     * a single no-claims message and no header.
     */
    private void listClaims(Player player) {
        List<Claim> claims = claimManager.getPlayerClaims(player.getUniqueId());

        if (claims.isEmpty()) {
            player.sendMessage(config.getMessage("claims.no-claims"));
            return;
        }

        player.sendMessage(config.getMessage("claims.list.header",
                "{count}", String.valueOf(claims.size())));

        // One-based numbering; each entry shows the world, the minimum X/Z corner and the area.
        int index = 1;
        for (Claim claim : claims) {
            player.sendMessage(config.getMessage("claims.list.entry",
                    "{index}", String.valueOf(index++),
                    "{world}", claim.getWorldName(),
                    "{x}", String.valueOf(claim.getMinX()),
                    "{z}", String.valueOf(claim.getMinZ()),
                    "{area}", String.valueOf(claim.getArea())));
        }
    }

    /**
     * Reads three separate values from the database manager and sends the same four placeholders
     * to both a summary and a detail message key, leaving the layout to the message text.
     */
    private void showClaimBlocks(Player player) {
        int available = plugin.getDatabaseManager().getClaimBlocks(player.getUniqueId());
        int used = plugin.getDatabaseManager().getUsedClaimBlocks(player.getUniqueId());
        // Total is derived, not stored: for example 300 available plus 200 used shows a total of
        // 500.
        int total = available + used;
        // Bonus is shown on its own and is not added to the total above.
        int bonus = plugin.getDatabaseManager().getBonusClaimBlocks(player.getUniqueId());

        player.sendMessage(
            config.getMessage("claimblocks.balance",
                "{total}", String.valueOf(total),
                "{available}", String.valueOf(available),
                "{used}", String.valueOf(used),
                "{bonus}", String.valueOf(bonus))
        );

        // Zusätzliche Details
        player.sendMessage(
            config.getMessage("claimblocks.balance-detail",
                "{total}", String.valueOf(total),
                "{available}", String.valueOf(available),
                "{used}", String.valueOf(used),
                "{bonus}", String.valueOf(bonus))
        );
    }

    /**
     * Shows details for the main claim when one covers the player, falling back to any claim
     * there. If a subclaim also covers the spot, its id, name and area are appended.
     */
    private void showClaimInfo(Player player) {
        // Prüfe auf Main-Claim und Subclaim ab
        Claim mainClaim = claimManager.getMainClaimAt(player.getLocation());
        Claim subclaim = claimManager.getSubclaimAt(player.getLocation());
        // The main claim takes precedence, so standing in a subclaim still shows the surrounding
        // claim's owner, size and corners.
        Claim claim = mainClaim != null ? mainClaim : claimManager.getClaimAt(player.getLocation());
        
        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        // Header
        player.sendMessage(config.getMessage("claims.info.header"));
        // Owner, world, size and corners are shown to anyone standing in the claim; only the
        // trusted list below is restricted.
        player.sendMessage(config.getMessage("claims.info.owner", "{owner}", claim.getOwnerName()));
        player.sendMessage(config.getMessage("claims.info.world", "{world}", claim.getWorldName()));
        player.sendMessage(config.getMessage("claims.info.size", 
            "{width}", String.valueOf(claim.getWidth()),
            "{length}", String.valueOf(claim.getLength()),
            "{area}", String.valueOf(claim.getArea())));
        player.sendMessage(config.getMessage("claims.info.coordinates",
            "{x1}", String.valueOf(claim.getMinX()), "{z1}", String.valueOf(claim.getMinZ()),
            "{x2}", String.valueOf(claim.getMaxX()), "{z2}", String.valueOf(claim.getMaxZ())));

        // Trusted Players
        if (claim.getOwnerUUID().equals(player.getUniqueId()) || player.hasPermission("horizonsclaims.admin")) {
            // Reached only for the claim owner or an admin, so other visitors never see who is
            // trusted.
            if (claim.getTrustedPlayers().isEmpty()) {
                player.sendMessage(config.getMessage("claims.info.no-trusted"));
            } else {
                // Joins names with ", " by writing the separator before every name except the
                // first, e.g. "A, B, C".
                StringBuilder trusted = new StringBuilder();
                for (UUID uuid : claim.getTrustedPlayers()) {
                    OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
                    if (trusted.length() > 0) trusted.append(", ");
                    trusted.append(op.getName());
                }
                player.sendMessage(config.getMessage("claims.info.trusted", "{players}", trusted.toString()));
            }
        }

        // Subclaim falls vorhanden
        if (subclaim != null) {
            // When a subclaim exists, its border is drawn in fuchsia before the main claim border
            // in aqua, so both outlines appear together.
            player.sendMessage(config.getMessage("claims.info.subclaim-header"));
            player.sendMessage(config.getMessage("claims.info.subclaim-info",
                "{id}", String.valueOf(subclaim.getId()),
                "{name}", subclaim.getDisplayName(),
                "{area}", String.valueOf(subclaim.getArea())));
                
            // Zeige Subclaim-Rahmen in Magenta
            visualizer.showClaimBorder(player, subclaim, Color.FUCHSIA, false);
        }

        // Zeige Main-Claim-Rahmen in Aqua
        visualizer.showClaimBorder(player, claim, Color.AQUA, false);
    }

    /**
     * Only the claim owner or an admin may expand. After validation, ClaimManager checks limits,
     * overlap and block balance and returns either a cost or an error code.
     */
    private void expandClaim(Player player, String direction, String amountStr) {
        Claim claim = claimManager.getClaimAt(player.getLocation());
        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        if (!claim.getOwnerUUID().equals(player.getUniqueId()) && !player.hasPermission("horizonsclaims.admin")) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // Zero and negative values are turned into a NumberFormatException so they share one
        // invalid-number path with text that is not a number; "abc", "0" and "-3" are all
        // rejected.
        int amount;
        try {
            amount = Integer.parseInt(amountStr);
            if (amount <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            player.sendMessage(config.getMessage("error.invalid-number"));
            return;
        }

        // The direction string is not checked here; an unknown direction comes back as
        // INVALID_DIRECTION and is reported through handleExpandError.
        ClaimManager.ExpandClaimResult result = claimManager.expandClaim(player, claim, direction, amount);

        // The border is drawn from the same claim object, which shows the new bounds on success,
        // and the balance is read afterwards so {remaining} already reflects the deducted cost.
        if (result.isSuccess()) {
            visualizer.showClaimBorder(player, claim, Color.LIME, false);
            
            // Get remaining claim blocks from database
            int remaining = plugin.getDatabaseManager().getClaimBlocks(player.getUniqueId());
            
            player.sendMessage(config.getMessage("claims.expanded",
                    "{direction}", direction.toUpperCase(),
                    "{amount}", String.valueOf(amount),
                    "{cost}", String.valueOf(result.getCost()),
                    "{remaining}", String.valueOf(remaining)));
        } else {
            handleExpandError(player, result.getError());
        }
    }

    /**
     * Same validation path as expandClaim, but calls shrinkClaim and draws the border in yellow
     * instead of lime.
     */
    private void shrinkClaim(Player player, String direction, String amountStr) {
        Claim claim = claimManager.getClaimAt(player.getLocation());
        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        if (!claim.getOwnerUUID().equals(player.getUniqueId()) && !player.hasPermission("horizonsclaims.admin")) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        int amount;
        try {
            amount = Integer.parseInt(amountStr);
            if (amount <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            player.sendMessage(config.getMessage("error.invalid-number"));
            return;
        }

        // Shrinking reuses the expand result type; on success getCost holds the amount returned to
        // the player rather than charged.
        ClaimManager.ExpandClaimResult result = claimManager.shrinkClaim(player, claim, direction, amount);

        if (result.isSuccess()) {
            visualizer.showClaimBorder(player, claim, Color.YELLOW, false);
            
            // Get remaining claim blocks from database
            int remaining = plugin.getDatabaseManager().getClaimBlocks(player.getUniqueId());
            
            // {refund} is filled from result.getCost(), and {remaining} is read after the shrink,
            // so it includes the returned blocks.
            player.sendMessage(config.getMessage("claims.shrunk",
                    "{direction}", direction.toUpperCase(),
                    "{amount}", String.valueOf(amount),
                    "{refund}", String.valueOf(result.getCost()),
                    "{remaining}", String.valueOf(remaining)));
        } else {
            handleExpandError(player, result.getError());
        }
    }


    /**
     * Deletes the claim at the player's location when the caller owns it or is an admin; the
     * success message quotes the refund and the configured refund percentage.
     */
    private void deleteClaim(Player player) {
        Claim claim = claimManager.getClaimAt(player.getLocation());
        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        if (!claim.getOwnerUUID().equals(player.getUniqueId()) && !player.hasPermission("horizonsclaims.admin")) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // Refund-Berechnung für Bestätigungs-Nachricht
        // This is computed before deletion and used only for the message, as
        // ClaimManager.deleteClaim credits it. Example: area 120, cost 1.0 per block and
        // percentage 0.5 give round(60.0) = 60. The percentage is shown as (int)(0.5 * 100) = 50.
        int refund = claimManager.getDeleteRefund(claim);

        // The refund message is sent only when the manager reports success; a false result gives
        // the database error and the computed refund is dropped.
        if (claimManager.deleteClaim(claim, player)) {
            player.sendMessage(config.getMessage("claims.deleted-refund",
                "{refund}", String.valueOf(refund),
                "{percentage}", String.valueOf((int)(config.getRefundPercentage() * 100))));
        } else {
            player.sendMessage(config.getMessage("error.database"));
        }
    }



    // ==================== TELEPORT COMMAND ====================

    private void teleportToClaim(Player player, String target) {
        // A separate teleport permission is needed on top of horizonsclaims.use; claim-level
        // rights are checked after the target is resolved.
        if (!player.hasPermission("horizonsclaims.teleport")) {
            player.sendMessage(config.getMessage("no-permission"));
            return;
        }

        // Resolution order: a numeric argument is only a claim id; otherwise the caller's own
        // claim by name, then the first claim of a player with that name.
        Claim claim = null;
        
        // Try to parse as claim ID first
        try {
            // A number that matches no claim leaves claim null and never falls back to name
            // lookup, e.g. "42" with no claim 42 gives not-found.
            int claimId = Integer.parseInt(target);
            claim = claimManager.getClaimById(claimId);
        } catch (NumberFormatException e) {
            // Not a number, try as player name or claim name
            // First try as claim name for current player
            claim = claimManager.getClaimByName(target, player.getUniqueId());
            
            // If not found, try as player name (teleport to their first claim)
            if (claim == null) {
                // Only players who have joined before or are online are looked up, which skips the
                // claim query for names that never joined.
                OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(target);
                if (targetPlayer.hasPlayedBefore() || targetPlayer.isOnline()) {
                    List<Claim> claims = claimManager.getPlayerClaims(targetPlayer.getUniqueId());
                    if (!claims.isEmpty()) {
                        // The first claim in the order getPlayerClaims returns is chosen; the
                        // player cannot pick among several claims by player name.
                        claim = claims.get(0);
                    }
                }
            }
        }

        // One not-found message covers all three lookup paths and quotes the argument as typed.
        if (claim == null) {
            player.sendMessage(config.getMessage("claims.tp.not-found", "{target}", target));
            return;
        }

        // Check if player may teleport (owner, admin, or trusted with teleport flag)
        boolean isOwner = claim.getOwnerUUID().equals(player.getUniqueId());
        // A non-owner, non-admin needs both the TRUSTED role or higher and the TELEPORT_TO flag;
        // either alone is not enough.
        boolean isAdmin = player.hasPermission("horizonsclaims.admin");
        boolean isTrusted = claim.hasRoleAtLeast(player.getUniqueId(), ClaimRole.TRUSTED);
        boolean hasFlag = claim.hasFlag(player.getUniqueId(), ClaimFlag.TELEPORT_TO);

        if (!isOwner && !isAdmin && !(isTrusted && hasFlag)) {
            player.sendMessage(config.getMessage("claims.tp.no-permission"));
            return;
        }

        // Use TeleportManager for teleportation
        plugin.getTeleportManager().teleportToClaim(player, claim);
    }

    // ==================== CLAIM FLY ====================

    private void toggleClaimFly(Player player) {
        // Fly needs its own permission; the fly manager is not called at all without it.
        if (!player.hasPermission("horizonsclaims.flag.fly")) {
            player.sendMessage(config.getMessage("claims.fly.no-permission"));
            return;
        }

        // toggleFly returns the new state, which picks the on or off message.
        boolean enabled = plugin.getClaimFlyManager().toggleFly(player);
        if (enabled) {
            player.sendMessage(config.getMessage("claims.fly.toggled-on"));
        } else {
            player.sendMessage(config.getMessage("claims.fly.toggled-off"));
        }
    }

    // ==================== FLAG SETTINGS GUI ====================

    private void openFlagSettings(Player player) {
        // Gated by the MANAGE_FLAGS claim flag rather than by owner identity, with
        // horizonsclaims.admin as the override.
        Claim claim = claimManager.getClaimAt(player.getLocation());
        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        // Check if player has MANAGE_FLAGS permission or is admin
        if (!claim.hasFlag(player.getUniqueId(), ClaimFlag.MANAGE_FLAGS) &&
            !player.hasPermission("horizonsclaims.admin")) {
            // The refusal reuses the not-owner message even though the check is about the flag.
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // Open the flags menu using ClaimGUI
        plugin.getClaimGUI().openFlagsMenu(player, claim);
    }

    /**
     * Unlike the flags menu, the main settings menu is limited to the claim owner and admins, with
     * no flag-based access.
     */
    private void openClaimSettings(Player player) {
        Claim claim = claimManager.getClaimAt(player.getLocation());
        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        // Prüfe Owner-Berechtigung
        if (!claim.getOwnerUUID().equals(player.getUniqueId()) && !player.hasPermission("horizonsclaims.admin")) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // Open the main settings menu using ClaimGUI
        plugin.getClaimGUI().openMainMenu(player, claim);
    }

    /**
     * Shared by expand, shrink and merge. Each handled error code maps to one message key, and the
     * switch has no default, so a code not listed here sends nothing.
     */
    private void handleExpandError(Player player, ClaimManager.ExpandClaimError error) {
        switch (error) {
            case NOT_OWNER:
                player.sendMessage(config.getMessage("claims.not-owner"));
                break;
            case INVALID_DIRECTION:
                player.sendMessage(config.getMessage("claims.expand.invalid-direction"));
                break;
            case INVALID_AMOUNT:
                player.sendMessage(config.getMessage("error.invalid-number"));
                break;
            // The size limits come from config, not from the error, so the message shows the
            // configured minimum width and length.
            case TOO_SMALL:
                player.sendMessage(config.getMessage("claims.too-small",
                        "{min-width}", String.valueOf(config.getMinClaimWidth()),
                        "{min-length}", String.valueOf(config.getMinClaimLength())));
                break;
            case TOO_LARGE:
                player.sendMessage(config.getMessage("claims.too-large",
                        "{max-width}", String.valueOf(config.getMaxClaimWidth()),
                        "{max-length}", String.valueOf(config.getMaxClaimLength())));
                break;
            case NOT_ENOUGH_BLOCKS:
                player.sendMessage(config.getMessage("claims.expand.not-enough-blocks"));
                break;
            case OVERLAPS:
                player.sendMessage(config.getMessage("claims.expand.overlaps"));
                break;
            case WORLDGUARD_REGION:
                player.sendMessage(config.getMessage("claims.worldguard-region"));
                break;
            case DATABASE_ERROR:
                player.sendMessage(config.getMessage("error.database"));
                break;
        }
    }

    // ==================== BAN PLAYER ====================

    private void banPlayer(Player player, String targetName) {
        // Finde den Claim, in dem sich der Spieler befindet
        Claim claim = claimManager.getClaimAt(player.getLocation());
        // Ban, unban and kick act on the claim at the caller's location and allow the owner,
        // admins, and players holding the MANAGE_TRUST flag.
        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        // Prüfe Owner-Berechtigung
        if (!claim.getOwnerUUID().equals(player.getUniqueId()) && 
            !player.hasPermission("horizonsclaims.admin") &&
            !claim.hasFlag(player.getUniqueId(), ClaimFlag.MANAGE_TRUST)) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // Finde den zu bannenden Spieler
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        
        // Checked before the self test, so an owner who names themselves is told the owner cannot
        // be banned.
        if (target.getUniqueId().equals(claim.getOwnerUUID())) {
            player.sendMessage(config.getMessage("claims.cannot-ban-owner"));
            return;
        }

        // Stops a MANAGE_TRUST holder or admin from banning themselves from the claim they stand
        // in.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(config.getMessage("claims.cannot-ban-self"));
            return;
        }

        // Prüfe ob bereits gebannt
        if (claim.isBanned(target.getUniqueId())) {
            // An existing ban stops here without saving or notifying anyone.
            player.sendMessage(config.getMessage("claims.already-banned", "{player}", targetName));
            return;
        }

        // Banne den Spieler
        claim.banPlayer(target.getUniqueId());
        // The ban is stored on the claim object and saved at once, before the target is moved or
        // notified.
        plugin.getDatabaseManager().saveClaim(claim);
        
        player.sendMessage(config.getMessage("claims.player-banned", "{player}", targetName));

        // Kicke den gebannten Spieler falls online
        Player onlineTarget = target.getPlayer();
        // Only an online target can be moved; an offline target is still banned via the saved
        // claim.
        if (onlineTarget != null && onlineTarget.isOnline()) {
            // Prüfe ob der Spieler sich im Claim befindet
            if (claim.contains(onlineTarget.getLocation())) {
                // Teleportiere zum Spawn oder sicherem Ort außerhalb des Claims
                kickPlayerFromClaim(onlineTarget, claim);
            }
            
            // The ban notice goes to any online target, whether or not they were inside the claim
            // and moved.
            onlineTarget.sendMessage(config.getMessage("claims.you-were-banned",
                "{claim}", claim.getDisplayName(),
                "{player}", player.getName()));
        }
    }

    // ==================== UNBAN PLAYER ====================

    private void unbanPlayer(Player player, String targetName) {
        // Finde den Claim, in dem sich der Spieler befindet
        Claim claim = claimManager.getClaimAt(player.getLocation());
        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        // Prüfe Owner-Berechtigung
        if (!claim.getOwnerUUID().equals(player.getUniqueId()) && 
            !player.hasPermission("horizonsclaims.admin") &&
            !claim.hasFlag(player.getUniqueId(), ClaimFlag.MANAGE_TRUST)) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // Finde den zu entbannenden Spieler
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        
        // As with untrust there is no existence check; an unknown name simply is not banned and
        // gets not-banned.
        if (!claim.isBanned(target.getUniqueId())) {
            player.sendMessage(config.getMessage("claims.not-banned", "{player}", targetName));
            return;
        }

        // Entbanne den Spieler
        claim.unbanPlayer(target.getUniqueId());
        // Saved straight after the change, mirroring banPlayer, so ban state in memory and in the
        // database change together.
        plugin.getDatabaseManager().saveClaim(claim);
        
        player.sendMessage(config.getMessage("claims.player-unbanned", "{player}", targetName));

        // Benachrichtige den Spieler falls online
        Player onlineTarget = target.getPlayer();
        if (onlineTarget != null && onlineTarget.isOnline()) {
            onlineTarget.sendMessage(config.getMessage("claims.you-were-unbanned",
                "{claim}", claim.getDisplayName(),
                "{player}", player.getName()));
        }
    }

    // ==================== KICK PLAYER ====================

    private void kickPlayer(Player player, String targetName) {
        // Finde den Claim, in dem sich der Spieler befindet
        Claim claim = claimManager.getClaimAt(player.getLocation());
        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        // Prüfe Owner-Berechtigung
        if (!claim.getOwnerUUID().equals(player.getUniqueId()) && 
            !player.hasPermission("horizonsclaims.admin") &&
            !claim.hasFlag(player.getUniqueId(), ClaimFlag.MANAGE_TRUST)) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // Finde den zu kickenden Spieler
        Player target = Bukkit.getPlayer(targetName);
        
        // Bukkit.getPlayer only finds online players, so kicking needs the target present; the
        // extra isOnline test keeps the not-found path in one place.
        if (target == null || !target.isOnline()) {
            player.sendMessage(config.getMessage("player-not-found", "{player}", targetName));
            return;
        }

        // The owner cannot be kicked from their own claim, even by an admin.
        if (target.getUniqueId().equals(claim.getOwnerUUID())) {
            player.sendMessage(config.getMessage("claims.cannot-kick-owner"));
            return;
        }

        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(config.getMessage("claims.cannot-kick-self"));
            return;
        }

        // Prüfe ob der Spieler sich im Claim befindet
        if (!claim.contains(target.getLocation())) {
            // A target outside the claim is not moved; the caller is told the player is not in the
            // claim.
            player.sendMessage(config.getMessage("claims.player-not-in-claim", "{player}", targetName));
            return;
        }

        // Kicke den Spieler
        kickPlayerFromClaim(target, claim);
        
        // Both sides are told only after the teleport has been issued.
        player.sendMessage(config.getMessage("claims.player-kicked", "{player}", targetName));
        target.sendMessage(config.getMessage("claims.you-were-kicked",
            "{claim}", claim.getDisplayName(),
            "{player}", player.getName()));
    }

    // ==================== KICK HELPER ====================

    /**
     * Kickt einen Spieler aus dem Claim und teleportiert ihn zum nächsten freien Punkt außerhalb
     */
    private void kickPlayerFromClaim(Player target, Claim claim) {
        // Finde einen sicheren Punkt außerhalb des Claims
        Location safeLoc = findSafeLocationOutsideClaim(claim, target.getLocation());
        
        // With no outside point found within the search, the target goes to the world's spawn
        // location instead.
        if (safeLoc != null) {
            target.teleport(safeLoc);
        } else {
            // Fallback: Spawn der Welt
            target.teleport(target.getWorld().getSpawnLocation());
        }
    }
    
    /**
     * Findet einen sicheren Punkt außerhalb des Claims
     */
    private Location findSafeLocationOutsideClaim(Claim claim, Location playerLoc) {
        // Returns null when the location has no world; the caller then falls back to the world
        // spawn.
        World world = playerLoc.getWorld();
        if (world == null) return null;
        
        // Versuche in alle 4 Richtungen zu suchen
        int[] dx = {0, 1, 0, -1};
        // The four direction pairs are tried in this order: +Z, +X, -Z, -X (south, east, north,
        // west in Minecraft terms).
        int[] dz = {1, 0, -1, 0};
        
        // Each direction is searched outward in full before the next, so the result is the first
        // outside point in the earliest direction, not the closest overall.
        for (int i = 0; i < 4; i++) {
            // Suche in dieser Richtung nach einem freien Punkt
            for (int dist = 1; dist < 100; dist++) {
                // Steps one block at a time from the player's block up to 99 blocks. Example: at
                // z=10 in a claim ending at z=15, the +Z search stops at distance 6 with z=16.
                int checkX = playerLoc.getBlockX() + dx[i] * dist;
                int checkZ = playerLoc.getBlockZ() + dz[i] * dist;
                
                // Prüfe ob außerhalb des Claims
                Location checkLoc = new Location(world, checkX + 0.5, playerLoc.getY(), checkZ + 0.5);
                // The test uses the player's current Y and the block centre (+0.5), so only
                // horizontal position decides whether the point is outside.
                if (!claim.contains(checkLoc)) {
                    // Finde die Y-Koordinate
                    int safeY = world.getHighestBlockYAt(checkX, checkZ) + 1;
                    // Y is one above the highest block at that column so the player lands on top
                    // of the ground; yaw and pitch are kept from the old location.
                    return new Location(world, checkX + 0.5, safeY, checkZ + 0.5, playerLoc.getYaw(), playerLoc.getPitch());
                }
            }
        }
        
        // Reached when all four directions stay inside the claim for 99 blocks.
        return null;
    }

    // ==================== SET CLAIM SPAWN ====================

    private void setClaimSpawn(Player player) {
        // Stores the caller's exact current location as the claim spawn and saves the claim at
        // once; only the owner or an admin may do this.
        Claim claim = claimManager.getClaimAt(player.getLocation());
        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        // Prüfe Owner-Berechtigung
        if (!claim.getOwnerUUID().equals(player.getUniqueId()) && 
            !player.hasPermission("horizonsclaims.admin")) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // Setze Spawn
        claim.setSpawnLocation(player.getLocation());
        plugin.getDatabaseManager().saveClaim(claim);
        
        player.sendMessage(config.getMessage("claims.spawn-set"));
    }

    // ==================== MERGE CLAIM ====================

    private void mergeClaim(Player player) {
        // Finde den aktuellen Claim
        Claim currentClaim = claimManager.getClaimAt(player.getLocation());
        // Merge starts from the claim at the player's location and looks for neighbours belonging
        // to that claim's owner, so an admin merges the owner's claims, not their own.
        if (currentClaim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        // Prüfe Owner-Berechtigung
        if (!currentClaim.getOwnerUUID().equals(player.getUniqueId()) && 
            !player.hasPermission("horizonsclaims.admin")) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // Finde benachbarte Claims des gleichen Besitzers
        List<Claim> adjacentClaims = findAdjacentClaims(currentClaim, currentClaim.getOwnerUUID());
        
        // If the current claim is a subclaim every candidate is skipped, so this message also
        // covers standing in a subclaim.
        if (adjacentClaims.isEmpty()) {
            player.sendMessage(config.getMessage("claims.merge.no-adjacent"));
            return;
        }

        // Only a single neighbour is merged automatically; with two or more, the candidates are
        // listed with id, name and area and nothing is merged.
        if (adjacentClaims.size() == 1) {
            // Nur ein benachbarter Claim - merge direkt
            Claim targetClaim = adjacentClaims.get(0);
            performMerge(player, currentClaim, targetClaim);
        } else {
            // Mehrere benachbarte Claims - zeige Liste
            player.sendMessage(config.getMessage("claims.merge.multiple-adjacent"));
            for (Claim adj : adjacentClaims) {
                player.sendMessage(config.getMessage("claims.merge.adjacent-item",
                    "{id}", String.valueOf(adj.getId()),
                    "{name}", adj.getDisplayName(),
                    "{area}", String.valueOf(adj.getArea())));
            }
            player.sendMessage(config.getMessage("claims.merge.hint"));
        }
    }

    /**
     * Findet alle benachbarten Claims des gleichen Besitzers
     */
    private List<Claim> findAdjacentClaims(Claim claim, UUID ownerUUID) {
        // Collects the owner's other main claims in the same world whose edge touches or lies on
        // the given claim's edge, in getPlayerClaims order.
        List<Claim> adjacent = new ArrayList<>();
        List<Claim> playerClaims = claimManager.getPlayerClaims(ownerUUID);
        
        for (Claim other : playerClaims) {
            // Skips the claim itself, compared by id since the list may hold a different object
            // for the same claim.
            if (other.getId() == claim.getId()) continue;
            // If either side is a subclaim the pair is skipped, so subclaims never take part in a
            // merge.
            if (other.isSubclaim() || claim.isSubclaim()) continue; // Keine Subclaims zusammenfügen
            // Claims in other worlds never count, even with matching coordinates.
            if (!other.getWorldName().equals(claim.getWorldName())) continue;
            
            // Prüfe ob die Claims aneinandergrenzen
            if (areClaimsAdjacent(claim, other)) {
                adjacent.add(other);
            }
        }
        
        return adjacent;
    }

    /**
     * Prüft ob zwei Claims aneinandergrenzen
     */
    private boolean areClaimsAdjacent(Claim a, Claim b) {
        // Nachbarschaft entlang der X-Achse
        if ((a.getMaxX() + 1 == b.getMinX() || a.getMaxX() == b.getMinX()) &&
            rangesOverlap(a.getMinZ(), a.getMaxZ(), b.getMinZ(), b.getMaxZ())) {
            // The X test counts both an edge in the next block column (maxX+1 == minX) and a
            // shared column (maxX == minX), and only when the Z ranges overlap.
            return true;
        }
        // Mirror case with b to the west of a. Example: a.minX=10, b.maxX=9, Z ranges [0,10] and
        // [5,15] overlap, so they are adjacent.
        if ((a.getMinX() - 1 == b.getMaxX() || a.getMinX() == b.getMaxX()) &&
            rangesOverlap(a.getMinZ(), a.getMaxZ(), b.getMinZ(), b.getMaxZ())) {
            return true;
        }
        
        // Nachbarschaft entlang der Z-Achse
        if ((a.getMaxZ() + 1 == b.getMinZ() || a.getMaxZ() == b.getMinZ()) &&
            rangesOverlap(a.getMinX(), a.getMaxX(), b.getMinX(), b.getMaxX())) {
            // Same two tests along Z, with the X ranges required to overlap; claims that meet only
            // at a diagonal corner fail the overlap and are not adjacent.
            return true;
        }
        if ((a.getMinZ() - 1 == b.getMaxZ() || a.getMinZ() == b.getMaxZ()) &&
            rangesOverlap(a.getMinX(), a.getMaxX(), b.getMinX(), b.getMaxX())) {
            return true;
        }
        
        // No edge matched, e.g. a gap of one or more blocks between the claims.
        return false;
    }

    /**
     * Prüft ob zwei Ranges sich überlappen
     */
    private boolean rangesOverlap(int aMin, int aMax, int bMin, int bMax) {
        // Inclusive bounds: [0,10] and [10,20] overlap because they share 10, while [0,10] and
        // [11,20] do not.
        return aMin <= bMax && bMin <= aMax;
    }

    /**
     * Führt den Merge von zwei Claims durch
     */
    private void performMerge(Player player, Claim primary, Claim secondary) {
        // Berechne neue Grenzen
        int newMinX = Math.min(primary.getMinX(), secondary.getMinX());
        // The merged area is the bounding box of both claims. Example: X 0..9 and 10..19 with Z
        // 0..9 on both give X 0..19, Z 0..9.
        int newMinZ = Math.min(primary.getMinZ(), secondary.getMinZ());
        int newMaxX = Math.max(primary.getMaxX(), secondary.getMaxX());
        int newMaxZ = Math.max(primary.getMaxZ(), secondary.getMaxZ());
        
        // Prüfe ob die neue Größe das Maximum überschreitet
        int newWidth = newMaxX - newMinX + 1;
        // The +1 counts both edge blocks: X 0..19 gives width 20.
        int newLength = newMaxZ - newMinZ + 1;
        
        // The size check runs before anything is charged or changed, so an oversized merge leaves
        // both claims untouched.
        if (newWidth > config.getMaxClaimWidth() || newLength > config.getMaxClaimLength()) {
            player.sendMessage(config.getMessage("claims.too-large",
                "{max-width}", String.valueOf(config.getMaxClaimWidth()),
                "{max-length}", String.valueOf(config.getMaxClaimLength())));
            return;
        }

        // The land in neither claim must be free and is paid for as an expansion
        ClaimManager.ExpandClaimError error = claimManager.chargeMerge(player, primary, secondary, newMinX, newMinZ, newMaxX, newMaxZ);
        // A non-null error stops the merge before primary's bounds change; chargeMerge's codes are
        // reported like expand errors.
        if (error != null) {
            handleExpandError(player, error);
            return;
        }
        
        // Update primary claim bounds
        primary.setBounds(newMinX, newMinZ, newMaxX, newMaxZ);
        
        // Übernehme Spieler-Rollen vom secondary claim
        for (Map.Entry<UUID, ClaimRole> entry : secondary.getAllPlayerRoles().entrySet()) {
            // Roles from the secondary claim are copied only for players with no role on the
            // primary, so on a conflict the primary's role is kept.
            if (!primary.getAllPlayerRoles().containsKey(entry.getKey())) {
                primary.setPlayerRole(entry.getKey(), entry.getValue());
            }
        }
        
        // Save primary claim
        plugin.getDatabaseManager().saveClaim(primary);
        // Primary is saved with its new bounds and roles, then the secondary is deleted and the
        // primary re-indexed under its new bounds, followed by the success message with the merged
        // area and a visualisation.
        plugin.getDatabaseManager().saveTrustedPlayers(primary);
        
        // Entferne secondary claim
        claimManager.deleteClaim(secondary);
        
        // Re-index primary claim
        claimManager.indexClaimPublic(primary);
        
        // Erfolgs-Nachricht
        player.sendMessage(config.getMessage("claims.merge.success",
            "{area}", String.valueOf(primary.getArea())));
        
        // Visualisiere neuen Claim
        claimManager.visualizeClaim(player, primary);
    }

    /**
     * Each branch filters its candidates by case-insensitive prefix of the argument being typed;
     * positions not handled get an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String cmd = command.getName().toLowerCase();

        // Trust and untrust suggest only online names, though the handlers also accept names of
        // offline players.
        if ((cmd.equals("trust") || cmd.equals("untrust")) && args.length == 1) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        if (cmd.equals("expand") || cmd.equals("shrink")) {
            if (args.length == 1) {
                // Direction suggestions include "all", which the handler passes to ClaimManager
                // unchanged.
                return Arrays.asList("north", "south", "east", "west", "all").stream()
                        .filter(s -> s.startsWith(args[0].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (args.length == 2) {
                // Amount suggestions are filtered by the raw second argument, e.g. "1" matches
                // "1", "10" and "100".
                return Arrays.asList("1", "5", "10", "25", "50", "100").stream()
                        .filter(s -> s.startsWith(args[1]))
                        .collect(Collectors.toList());
            }
        }

        if (cmd.equals("claimtp") && args.length == 1) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        if ((cmd.equals("claimban") || cmd.equals("claimunban") || cmd.equals("claimkick")) && args.length == 1) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // An empty list, not null, so Bukkit offers no default online-player names for other
        // arguments.
        return new ArrayList<>();
    }
}
