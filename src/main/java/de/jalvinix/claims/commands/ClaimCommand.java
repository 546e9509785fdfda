/*
 * Runs the /claim command for players. onCommand checks that the sender is a player and has the
 * use permission, then dispatches on the lowercased first argument to one private handler, while
 * onTabComplete suggests subcommands and later arguments. Most handlers take the claim at the
 * player's current location from ClaimManager, check ownership, admin permission or a role or
 * flag, change the Claim, save it through the plugin's database manager, and reply with
 * ConfigManager messages filled from placeholder/value pairs. Transfers take two steps:
 * transferClaim stores an offer in the static pendingTransfers map keyed by the recipient, and
 * acceptTransfer or denyTransfer removes it, while a scheduled task drops it after 60 seconds.
 * Merge, kick and ban use local helpers that work on the claims' X/Z bounds.
 */
package de.jalvinix.claims.commands;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.listeners.ClaimToolListener;
import de.jalvinix.claims.managers.ClaimManager;
import de.jalvinix.claims.managers.ConfigManager;
import de.jalvinix.claims.managers.CooldownManager;
import de.jalvinix.claims.models.Claim;
import de.jalvinix.claims.models.ClaimFlag;
import de.jalvinix.claims.models.ClaimRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Haupt-Befehl für Claim-Verwaltung
 */
public class ClaimCommand implements CommandExecutor, TabCompleter {

    /**
     * Used on each call to reach the managers that are not cached here (database, visualizer,
     * cooldown, teleport), so those are looked up fresh every time.
     */
    private final HorizonsClaims plugin;
    /**
     * Cached once in the constructor and used for every message and limit in this class.
     */
    private final ConfigManager config;
    /**
     * Cached once in the constructor; all claim lookups, changes and index updates go through it.
     */
    private final ClaimManager claimManager;

    /**
     * Read only by onTabComplete for the first argument. The aliases "remove" and "teleport",
     * which onCommand also accepts, are not in it, so they are never suggested.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
        "tool", "list", "info", "blocks", "expand", "shrink",
        "trust", "untrust", "delete", "tp", "name", "entermsg", "leavemsg",
        "subclaim", "subclaims", "transfer", "accept", "deny", "help",
        "ban", "unban", "kick", "setspawn", "merge"
    );

    // Temporäre Speicherung für Claim-Transfers
    private static final Map<UUID, ClaimTransferRequest> pendingTransfers = new ConcurrentHashMap<>();

    /**
     * Räumt ausstehende Transfers für einen Spieler auf
     */
    public static void cleanupPendingTransfers(UUID playerUUID) {
        // The map is keyed by recipient, so this removes the offer made to the player. The scan
        // below then removes every offer the player made to others, so no offer remains with this
        // player as recipient or as sender.
        pendingTransfers.remove(playerUUID);
        // Entferne auch Transfers von diesem Spieler
        pendingTransfers.entrySet().removeIf(entry ->
            entry.getValue().fromPlayer.equals(playerUUID));
    }
    
    /**
     * The config and claim manager references are taken from the plugin once and never refreshed,
     * so both must already be available on the plugin when this is constructed.
     */
    public ClaimCommand(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.claimManager = plugin.getClaimManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern binding gives a typed player for the rest of the method. Console and other
        // non-player senders only get the player-only message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(config.getMessage("player-only"));
            return true;
        }
        
        // This permission gates every subcommand, help included. Handlers such as tp, subclaim and
        // transfer then check their own permissions on top of it.
        if (!player.hasPermission("horizonsclaims.use")) {
            player.sendMessage(config.getMessage("no-permission"));
            return true;
        }
        
        // A bare /claim shows the same help as "help" or an unknown subcommand.
        if (args.length == 0) {
            showHelp(player);
            return true;
        }
        
        // Only the subcommand is lowercased. Later arguments reach the handlers as typed, so
        // player names, claim names and messages keep their case.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "tool" -> {
                // The cooldown is checked first. giveTool starts a new cooldown only after the
                // item is added, so a refused request does not reset the timer.
                if (checkToolCooldown(player)) {
                    giveTool(player);
                }
            }
            case "list" -> listClaims(player);
            case "info" -> showClaimInfo(player);
            case "blocks" -> showClaimBlocks(player);
            case "expand" -> {
                // Expand needs a direction and an amount. For example, "/claim expand north 5"
                // gives args ["expand", "north", "5"], length 3. Shorter input only gets the usage
                // message.
                if (args.length < 3) {
                    player.sendMessage(config.getMessage("usage.expand"));
                    return true;
                }
                expandClaim(player, args[1], args[2]);
            }
            case "shrink" -> {
                if (args.length < 3) {
                    player.sendMessage(config.getMessage("usage.shrink"));
                    return true;
                }
                shrinkClaim(player, args[1], args[2]);
            }
            case "trust" -> {
                if (args.length < 2) {
                    player.sendMessage(config.getMessage("usage.trust"));
                    return true;
                }
                trustPlayer(player, args[1]);
            }
            case "untrust" -> {
                if (args.length < 2) {
                    player.sendMessage(config.getMessage("usage.untrust"));
                    return true;
                }
                untrustPlayer(player, args[1]);
            }
            // Both spellings run the same handler, which deletes the claim the player stands in.
            case "delete", "remove" -> deleteClaim(player);
            // With no target, the player's own claims are listed with their IDs instead of showing
            // a usage message.
            case "tp", "teleport" -> {
                if (args.length < 2) {
                    listClaimsForTeleport(player);
                    return true;
                }
                teleportToClaim(player, args[1]);
            }
            case "name" -> {
                if (args.length < 2) {
                    player.sendMessage(config.getMessage("usage.name"));
                    return true;
                }
                // Every argument after the subcommand is joined with single spaces, so "/claim
                // name My Base" gives the name "My Base".
                String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                setClaimName(player, name);
            }
            case "entermsg" -> {
                if (args.length < 2) {
                    showEnterMessage(player);
                    return true;
                }
                // Joined like the name, so multi-word messages work. A single word "clear",
                // "remove" or "reset" clears the message instead of setting it.
                String msg = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                setEnterMessage(player, msg);
            }
            case "leavemsg" -> {
                if (args.length < 2) {
                    showLeaveMessage(player);
                    return true;
                }
                String msg = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                setLeaveMessage(player, msg);
            }
            case "subclaim" -> createSubclaim(player);
            case "subclaims" -> listSubclaims(player);
            case "transfer" -> {
                if (args.length < 2) {
                    player.sendMessage(config.getMessage("usage.transfer"));
                    return true;
                }
                transferClaim(player, args[1]);
            }
            // Accept and deny take no argument because offers are stored per recipient, so each
            // player has at most one pending offer to act on.
            case "accept" -> acceptTransfer(player);
            case "deny" -> denyTransfer(player);
            case "ban" -> {
                if (args.length < 2) {
                    player.sendMessage(config.getMessage("usage.ban"));
                    return true;
                }
                banPlayer(player, args[1]);
            }
            case "unban" -> {
                if (args.length < 2) {
                    player.sendMessage(config.getMessage("usage.unban"));
                    return true;
                }
                unbanPlayer(player, args[1]);
            }
            case "kick" -> {
                if (args.length < 2) {
                    player.sendMessage(config.getMessage("usage.kick"));
                    return true;
                }
                kickPlayer(player, args[1]);
            }
            case "setspawn" -> setClaimSpawn(player);
            case "merge" -> mergeClaim(player);
            case "help" -> showHelp(player);
            // Unknown subcommands fall back to help rather than an error message.
            default -> showHelp(player);
        }
        
        // Returning true tells Bukkit the command was handled, so its generic usage text is never
        // shown. Every input error here sends its own message instead.
        return true;
    }
    
    /**
     * Returns true when the tool may be handed out. Otherwise it tells the player the remaining
     * seconds from CooldownManager and returns false.
     */
    private boolean checkToolCooldown(Player player) {
        CooldownManager cooldownManager = plugin.getCooldownManager();

        if (!cooldownManager.canUseTool(player)) {
            int remaining = cooldownManager.getRemainingToolCooldown(player);
            player.sendMessage(config.getMessage("claims.tool-cooldown", "{seconds}", String.valueOf(remaining)));
            return false;
        }
        return true;
    }

    private void giveTool(Player player) {
        // The cooldown is set only after the item is added and the message sent, so it starts from
        // the moment the tool was actually given.
        player.getInventory().addItem(ClaimToolListener.createClaimTool(config));
        player.sendMessage(config.getMessage("claims.tool-given"));
        plugin.getCooldownManager().setToolCooldown(player);
    }
    
    /**
     * The total is derived, not stored: for example, 300 available plus 700 used shows 1000. The
     * bonus is read separately and is not added to the total here.
     */
    private void showClaimBlocks(Player player) {
        int available = plugin.getDatabaseManager().getClaimBlocks(player.getUniqueId());
        int used = plugin.getDatabaseManager().getUsedClaimBlocks(player.getUniqueId());
        int total = available + used;
        int bonus = plugin.getDatabaseManager().getBonusClaimBlocks(player.getUniqueId());

        // Both messages get the same four placeholders, so each template can show whichever of
        // them it needs.
        player.sendMessage(config.getMessage("claimblocks.balance",
            "{total}", String.valueOf(total),
            "{available}", String.valueOf(available),
            "{used}", String.valueOf(used),
            "{bonus}", String.valueOf(bonus)));
        player.sendMessage(config.getMessage("claimblocks.balance-detail",
            "{total}", String.valueOf(total),
            "{available}", String.valueOf(available),
            "{used}", String.valueOf(used),
            "{bonus}", String.valueOf(bonus)));
    }

    /**
     * The owner check here rejects non-owners before any parsing. ClaimManager.expandClaim also
     * returns NOT_OWNER, which handleExpandError handles for its own checks.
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
        
        int amount;
        try {
            // Non-numeric text, values outside the int range such as "3000000000", zero and
            // negatives all end in the same invalid-number message. The manual throw sends the
            // last two into the catch block.
            amount = Integer.parseInt(amountStr);
            if (amount <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            player.sendMessage(config.getMessage("error.invalid-number"));
            return;
        }
        
        // Expand with validations
        ClaimManager.ExpandClaimResult result = claimManager.expandClaim(player, claim, direction, amount);

        // The border is drawn from the same Claim object that was passed to expandClaim, so it
        // shows that object's bounds as they are after the call.
        if (result.isSuccess()) {
            // Visualize updated boundaries
            plugin.getVisualizer().showClaimBorder(player, claim, Color.LIME, false);

            // The balance is read only after expandClaim returns, so the message shows the stored
            // balance at that point rather than one computed here.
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
     * Mirrors expandClaim step by step. It only differs in the manager call, the yellow border and
     * the message that reports the result's cost as a refund.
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

        // Shrink with all validations
        ClaimManager.ExpandClaimResult result = claimManager.shrinkClaim(player, claim, direction, amount);

        if (result.isSuccess()) {
            // Visualize updated boundaries
            plugin.getVisualizer().showClaimBorder(player, claim, Color.YELLOW, false);

            int remaining = plugin.getDatabaseManager().getClaimBlocks(player.getUniqueId());
            player.sendMessage(config.getMessage("claims.shrunk",
                "{direction}", direction.toUpperCase(),
                "{amount}", String.valueOf(amount),
                "{refund}", String.valueOf(result.getCost()),
                "{remaining}", String.valueOf(remaining)));
        } else {
            // Expand, shrink and merge failures all share handleExpandError, so one error constant
            // always gives the same message.
            handleExpandError(player, result.getError());
        }
    }

    /**
     * Handle expansion/shrink errors with translated messages
     */
    private void handleExpandError(Player player, ClaimManager.ExpandClaimError error) {
        // Each error constant selects one message key. TOO_SMALL and TOO_LARGE report the
        // configured limits, not the size that was requested. Any constant without a case here
        // falls to the default and sends nothing.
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
            case CONTAINS_SUBCLAIM:
                player.sendMessage(config.getMessage("claims.shrink.contains-subclaim"));
                break;
            case DATABASE_ERROR:
                player.sendMessage(config.getMessage("error.database"));
                break;
            default:
                // Do nothing for unknown errors
                break;
        }
    }

    /**
     * Claims are listed in the order getPlayerClaims returns them, with a running number and the
     * claim's minimum X/Z corner as its position.
     */
    private void listClaims(Player player) {
        List<Claim> claims = claimManager.getPlayerClaims(player.getUniqueId());
        
        if (claims.isEmpty()) {
            player.sendMessage(config.getMessage("claims.no-claims"));
            return;
        }
        
        // The header shows the count first, so the player knows how many entry lines follow.
        player.sendMessage(config.getMessage("claims.list.header", "{count}", String.valueOf(claims.size())));
        
        // The counter starts at 1 and is post-incremented inside the argument list, so the first
        // entry shows 1 and the second shows 2.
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
     * The main claim is preferred, with getClaimAt as fallback when there is none. The subclaim is
     * looked up separately, so a player standing in a subclaim sees the main claim's details first
     * and the subclaim block after them.
     */
    private void showClaimInfo(Player player) {
        Claim mainClaim = claimManager.getMainClaimAt(player.getLocation());
        Claim subclaim = claimManager.getSubclaimAt(player.getLocation());
        Claim claim = mainClaim != null ? mainClaim : claimManager.getClaimAt(player.getLocation());

        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        player.sendMessage(config.getMessage("claims.info.header"));
        player.sendMessage(config.getMessage("claims.info.owner", "{owner}", claim.getOwnerName()));
        player.sendMessage(config.getMessage("claims.info.world", "{world}", claim.getWorldName()));
        player.sendMessage(config.getMessage("claims.info.size",
            "{width}", String.valueOf(claim.getWidth()),
            "{length}", String.valueOf(claim.getLength()),
            "{area}", String.valueOf(claim.getArea())));
        player.sendMessage(config.getMessage("claims.info.coordinates",
            "{x1}", String.valueOf(claim.getMinX()),
            "{z1}", String.valueOf(claim.getMinZ()),
            "{x2}", String.valueOf(claim.getMaxX()),
            "{z2}", String.valueOf(claim.getMaxZ())));

        // Show trusted players
        if (!claim.getTrustedPlayers().isEmpty()) {
            // Builds a comma-separated list without a trailing separator. The separator is added
            // only when something is already there.
            StringBuilder trusted = new StringBuilder();
            for (UUID uuid : claim.getTrustedPlayers()) {
                OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
                if (trusted.length() > 0) trusted.append(", ");
                // Players the server has no name for are shown by the first 8 characters of their
                // UUID, i.e. the first hex group before the dash.
                trusted.append(op.getName() != null ? op.getName() : uuid.toString().substring(0, 8));
            }
            player.sendMessage(config.getMessage("claims.info.trusted", "{players}", trusted.toString()));
        } else {
            player.sendMessage(config.getMessage("claims.info.no-trusted"));
        }

        // If player is in a subclaim, show its info
        if (subclaim != null) {
            // The subclaim section appears only when getSubclaimAt found one at the player's
            // position.
            player.sendMessage(config.getMessage("claims.info.subclaim-header"));
            player.sendMessage(config.getMessage("claims.info.subclaim-info",
                "{id}", String.valueOf(subclaim.getId()),
                "{name}", subclaim.getDisplayName(),
                "{area}", String.valueOf(subclaim.getArea())));

            // Visualize subclaim
            plugin.getVisualizer().showClaimBorder(player, subclaim, Color.FUCHSIA, false);
        }

        // The main claim is visualized last, after the subclaim's fuchsia border has been drawn.
        claimManager.visualizeClaim(player, claim);
    }

    /**
     * Teleportiert zu einem Claim per ID oder Namen
     */
    private void teleportToClaim(Player player, String target) {
        // The permission is checked before any lookup, so a player without it cannot even learn
        // whether a target exists.
        if (!player.hasPermission("horizonsclaims.teleport")) {
            player.sendMessage(config.getMessage("no-permission"));
            return;
        }

        Claim claim = null;

        // Versuche als ID
        try {
            // A target that parses as an int is treated only as a claim ID. The name and player
            // fallbacks sit in the catch block, so a numeric name is never looked up as a claim
            // name or player name.
            int claimId = Integer.parseInt(target);
            claim = claimManager.getClaimById(claimId);
        } catch (NumberFormatException e) {
            // Kein Zahl - versuche als Claim-Name
            claim = claimManager.getClaimByName(target, player.getUniqueId());

            // Wenn nicht gefunden, könnte es ein Spielername sein
            if (claim == null) {
                // Bukkit marks lookup by name as deprecated; it is still used here to resolve a
                // player name typed as target.
                @SuppressWarnings("deprecation")
                OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(target);
                // Only players the server knows are used. Their first claim, in getPlayerClaims
                // order, becomes the target.
                if (targetPlayer.hasPlayedBefore() || targetPlayer.isOnline()) {
                    // Versuche erstes Claim des Spielers zu finden
                    List<Claim> claims = claimManager.getPlayerClaims(targetPlayer.getUniqueId());
                    if (!claims.isEmpty()) {
                        claim = claims.get(0);
                    }
                }
            }
        }

        // Reached when an ID, name or player gave no claim. The typed target is echoed back.
        if (claim == null) {
            player.sendMessage(config.getMessage("claims.tp.not-found", "{target}", target));
            return;
        }

        // Berechtigung prüfen
        boolean isOwner = claim.getOwnerUUID().equals(player.getUniqueId());
        boolean isAdmin = player.hasPermission("horizonsclaims.admin");
        boolean isTrusted = claim.hasRoleAtLeast(player.getUniqueId(), ClaimRole.TRUSTED);
        boolean hasFlag = claim.hasFlag(player.getUniqueId(), ClaimFlag.TELEPORT_TO);

        // Access is granted to the owner, to admins, or to a player who has both the TRUSTED role
        // or higher and the TELEPORT_TO flag. A trusted player without the flag is refused.
        if (!isOwner && !isAdmin && !(isTrusted && hasFlag)) {
            player.sendMessage(config.getMessage("claims.tp.no-permission"));
            return;
        }

        // Teleport
        plugin.getTeleportManager().teleportToClaim(player, claim);
    }

    /**
     * The claim at the location may be a subclaim. In that case the owner of its parent claim may
     * also manage trust, in addition to the claim's own owner and admins.
     */
    private void trustPlayer(Player player, String targetName) {
        Claim claim = claimManager.getClaimAt(player.getLocation());
        
        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }
        
        // Erlaube Owner des Parent-Claims auch bei Subclaims
        boolean isOwner = claim.getOwnerUUID().equals(player.getUniqueId());
        boolean isParentOwner = false;
        
        // If the parent ID resolves to no claim, isParentOwner stays false, and only the direct
        // owner or an admin passes the check below.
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
        
        // The name lookup returns an object even for names the server has never seen. The next
        // check rejects those by requiring a previous login or current presence.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            player.sendMessage(config.getMessage("player-not-found", "{player}", targetName));
            return;
        }
        
        // The self check comes before the owner check, so an owner who names themselves gets the
        // cannot-trust-self message.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(config.getMessage("claims.cannot-trust-self"));
            return;
        }

        // This case remains when an admin or the parent's owner names the claim's owner.
        if (target.getUniqueId().equals(claim.getOwnerUUID())) {
            player.sendMessage(config.getMessage("claims.cannot-trust-owner"));
            return;
        }

        // Duplicates are rejected against the current trusted set before anything is saved.
        if (claim.getTrustedPlayers().contains(target.getUniqueId())) {
            player.sendMessage(config.getMessage("claims.already-trusted", "{player}", target.getName()));
            return;
        }

        // The manager call reports whether the trust was stored. Only on success do both players
        // get messages, and subclaims use a variant that names the subclaim.
        if (claimManager.trustPlayer(claim, target.getUniqueId())) {
            String claimInfo = claim.isSubclaim() ?
                config.getMessage("claims.trusted-subclaim",
                    "{player}", target.getName(),
                    "{name}", claim.getDisplayName()) :
                config.getMessage("claims.trusted", "{player}", target.getName());
            player.sendMessage(claimInfo);

            // Only an online target is notified; an offline target learns nothing from this
            // command.
            if (target.isOnline()) {
                ((Player) target).sendMessage(config.getMessage("claims.trusted-by", "{player}", player.getName()));
            }
        } else {
            player.sendMessage(config.getMessage("error.trust-save-failed"));
        }
    }

    /**
     * Unlike trustPlayer, there is no check that the player was ever seen. An unknown name
     * resolves to a UUID that is not in the trusted set and ends at the not-trusted message.
     */
    private void untrustPlayer(Player player, String targetName) {
        Claim claim = claimManager.getClaimAt(player.getLocation());
        
        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }
        
        // Erlaube Owner des Parent-Claims auch bei Subclaims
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
        
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        
        // Only the trusted set is checked here, so this command cannot remove players who are not
        // in it.
        if (!claim.getTrustedPlayers().contains(target.getUniqueId())) {
            player.sendMessage(config.getMessage("claims.not-trusted", "{player}", targetName));
            return;
        }
        
        // A failed removal uses the same trust-save-failed message as trusting.
        if (claimManager.untrustPlayer(claim, target.getUniqueId())) {
            String claimInfo = claim.isSubclaim() ? 
                config.getMessage("claims.untrusted-subclaim", 
                    "{player}", target.getName(), 
                    "{name}", claim.getDisplayName()) :
                config.getMessage("claims.untrusted", "{player}", target.getName());
            player.sendMessage(claimInfo);
        } else {
            player.sendMessage(config.getMessage("error.trust-save-failed"));
        }
    }
    
    /**
     * Only the owner or an admin may delete. The claim to delete is always the one at the player's
     * current position.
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
        
        // For the message only: ClaimManager.deleteClaim credits the same refund to the owner
        int refund = config.isClaimBlocksEnabled() ? claimManager.getDeleteRefund(claim) : 0;
        
        // The refund was computed before this call, while the claim still existed. A refund of 0,
        // which includes the case where claim blocks are disabled, selects the plain deleted
        // message.
        if (claimManager.deleteClaim(claim, player)) {
            if (refund > 0) {
                player.sendMessage(config.getMessage("claims.deleted-refund", 
                    "{refund}", String.valueOf(refund),
                    "{percentage}", String.valueOf((int)(config.getRefundPercentage() * 100))));
            } else {
                player.sendMessage(config.getMessage("claims.deleted"));
            }
        } else {
            player.sendMessage(config.getMessage("error.claim-delete-failed"));
        }
    }

    /**
     * Listet alle Claims des Spielers zur Teleport-Auswahl
     */
    private void listClaimsForTeleport(Player player) {
        // The list shows a running number, name and ID. Only the name or the ID works with "/claim
        // tp", because a typed number is looked up as a claim ID, not as a list position.
        if (!player.hasPermission("horizonsclaims.teleport")) {
            player.sendMessage(config.getMessage("no-permission"));
            return;
        }

        List<Claim> claims = claimManager.getPlayerClaims(player.getUniqueId());

        if (claims.isEmpty()) {
            player.sendMessage(config.getMessage("claims.no-claims"));
            return;
        }

        player.sendMessage(config.getMessage("claims.teleport.list-header"));

        int index = 1;
        for (Claim claim : claims) {
            player.sendMessage(config.getMessage("claims.teleport.list-entry",
                "{index}", String.valueOf(index),
                "{name}", claim.getDisplayName(),
                "{id}", String.valueOf(claim.getId())));
            index++;
        }
    }

    /**
     * Setzt oder löscht den Claim-Namen
     */
    private void setClaimName(Player player, String name) {
        // Only the owner or an admin may rename. The claim is the one at the player's position, so
        // this can be a subclaim.
        Claim claim = claimManager.getClaimAt(player.getLocation());

        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        if (!claim.getOwnerUUID().equals(player.getUniqueId()) && !player.hasPermission("horizonsclaims.admin")) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // Prüfe ob Name gelöscht werden soll
        if (name.equalsIgnoreCase("clear") || name.equalsIgnoreCase("remove") || name.equalsIgnoreCase("reset")) {
            claim.setClaimName(null);
            plugin.getDatabaseManager().saveClaim(claim);
            player.sendMessage(config.getMessage("claims.name.cleared"));
            return;
        }

        // Prüfe Länge des Namens
        if (name.length() > 32) {
            player.sendMessage(config.getMessage("claims.name.too-long"));
            return;
        }

        // Setze neuen Namen
        claim.setClaimName(name);
        plugin.getDatabaseManager().saveClaim(claim);
        player.sendMessage(config.getMessage("claims.name.set", "{name}", name));
    }

    /**
     * Setzt oder löscht die Enter-Nachricht für einen Claim
     * Verwendung: /claim entermsg <nachricht> oder /claim entermsg clear
     */
    private void setEnterMessage(Player player, String message) {
        // Same owner/admin gate and clear words as setClaimName. Unlike names, the message has no
        // length check.
        Claim claim = claimManager.getClaimAt(player.getLocation());

        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        if (!claim.getOwnerUUID().equals(player.getUniqueId()) && !player.hasPermission("horizonsclaims.admin")) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // Prüfe ob Nachricht gelöscht werden soll
        if (message.equalsIgnoreCase("clear") || message.equalsIgnoreCase("remove") || message.equalsIgnoreCase("reset")) {
            claim.setEnterMessage(null);
            plugin.getDatabaseManager().saveClaim(claim);
            player.sendMessage(config.getMessage("claims.entermsg.cleared"));
            return;
        }

        // Setze neue Nachricht
        claim.setEnterMessage(message);
        plugin.getDatabaseManager().saveClaim(claim);
        player.sendMessage(config.getMessage("claims.entermsg.set"));
    }

    /**
     * Zeigt die aktuelle Enter-Nachricht des Claims an
     */
    private void showEnterMessage(Player player) {
        // There is no ownership check, so anyone standing in the claim can view its enter message.
        Claim claim = claimManager.getClaimAt(player.getLocation());

        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        // When no custom message is set, the default enter template is rendered for this claim and
        // shown instead.
        String message = claim.getEnterMessage();
        if (message == null || message.isEmpty()) {
            // Zeige Standard-Nachricht
            message = config.getMessage("claims.enter-claim",
                "{claim}", claim.getDisplayName(),
                "{owner}", claim.getOwnerName());
            // Entferne Prefix für bessere Lesbarkeit
            message = message.replace(config.getPrefix(), "").trim();
        }

        // Removing the prefix from the rendered default and trimming the space left behind avoids
        // a doubled prefix, because this outer message is built by getMessage as well.
        player.sendMessage(config.getMessage("claims.entermsg.current", "{message}", message));
    }

    /**
     * Setzt oder löscht die Leave-Nachricht für einen Claim
     * Verwendung: /claim leavemsg <nachricht> oder /claim leavemsg clear
     */
    private void setLeaveMessage(Player player, String message) {
        // Same gate, clear words and lack of a length check as setEnterMessage, but it writes the
        // leave message.
        Claim claim = claimManager.getClaimAt(player.getLocation());

        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        if (!claim.getOwnerUUID().equals(player.getUniqueId()) && !player.hasPermission("horizonsclaims.admin")) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // Prüfe ob Nachricht gelöscht werden soll
        if (message.equalsIgnoreCase("clear") || message.equalsIgnoreCase("remove") || message.equalsIgnoreCase("reset")) {
            claim.setLeaveMessage(null);
            plugin.getDatabaseManager().saveClaim(claim);
            player.sendMessage(config.getMessage("claims.leavemsg.cleared"));
            return;
        }

        // Setze neue Nachricht
        claim.setLeaveMessage(message);
        plugin.getDatabaseManager().saveClaim(claim);
        player.sendMessage(config.getMessage("claims.leavemsg.set"));
    }

    /**
     * Zeigt die aktuelle Leave-Nachricht des Claims an
     */
    private void showLeaveMessage(Player player) {
        // Like showEnterMessage but for the leave message: no ownership check, and the default
        // leave template is used when none is set.
        Claim claim = claimManager.getClaimAt(player.getLocation());

        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        String message = claim.getLeaveMessage();
        if (message == null || message.isEmpty()) {
            // Zeige Standard-Nachricht
            message = config.getMessage("claims.leave-claim",
                "{claim}", claim.getDisplayName(),
                "{owner}", claim.getOwnerName());
            // Entferne Prefix für bessere Lesbarkeit
            message = message.replace(config.getPrefix(), "").trim();
        }

        player.sendMessage(config.getMessage("claims.leavemsg.current", "{message}", message));
    }

    /**
     * Erstellt einen Subclaim innerhalb eines existierenden Claims
     */
    private void createSubclaim(Player player) {
        // The first corner must have been stored earlier as the player's selection. The second
        // corner is the player's position when the command runs.
        if (!player.hasPermission("horizonsclaims.subclaim")) {
            player.sendMessage(config.getMessage("no-permission"));
            return;
        }

        if (!claimManager.hasSelection(player.getUniqueId())) {
            player.sendMessage(config.getMessage("claims.no-selection"));
            player.sendMessage(config.getMessage("subclaims.no-selection-hint"));
            return;
        }

        Location corner1 = claimManager.getSelection(player.getUniqueId());
        Location corner2 = player.getLocation();

        // A world mismatch is rejected before any claim lookup, so the bounds below always come
        // from one world.
        if (!corner1.getWorld().equals(corner2.getWorld())) {
            player.sendMessage(config.getMessage("claims.different-worlds"));
            return;
        }

        // Finde den Claim am ersten Punkt
        Claim parentClaim = claimManager.getClaimAt(corner1);

        // The parent is whichever claim getClaimAt returns for the first corner.
        if (parentClaim == null) {
            player.sendMessage(config.getMessage("claims.subclaim.no-parent"));
            return;
        }

        // Erlaube Owner, Spieler mit MANAGER-Rolle und Admins
        if (!parentClaim.getOwnerUUID().equals(player.getUniqueId()) &&
            !parentClaim.hasRoleAtLeast(player.getUniqueId(), ClaimRole.MANAGER) &&
            !player.hasPermission("horizonsclaims.admin")) {
            // Reached when the player is not the parent's owner, holds no role of MANAGER or
            // higher on it, and is not an admin.
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // Prüfe ob der zweite Punkt auch im selben Claim ist
        if (!parentClaim.contains(corner2)) {
            // The first corner lies in the parent because it was used to find it. With this check,
            // both corners of the rectangle are inside the parent.
            player.sendMessage(config.getMessage("claims.subclaim.outside-parent"));
            return;
        }

        // The corners are normalised so that min is at most max whichever order they were set in.
        // For example, X values 10 and 4 give minX 4 and maxX 10. Y is not used.
        int minX = Math.min(corner1.getBlockX(), corner2.getBlockX());
        int maxX = Math.max(corner1.getBlockX(), corner2.getBlockX());
        int minZ = Math.min(corner1.getBlockZ(), corner2.getBlockZ());
        int maxZ = Math.max(corner1.getBlockZ(), corner2.getBlockZ());

        // Prüfe Überschneidung mit anderen Subclaims des gleichen Parents
        for (Claim existing : claimManager.getAllClaims()) {
            // Only claims whose parent ID is this parent are compared. The scan goes over every
            // claim returned by getAllClaims.
            if (existing.getParentClaimId() == parentClaim.getId() &&
                existing.overlaps(corner1.getWorld().getName(), minX, minZ, maxX, maxZ)) {
                player.sendMessage(config.getMessage("claims.subclaim.overlaps"));
                return;
            }
        }

        // Erstelle Subclaim
        Claim subclaim = new Claim(player.getUniqueId(), player.getName(),
                                  corner1.getWorld().getName(), minX, minZ, maxX, maxZ);
        // The parent ID links the new claim to its parent. The creating player becomes its owner,
        // even when that player is a manager rather than the parent's owner.
        subclaim.setParentClaimId(parentClaim.getId());
        subclaim.setClaimName("Subclaim");

        // Indexing, clearing the selection and resetting the visualizer happen only when the save
        // succeeds. On failure, the selection stays for another attempt.
        if (plugin.getDatabaseManager().saveClaim(subclaim)) {
            claimManager.indexClaimPublic(subclaim);
            claimManager.clearSelection(player.getUniqueId());
            plugin.getVisualizer().cleanup(player);

            // The ID is read only after saveClaim has run.
            player.sendMessage(config.getMessage("claims.subclaim.created",
                "{id}", String.valueOf(subclaim.getId()),
                "{area}", String.valueOf(subclaim.getArea())));

            claimManager.visualizeClaim(player, subclaim);
        } else {
            player.sendMessage(config.getMessage("error.claim-save-failed"));
        }
    }

    /**
     * Listet alle Subclaims des aktuellen Claims auf
     */
    private void listSubclaims(Player player) {
        // If the player stands in a subclaim, its siblings are listed by using its parent. If that
        // parent ID resolves to nothing, the unknown-error message is sent.
        Claim claim = claimManager.getClaimAt(player.getLocation());

        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        // Wenn der aktuelle Claim ein Subclaim ist, nutze den Parent
        Claim parentClaim = claim;
        if (claim.isSubclaim()) {
            parentClaim = claimManager.getClaimById(claim.getParentClaimId());
            if (parentClaim == null) {
                player.sendMessage(config.getMessage("error.unknown"));
                return;
            }
        }

        // Finde alle Subclaims des Parent-Claims
        List<Claim> subclaims = new ArrayList<>();
        // Subclaims are found by scanning all claims and comparing the int parent ID with the
        // parent's ID.
        for (Claim c : claimManager.getAllClaims()) {
            if (c.getParentClaimId() == parentClaim.getId()) {
                subclaims.add(c);
            }
        }

        if (subclaims.isEmpty()) {
            player.sendMessage(config.getMessage("claims.subclaim.none"));
            return;
        }

        player.sendMessage(config.getMessage("claims.subclaim.list-header",
            "{claim}", parentClaim.getDisplayName(),
            "{count}", String.valueOf(subclaims.size())));

        for (Claim subclaim : subclaims) {
            player.sendMessage(config.getMessage("claims.subclaim.list-entry",
                "{id}", String.valueOf(subclaim.getId()),
                "{name}", subclaim.getDisplayName(),
                "{area}", String.valueOf(subclaim.getArea())));
        }
    }

    /**
     * Innere Klasse für Claim-Transfer-Anfragen
     */
    private static class ClaimTransferRequest {
        /**
         * Holds the Claim object as it was when offered. acceptTransfer fetches the current claim
         * by this object's ID rather than using it directly.
         */
        final Claim claim;
        /**
         * The player who made the offer. It is used to notify them and by cleanupPendingTransfers
         * to drop their offers.
         */
        final UUID fromPlayer;
        // The claim's owner when the offer was made (an admin may offer another's claim)
        final UUID ownerUUID;
        /**
         * Creation time in milliseconds, used only by isExpired.
         */
        final long timestamp;

        /**
         * The owner is captured at offer time, so acceptTransfer can refuse if ownership changed
         * in between.
         */
        ClaimTransferRequest(Claim claim, UUID fromPlayer) {
            this.claim = claim;
            this.fromPlayer = fromPlayer;
            this.ownerUUID = claim.getOwnerUUID();
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * An offer made at time t counts as expired at t + 60001 ms. The scheduled task in
         * transferClaim removes it after the same 60 seconds.
         */
        boolean isExpired() {
            // 60 Sekunden Timeout
            return System.currentTimeMillis() - timestamp > 60000L;
        }
    }

    /**
     * Überträgt einen Claim an einen anderen Spieler
     */
    private void transferClaim(Player player, String targetName) {
        // Transfers need their own permission in addition to the general use permission.
        if (!player.hasPermission("horizonsclaims.transfer")) {
            player.sendMessage(config.getMessage("no-permission"));
            return;
        }

        Claim claim = claimManager.getClaimAt(player.getLocation());

        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        // Prüfe Besitz
        if (!claim.getOwnerUUID().equals(player.getUniqueId()) && !player.hasPermission("horizonsclaims.admin")) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // Admin-Claims können nur von Admins übertragen werden
        if (claim.isAdminClaim() && !player.hasPermission("horizonsclaims.admin")) {
            // Admin claims can only be offered by players who hold the admin permission.
            player.sendMessage(config.getMessage("claims.transfer.admin-claim"));
            return;
        }

        // Subclaims können nicht separat übertragen werden
        if (claim.isSubclaim()) {
            // Only main claims can be transferred; subclaims are rejected here.
            player.sendMessage(config.getMessage("claims.transfer.subclaim"));
            return;
        }

        // Finde Ziel-Spieler
        @SuppressWarnings("deprecation")
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);

        // The player-not-found key here is "error.player-not-found", while trustPlayer and
        // kickPlayer use "player-not-found".
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            player.sendMessage(config.getMessage("error.player-not-found", "{player}", targetName));
            return;
        }

        // An offer to oneself is rejected before the online check.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(config.getMessage("claims.transfer.self"));
            return;
        }

        // The recipient must be online because they have to type accept or deny, and they get the
        // offer text right away.
        Player targetPlayer = target.getPlayer();
        if (targetPlayer == null || !targetPlayer.isOnline()) {
            player.sendMessage(config.getMessage("claims.transfer.offline", "{player}", targetName));
            return;
        }

        // Erstelle Transfer-Anfrage
        pendingTransfers.remove(target.getUniqueId()); // Remove old request if exists
        // put replaces any offer already waiting for this recipient, whoever made it, so each
        // recipient has at most one pending offer.
        pendingTransfers.put(target.getUniqueId(), new ClaimTransferRequest(claim, player.getUniqueId()));

        player.sendMessage(config.getMessage("claims.transfer.sent",
            "{player}", targetPlayer.getName(),
            "{claim}", claim.getDisplayName()));

        // The recipient gets the offer and then the instruction line, in that order.
        targetPlayer.sendMessage(config.getMessage("claims.transfer.received",
            "{player}", player.getName(),
            "{claim}", claim.getDisplayName()));
        // The instruction text comes from config; accept and deny are the subcommands that answer
        // it.
        targetPlayer.sendMessage(config.getMessage("claims.transfer.instructions"));

        // Auto-expire check
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Runs on the server's main thread after 60 × 20 = 1200 ticks, which is 60 seconds at
            // 20 ticks per second. The stored offer is removed only when it still refers to the
            // same claim ID.
            ClaimTransferRequest request = pendingTransfers.get(target.getUniqueId());
            if (request != null && request.claim.getId() == claim.getId()) {
                pendingTransfers.remove(target.getUniqueId());
                // Only the sender is told that the offer expired, and only if they are online.
                Player from = Bukkit.getPlayer(request.fromPlayer);
                if (from != null && from.isOnline()) {
                    from.sendMessage(config.getMessage("claims.transfer.expired"));
                }
            }
        }, 60 * 20L); // 60 seconds
    }

    /**
     * Akzeptiert eine Claim-Transfer-Anfrage
     */
    private void acceptTransfer(Player player) {
        // The offer is removed before it is checked, so an expired or invalid offer is still used
        // up and the player must get a new one.
        ClaimTransferRequest request = pendingTransfers.remove(player.getUniqueId());

        if (request == null || request.isExpired()) {
            player.sendMessage(config.getMessage("claims.transfer.no-pending"));
            return;
        }

        Claim claim = request.claim;

        // The claim must still exist and belong to the owner it had when offered
        Claim currentClaim = claimManager.getClaimById(claim.getId());
        // The claim is fetched again by ID. It must still exist and have the owner recorded at
        // offer time. For example, if the owner gave it to someone else in the meantime, the offer
        // fails.
        if (currentClaim == null || !currentClaim.getOwnerUUID().equals(request.ownerUUID)) {
            player.sendMessage(config.getMessage("claims.transfer.invalid"));
            return;
        }

        // Übertrage Besitz
        Player fromPlayer = Bukkit.getPlayer(request.fromPlayer);
        // The sender's name comes from the online player if possible, otherwise from the offline
        // lookup.
        String fromName = fromPlayer != null ? fromPlayer.getName() :
            Bukkit.getOfflinePlayer(request.fromPlayer).getName();

        // The owner is set first, then the owner index is updated, then the claim is saved, so
        // owner-based lookups see the new owner as soon as this returns.
        currentClaim.setOwner(player.getUniqueId(), player.getName());
        claimManager.reindexOwner(currentClaim);
        plugin.getDatabaseManager().saveClaim(currentClaim);

        player.sendMessage(config.getMessage("claims.transfer.accepted",
            "{claim}", currentClaim.getDisplayName(),
            "{player}", fromName));

        // The sender is told the transfer completed only if they are online.
        if (fromPlayer != null && fromPlayer.isOnline()) {
            fromPlayer.sendMessage(config.getMessage("claims.transfer.completed",
                "{claim}", currentClaim.getDisplayName(),
                "{player}", player.getName()));
        }
    }

    /**
     * Lehnt eine Claim-Transfer-Anfrage ab
     */
    private void denyTransfer(Player player) {
        // The offer is removed without an expiry check, so an offer older than 60 seconds that has
        // not been removed yet can still be denied and the sender told.
        ClaimTransferRequest request = pendingTransfers.remove(player.getUniqueId());

        if (request == null) {
            player.sendMessage(config.getMessage("claims.transfer.no-pending"));
            return;
        }

        player.sendMessage(config.getMessage("claims.transfer.denied"));

        Player fromPlayer = Bukkit.getPlayer(request.fromPlayer);
        if (fromPlayer != null && fromPlayer.isOnline()) {
            fromPlayer.sendMessage(config.getMessage("claims.transfer.rejected",
                "{player}", player.getName()));
        }
    }

    /**
     * Bannt einen Spieler von einem Claim
     */
    private void banPlayer(Player player, String targetName) {
        // Allowed for the owner, admins, or players with the MANAGE_TRUST flag on this claim.
        Claim claim = claimManager.getClaimAt(player.getLocation());

        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        // Prüfe ob Spieler Owner, Admin oder Trusted mit MANAGE_TRUST-Recht ist
        if (!claim.getOwnerUUID().equals(player.getUniqueId()) && !player.hasPermission("horizonsclaims.admin") &&
            !claim.hasFlag(player.getUniqueId(), ClaimFlag.MANAGE_TRUST)) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // There is no check that the player was ever seen, so any name can be banned by the UUID
        // it resolves to.
        @SuppressWarnings("deprecation")
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);

        // Owner kann nicht gebannt werden
        if (target.getUniqueId().equals(claim.getOwnerUUID())) {
            player.sendMessage(config.getMessage("claims.cannot-ban-owner"));
            return;
        }

        // Kann sich nicht selbst bannen
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(config.getMessage("claims.cannot-ban-self"));
            return;
        }

        // Prüfe ob bereits gebannt
        if (claim.isBanned(target.getUniqueId())) {
            player.sendMessage(config.getMessage("claims.already-banned", "{player}", targetName));
            return;
        }

        // Banne Spieler
        claim.banPlayer(target.getUniqueId());
        // The ban is saved before any teleport, so it stays in place even if moving the player
        // does not happen.
        plugin.getDatabaseManager().saveClaim(claim);

        player.sendMessage(config.getMessage("claims.player-banned", "{player}", targetName));

        // Wenn Spieler online ist, informiere ihn und teleportiere ihn raus
        Player onlineTarget = target.getPlayer();
        // An online target is teleported out only if they are inside the claim at that moment. The
        // ban message is sent to them in both cases.
        if (onlineTarget != null && onlineTarget.isOnline()) {
            if (claim.contains(onlineTarget.getLocation())) {
                kickPlayerFromClaim(onlineTarget, claim);
            }
            onlineTarget.sendMessage(config.getMessage("claims.you-were-banned",
                "{claim}", claim.getDisplayName(),
                "{player}", player.getName()));
        }
    }

    /**
     * Entbannt einen Spieler von einem Claim
     */
    private void unbanPlayer(Player player, String targetName) {
        // Same permission gate as banPlayer. Only a player who is banned can be unbanned, so
        // unknown names end at the not-banned message.
        Claim claim = claimManager.getClaimAt(player.getLocation());

        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        // Prüfe ob Spieler Owner, Admin oder Trusted mit MANAGE_TRUST-Recht ist
        if (!claim.getOwnerUUID().equals(player.getUniqueId()) && !player.hasPermission("horizonsclaims.admin") &&
            !claim.hasFlag(player.getUniqueId(), ClaimFlag.MANAGE_TRUST)) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        @SuppressWarnings("deprecation")
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);

        // The ban set is checked by the resolved UUID, so the typed name has to resolve to the
        // same UUID that was banned.
        if (!claim.isBanned(target.getUniqueId())) {
            player.sendMessage(config.getMessage("claims.not-banned", "{player}", targetName));
            return;
        }

        // Entbanne Spieler
        claim.unbanPlayer(target.getUniqueId());
        // The unban is saved before the online target is told.
        plugin.getDatabaseManager().saveClaim(claim);

        player.sendMessage(config.getMessage("claims.player-unbanned", "{player}", targetName));

        // Wenn Spieler online ist, informiere ihn
        Player onlineTarget = target.getPlayer();
        if (onlineTarget != null && onlineTarget.isOnline()) {
            onlineTarget.sendMessage(config.getMessage("claims.you-were-unbanned",
                "{claim}", claim.getDisplayName(),
                "{player}", player.getName()));
        }
    }

    /**
     * Kickt einen Spieler aus dem Claim
     */
    private void kickPlayer(Player player, String targetName) {
        // Same permission gate as banPlayer. The target must be online and inside the claim;
        // nothing is saved, so the player can walk back in.
        Claim claim = claimManager.getClaimAt(player.getLocation());

        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        // Prüfe ob Spieler Owner, Admin oder Trusted mit MANAGE_TRUST-Recht ist
        if (!claim.getOwnerUUID().equals(player.getUniqueId()) && !player.hasPermission("horizonsclaims.admin") &&
            !claim.hasFlag(player.getUniqueId(), ClaimFlag.MANAGE_TRUST)) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // Only online players can be kicked, so an offline name ends at player-not-found.
        Player target = Bukkit.getPlayer(targetName);
        if (target == null || !target.isOnline()) {
            player.sendMessage(config.getMessage("player-not-found", "{player}", targetName));
            return;
        }

        // Owner kann nicht gekickt werden
        if (target.getUniqueId().equals(claim.getOwnerUUID())) {
            player.sendMessage(config.getMessage("claims.cannot-kick-owner"));
            return;
        }

        // Kann sich nicht selbst kicken
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(config.getMessage("claims.cannot-kick-self"));
            return;
        }

        // Prüfe ob Spieler im Claim ist
        if (!claim.contains(target.getLocation())) {
            player.sendMessage(config.getMessage("claims.player-not-in-claim", "{player}", targetName));
            return;
        }

        // Kicke Spieler
        kickPlayerFromClaim(target, claim);

        // Both sides are messaged after the teleport has been issued.
        player.sendMessage(config.getMessage("claims.player-kicked", "{player}", targetName));
        target.sendMessage(config.getMessage("claims.you-were-kicked",
            "{claim}", claim.getDisplayName(),
            "{player}", player.getName()));
    }

    /**
     * Teleportiert einen Spieler aus dem Claim
     */
    private void kickPlayerFromClaim(Player target, Claim claim) {
        // If no spot outside the claim is found, the player is sent to the world's spawn location.
        Location safeLoc = findSafeLocationOutsideClaim(claim, target.getLocation());
        if (safeLoc != null) {
            target.teleport(safeLoc);
        } else {
            // Fallback: Teleportiere zum Spawn
            target.teleport(target.getWorld().getSpawnLocation());
        }
    }

    /**
     * Findet eine sichere Location außerhalb des Claims
     */
    private Location findSafeLocationOutsideClaim(Claim claim, Location playerLoc) {
        // Returns null when the location has no world, and the caller then falls back to the world
        // spawn.
        World world = playerLoc.getWorld();
        if (world == null) return null;

        // The direction pairs are tried in this order: +Z, +X, −Z, −X.
        int[] dx = {0, 1, 0, -1};
        int[] dz = {1, 0, -1, 0};

        // Versuche in alle 4 Richtungen zu teleportieren
        for (int i = 0; i < 4; i++) {
            int checkX = playerLoc.getBlockX();
            int checkZ = playerLoc.getBlockZ();

            // Steps 1 to 99 blocks along one direction and returns the first point that is not in
            // the claim. For example, a player at z=10 in a claim that ends at z=15 gets z=16 at
            // step 6 in the +Z direction.
            for (int dist = 1; dist < 100; dist++) {
                checkX = playerLoc.getBlockX() + (dx[i] * dist);
                checkZ = playerLoc.getBlockZ() + (dz[i] * dist);

                // The candidate is the block centre (+0.5) at the player's current height, and it
                // is tested only for being outside the claim.
                Location checkLoc = new Location(world, checkX + 0.5, playerLoc.getY(), checkZ + 0.5);
                if (!claim.contains(checkLoc)) {
                    // Setze auf den Block über dem höchsten Block
                    int safeY = world.getHighestBlockYAt(checkX, checkZ) + 1;
                    // Y becomes one above the highest block in that column, so the player lands on
                    // top of it, with their facing direction kept.
                    return new Location(world, checkX + 0.5, safeY, checkZ + 0.5,
                        playerLoc.getYaw(), playerLoc.getPitch());
                }
            }
        }

        // Null when all four directions stay inside the claim for 99 blocks, for example when the
        // player is more than 99 blocks from every edge along both axes.
        return null;
    }

    /**
     * Setzt den Spawnpunkt für einen Claim
     */
    private void setClaimSpawn(Player player) {
        // The claim is the one at the player's position, so the stored spawn lies where the player
        // stands inside it. The full location is stored, facing direction included.
        Claim claim = claimManager.getClaimAt(player.getLocation());

        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        if (!claim.getOwnerUUID().equals(player.getUniqueId()) && !player.hasPermission("horizonsclaims.admin")) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // Nimm aktuelle Position als Spawn
        claim.setSpawnLocation(player.getLocation());
        // The spawn is saved right away, before the confirmation message.
        plugin.getDatabaseManager().saveClaim(claim);

        player.sendMessage(config.getMessage("claims.spawn-set"));
    }

    /**
     * Merged benachbarte Claims zusammen
     */
    private void mergeClaim(Player player) {
        // Finde aktuellen Claim des Spielers
        Claim currentClaim = claimManager.getClaimAt(player.getLocation());
        // Only the owner or an admin may merge, and the claim to merge into is the one the player
        // stands in.
        if (currentClaim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        // Prüfe Besitz
        if (!currentClaim.getOwnerUUID().equals(player.getUniqueId()) && !player.hasPermission("horizonsclaims.admin")) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }

        // Finde benachbarte, eigene Claims
        List<Claim> adjacentClaims = findAdjacentClaims(currentClaim, player.getUniqueId());

        // With no neighbour that counts as adjacent, nothing changes and the player is told.
        if (adjacentClaims.isEmpty()) {
            player.sendMessage(config.getMessage("claims.merge.no-adjacent"));
            return;
        }

        // An automatic merge happens only with exactly one neighbour. With several, the candidates
        // are listed and the hint is sent, and no argument choosing one is read here.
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
     * Findet benachbarte Claims des gleichen Besitzers
     */
    private List<Claim> findAdjacentClaims(Claim claim, UUID ownerUUID) {
        // The candidates come from getPlayerClaims for the given UUID, which mergeClaim passes as
        // the player's own. When an admin acts on another's claim, the neighbours are therefore
        // taken from the admin's own claims.
        List<Claim> adjacent = new ArrayList<>();

        for (Claim other : claimManager.getPlayerClaims(ownerUUID)) {
            // Skip same claim, subclaims, or different worlds
            if (other.getId() == claim.getId() || other.isSubclaim() || claim.isSubclaim()) continue;
            // Claims in other worlds are skipped before the bounds are compared.
            if (!other.getWorldName().equals(claim.getWorldName())) continue;

            // Prüfe ob benachbart oder an der Kante berührend
            if (areClaimsAdjacent(claim, other)) {
                // Neighbours are collected in getPlayerClaims order, which is the order mergeClaim
                // lists them.
                adjacent.add(other);
            }
        }

        return adjacent;
    }

    /**
     * Prüft ob zwei Claims benachbart sind
     */
    private boolean areClaimsAdjacent(Claim a, Claim b) {
        // Horizontal adjacent (entlang X-Achse)
        if ((a.getMaxX() + 1 == b.getMinX() || a.getMaxX() == b.getMinX())) {
            // Along X, b counts as touching when its min edge is one past a's max edge or the same
            // coordinate, and their Z ranges overlap. For example, a x 0..9 and b x 10..19 with
            // both at z 0..9 are adjacent.
            if (rangesOverlap(a.getMinZ(), a.getMaxZ(), b.getMinZ(), b.getMaxZ())) {
                return true;
            }
        }
        // This is the mirror case where b lies on a's low-X side. A b at x 10..19 but z 20..29
        // fails because the Z ranges do not overlap.
        if ((a.getMinX() - 1 == b.getMaxX() || a.getMinX() == b.getMaxX())) {
            if (rangesOverlap(a.getMinZ(), a.getMaxZ(), b.getMinZ(), b.getMaxZ())) {
                return true;
            }
        }

        // Vertical adjacent (entlang Z-Achse)
        if ((a.getMaxZ() + 1 == b.getMinZ() || a.getMaxZ() == b.getMinZ())) {
            // The same test along Z: b starts one past or at a's max Z, and the X ranges must
            // overlap.
            if (rangesOverlap(a.getMinX(), a.getMaxX(), b.getMinX(), b.getMaxX())) {
                return true;
            }
        }
        // The mirror case along Z, with b on a's low-Z side.
        if ((a.getMinZ() - 1 == b.getMaxZ() || a.getMinZ() == b.getMaxZ())) {
            if (rangesOverlap(a.getMinX(), a.getMaxX(), b.getMinX(), b.getMaxX())) {
                return true;
            }
        }

        // Claims that touch only at a corner diagonally, or that are further apart, are not
        // adjacent.
        return false;
    }

    /**
     * Prüft ob zwei Bereiche sich überlappen
     */
    private boolean rangesOverlap(int aMin, int aMax, int bMin, int bMax) {
        // The range test is inclusive: 0..9 and 9..20 overlap, but 0..9 and 10..20 do not.
        return aMin <= bMax && bMin <= aMax;
    }

    /**
     * Führt den eigentlichen Merge durch
     */
    private void performMerge(Player player, Claim primary, Claim secondary) {
        // Erstelle neuen Bounding-Box für beide Claims
        int newMinX = Math.min(primary.getMinX(), secondary.getMinX());
        // The result is the bounding box of both claims. For example, x 0..9/z 0..9 and x 10..19/z
        // 5..14 give x 0..19/z 0..14, which includes corners that lie in neither claim.
        int newMinZ = Math.min(primary.getMinZ(), secondary.getMinZ());
        int newMaxX = Math.max(primary.getMaxX(), secondary.getMaxX());
        int newMaxZ = Math.max(primary.getMaxZ(), secondary.getMaxZ());

        // Prüfe ob resultierender Claim die Max-Größe nicht überschreitet
        int newWidth = newMaxX - newMinX + 1;
        // The sizes are inclusive block counts. The example above gives a width of 20 and a length
        // of 15.
        int newLength = newMaxZ - newMinZ + 1;

        // Only the maximum size is checked, because the bounding box is never smaller than either
        // claim. The check happens before anything is charged.
        if (newWidth > config.getMaxClaimWidth() || newLength > config.getMaxClaimLength()) {
            player.sendMessage(config.getMessage("claims.too-large",
                "{max-width}", String.valueOf(config.getMaxClaimWidth()),
                "{max-length}", String.valueOf(config.getMaxClaimLength())));
            return;
        }

        // The land in neither claim must be free and is paid for as an expansion
        ClaimManager.ExpandClaimError error = claimManager.chargeMerge(player, primary, secondary, newMinX, newMinZ, newMaxX, newMaxZ);
        // A null error means chargeMerge accepted the merge. Any error is shown with the same
        // messages as expand and shrink.
        if (error != null) {
            handleExpandError(player, error);
            return;
        }

        // Behalte den primären Claim und dehne ihn aus
        primary.setBounds(newMinX, newMinZ, newMaxX, newMaxZ);

        // Übertrage Trusted-Spieler vom sekundären Claim
        for (Map.Entry<UUID, ClaimRole> entry : secondary.getAllPlayerRoles().entrySet()) {
            // A player who already has a role on the primary claim keeps it. Roles from the
            // secondary claim are only added for players who have none there.
            if (!primary.getAllPlayerRoles().containsKey(entry.getKey())) {
                primary.setPlayerRole(entry.getKey(), entry.getValue());
            }
        }

        // Speichere primären Claim
        plugin.getDatabaseManager().saveClaim(primary);
        // The bounds and the trusted players are saved through two separate calls, both before the
        // secondary claim is deleted.
        plugin.getDatabaseManager().saveTrustedPlayers(primary);

        // Lösche sekundären Claim
        claimManager.deleteClaim(secondary);
        // The primary claim is indexed again after the secondary one is removed, so the index
        // reflects the new bounds.
        claimManager.indexClaimPublic(primary);

        // The area reported is the primary claim's area after its bounds were set to the bounding
        // box.
        player.sendMessage(config.getMessage("claims.merge.success",
            "{area}", String.valueOf(primary.getArea())));

        claimManager.visualizeClaim(player, primary);
    }

    /**
     * Each help line is read with getMessageNoPrefix, so the lines are shown without the message
     * prefix. Only the keys listed here are shown, so some subcommands have no help line.
     */
    private void showHelp(Player player) {
        player.sendMessage(config.getMessageNoPrefix("help.header"));
        player.sendMessage(config.getMessageNoPrefix("help.tool"));
        player.sendMessage(config.getMessageNoPrefix("help.list"));
        player.sendMessage(config.getMessageNoPrefix("help.info"));
        player.sendMessage(config.getMessageNoPrefix("help.blocks"));
        player.sendMessage(config.getMessageNoPrefix("help.expand"));
        player.sendMessage(config.getMessageNoPrefix("help.shrink"));
        player.sendMessage(config.getMessageNoPrefix("help.trust"));
        player.sendMessage(config.getMessageNoPrefix("help.untrust"));
        player.sendMessage(config.getMessageNoPrefix("help.tp"));
        player.sendMessage(config.getMessageNoPrefix("help.name"));
        player.sendMessage(config.getMessageNoPrefix("help.entermsg"));
        player.sendMessage(config.getMessageNoPrefix("help.delete"));
        player.sendMessage(config.getMessageNoPrefix("help.subclaim"));
        player.sendMessage(config.getMessageNoPrefix("help.transfer"));
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Subcommands are matched by prefix against the lowercased input, so "Tr" suggests "trust"
        // and "transfer".
        if (args.length == 1) {
            return SUBCOMMANDS.stream()
                .filter(s -> s.startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }

        // Second-argument suggestions depend on the subcommand; anything not handled below falls
        // through to the empty list.
        if (args.length == 2) {
            String subCommand = args[0].toLowerCase();

            // Names are suggested only from online players, including for untrust and unban, whose
            // targets may be offline.
            if (subCommand.equals("trust") || subCommand.equals("untrust") ||
                subCommand.equals("tp") || subCommand.equals("teleport") ||
                subCommand.equals("transfer") || subCommand.equals("ban") ||
                subCommand.equals("unban") || subCommand.equals("kick")) {
                return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
            }

            // Direction words are offered for expand and shrink. ClaimManager decides which of
            // them it accepts.
            if (subCommand.equals("expand") || subCommand.equals("shrink")) {
                return Arrays.asList("north", "south", "east", "west", "all").stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
            }

            // Only "clear" is suggested, although "remove" and "reset" also clear the name or
            // message.
            if (subCommand.equals("name") || subCommand.equals("entermsg") || subCommand.equals("leavemsg")) {
                return Arrays.asList("clear").stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
            }
        }

        if (args.length == 3) {
            String subCommand = args[0].toLowerCase();
            if (subCommand.equals("expand") || subCommand.equals("shrink")) {
                // Preset amounts are matched by prefix on the raw input, which needs no
                // lowercasing because the values are digits.
                return Arrays.asList("1", "5", "10", "25", "50", "100").stream()
                    .filter(s -> s.startsWith(args[2]))
                    .collect(Collectors.toList());
            }
        }

        // An empty list rather than null; Bukkit would fill in online player names for a null
        // return, so this shows no suggestions at all.
        return new ArrayList<>();
    }
}
