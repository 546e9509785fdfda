/*
 * Handles the claims admin command. onCommand checks the admin permission, lowercases the first
 * argument and hands off to one private handler per subcommand. onTabComplete suggests
 * subcommands, player names, world names, block amounts, flags and flag values based on argument
 * position. Handlers that act on the claim the admin stands in need a Player and find that claim
 * with ClaimManager.getClaimAt; the block and list handlers resolve an OfflinePlayer by name and
 * also work for offline targets. Changes are saved through DatabaseManager or ClaimManager and
 * reported with config messages, and wilderness subcommands edit per-world flag values held by
 * WildernessManager.
 */
package de.jalvinix.claims.commands;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.managers.ClaimManager;
import de.jalvinix.claims.managers.ConfigManager;
import de.jalvinix.claims.managers.DatabaseManager;
import de.jalvinix.claims.managers.WildernessManager;
import de.jalvinix.claims.models.Claim;
import de.jalvinix.claims.models.ClaimFlag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

public class ClaimAdminCommand implements CommandExecutor, TabCompleter {

    private final HorizonsClaims plugin;
    private final ConfigManager config;
    private final ClaimManager claimManager;

    /**
     * These are the first-argument candidates for tab completion, in the same order as the help
     * lines. The alias wild is accepted by onCommand but is not offered here.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "reload", "delete", "deleteall", "list", "info",
            "giveblocks", "setblocks", "transfer", "adminclaim", "setadmin", "expire", "wilderness"
    );

    /**
     * config and claimManager are read once, here, so both must already exist on the plugin when
     * this executor is built. The database, wilderness, visualizer and expiration managers are
     * fetched from the plugin on each use instead.
     */
    public ClaimAdminCommand(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.claimManager = plugin.getClaimManager();
    }

    /**
     * This always returns true, so Bukkit never falls back to the command's usage text, and every
     * error goes out as a config message. The permission check runs before any argument is read,
     * so a sender without it only ever sees no-permission.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("horizonsclaims.admin")) {
            sender.sendMessage(config.getMessage("no-permission"));
            return true;
        }

        if (args.length == 0) {
            showAdminHelp(sender);
            return true;
        }

        // Only the subcommand is case-folded here. Later arguments are passed on exactly as typed,
        // and each handler decides its own casing.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "reload":
                reloadConfig(sender);
                break;

            case "delete":
                // delete, info, transfer, adminclaim and setadmin depend on the sender's position,
                // so console senders are refused before the cast to Player.
                if (!(sender instanceof Player)) { sender.sendMessage(config.getMessage("player-only")); break; }
                deleteClaimAdmin((Player) sender);
                break;

            case "deleteall":
                // Argument counts are checked before indexing, so a short command gets its usage
                // message instead of an ArrayIndexOutOfBoundsException.
                if (args.length < 2) { sender.sendMessage(config.getMessage("usage.admin-deleteall")); break; }
                deleteAllClaims(sender, args[1]);
                break;

            case "list":
                // With no name, every claim is listed up to a cap. With a name, all of that
                // player's claims are listed.
                if (args.length < 2) {
                    listAllClaims(sender);
                } else {
                    listPlayerClaims(sender, args[1]);
                }
                break;

            case "info":
                if (!(sender instanceof Player)) { sender.sendMessage(config.getMessage("player-only")); break; }
                showClaimInfoAdmin((Player) sender);
                break;

            case "giveblocks":
                if (args.length < 3) { sender.sendMessage(config.getMessage("usage.admin-giveblocks")); break; }
                giveClaimBlocks(sender, args[1], args[2]);
                break;

            case "setblocks":
                if (args.length < 3) { sender.sendMessage(config.getMessage("usage.admin-setblocks")); break; }
                setClaimBlocks(sender, args[1], args[2]);
                break;

            case "transfer":
                if (!(sender instanceof Player)) { sender.sendMessage(config.getMessage("player-only")); break; }
                // The player check runs first, so a console sender gets player-only even when the
                // name is missing.
                if (args.length < 2) { sender.sendMessage(config.getMessage("usage.admin-transfer")); break; }
                transferClaimAdmin((Player) sender, args[1]);
                break;

            case "adminclaim":
                if (!(sender instanceof Player)) { sender.sendMessage(config.getMessage("player-only")); break; }
                createAdminClaim((Player) sender);
                break;

            case "setadmin":
                if (!(sender instanceof Player)) { sender.sendMessage(config.getMessage("player-only")); break; }
                toggleAdminClaim((Player) sender);
                break;

            case "expire":
                forceExpireCheck(sender);
                break;

            case "wilderness":
            case "wild":
                handleWilderness(sender, args);
                break;

            // An unknown subcommand shows the same help as an empty command.
            default:
                showAdminHelp(sender);
                break;
        }

        return true;
    }

    /**
     * Adds a positive amount to a player's bonus claim blocks. A target that has neither played
     * before nor is online is refused, so only names the server has seen are accepted.
     */
    private void giveClaimBlocks(CommandSender sender, String playerName, String amountStr) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage(config.getMessage("player-not-found", "{player}", playerName));
            return;
        }

        int amount;
        try {
            amount = Integer.parseInt(amountStr);
            // Zero and negative values go through the same catch as unparsable text or values
            // outside the int range. For example, 0, -50, abc and 99999999999 all give
            // invalid-amount, while 250 passes.
            if (amount <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            sender.sendMessage(config.getMessage("error.invalid-amount"));
            return;
        }

        // Use DatabaseManager directly so offline players are covered too
        if (plugin.getDatabaseManager().addBonusClaimBlocks(target.getUniqueId(), amount)) {
            sender.sendMessage(config.getMessage("claimblocks.given",
                    "{amount}", String.valueOf(amount),
                    "{player}", target.getName()));

            // Notify target if online
            if (target.isOnline()) {
                // Console senders appear as Server in the recipient's message. The cast of target
                // to Player relies on getOfflinePlayer returning the online Player object when
                // that player is online.
                String fromName = sender instanceof Player ? ((Player) sender).getName() : "Server";
                ((Player) target).sendMessage(config.getMessage("claimblocks.received",
                        "{amount}", String.valueOf(amount),
                        "{from}", fromName));
            }
        } else {
            sender.sendMessage(config.getMessage("error.database"));
        }
    }

    /**
     * Overwrites a known player's stored claim blocks through DatabaseManager, so it also works
     * for offline players. Unlike giveblocks, it sends no message to the target.
     */
    private void setClaimBlocks(CommandSender sender, String playerName, String amountStr) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage(config.getMessage("player-not-found", "{player}", playerName));
            return;
        }

        int amount;
        try {
            amount = Integer.parseInt(amountStr);
            // Unlike giveblocks, 0 is accepted here so a total can be set to nothing. Input such
            // as -1 or non-numeric text still gives invalid-amount.
            if (amount < 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            sender.sendMessage(config.getMessage("error.invalid-amount"));
            return;
        }

        if (plugin.getDatabaseManager().setClaimBlocks(target.getUniqueId(), amount)) {
            sender.sendMessage(config.getMessage("claimblocks.set",
                    "{amount}", String.valueOf(amount),
                    "{player}", target.getName()));
        } else {
            sender.sendMessage(config.getMessage("error.database"));
        }
    }

    /**
     * Reloads config first, then claims, then wilderness, so the later reloads see the new
     * settings. An exception in any step skips the steps after it, so config can end up reloaded
     * while claims are not; the admin gets reload-error and the log gets the message and stack
     * trace.
     */
    private void reloadConfig(CommandSender sender) {
        sender.sendMessage(config.getMessage("admin.reloading"));

        try {
            config.reload();
            claimManager.reloadAllClaims();
            // Reload wilderness as well
            plugin.getWildernessManager().reload();
            sender.sendMessage(config.getMessage("admin.reloaded"));
        } catch (Exception e) {
            sender.sendMessage(config.getMessage("admin.reload-error"));
            plugin.getLogger().severe("Error during reload: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Gives the claim at the admin's position to another known player. The old owner's name and
     * UUID are captured before setOwner so they can be used in messages and restored if the save
     * fails.
     */
    private void transferClaimAdmin(Player admin, String newOwnerName) {
        Claim claim = claimManager.getClaimAt(admin.getLocation());

        if (claim == null) {
            admin.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        OfflinePlayer newOwner = Bukkit.getOfflinePlayer(newOwnerName);
        if (!newOwner.hasPlayedBefore() && !newOwner.isOnline()) {
            admin.sendMessage(config.getMessage("player-not-found", "{player}", newOwnerName));
            return;
        }

        // Transferring to the current owner is refused before anything changes, so nothing is
        // saved and no one is notified.
        if (claim.getOwnerUUID().equals(newOwner.getUniqueId())) {
            admin.sendMessage(config.getMessage("admin.transfer.already-owner", "{player}", newOwnerName));
            return;
        }

        String oldOwnerName = claim.getOwnerName();
        UUID oldOwnerUUID = claim.getOwnerUUID();

        claim.setOwner(newOwner.getUniqueId(), newOwner.getName());

        DatabaseManager database = plugin.getDatabaseManager();
        // The owner is changed in memory first and then saved. Only a successful save leads to the
        // success message and the notifications.
        if (database.saveClaim(claim)) {
            admin.sendMessage(config.getMessage("admin.transfer.success",
                    "{old_owner}", oldOwnerName, "{new_owner}", newOwner.getName()));

            // Notify old owner if online
            Player oldOwnerPlayer = Bukkit.getPlayer(oldOwnerUUID);
            // Bukkit.getPlayer by UUID returns null for an offline old owner, so only an online
            // old owner is told.
            if (oldOwnerPlayer != null) {
                oldOwnerPlayer.sendMessage(config.getMessage("admin.transfer.notify-old",
                        "{claim}", claim.getDisplayName(),
                        "{new_owner}", newOwner.getName(),
                        "{admin}", admin.getName()));
            }

            // Notify new owner if online
            if (newOwner.isOnline()) {
                // The cast relies on getOfflinePlayer handing back the Player object, which the
                // isOnline check above guarantees for this branch.
                Player newOwnerPlayer = (Player) newOwner;
                newOwnerPlayer.sendMessage(config.getMessage("admin.transfer.notify-new",
                        "{claim}", claim.getDisplayName(),
                        "{old_owner}", oldOwnerName,
                        "{admin}", admin.getName()));
            }
        } else {
            // When the save fails, the in-memory owner is set back, so memory matches the stored
            // record again.
            claim.setOwner(oldOwnerUUID, oldOwnerName);
            admin.sendMessage(config.getMessage("error.database"));
        }
        // reindexOwner runs after either outcome, so ClaimManager is refreshed with whichever
        // owner the claim ends up with: the new owner on success, the restored owner on failure.
        claimManager.reindexOwner(claim);
    }

    /**
     * Deletes the claim at the admin's position whoever owns it. The owner name is read before
     * deleteClaim so it is still available for the confirmation.
     */
    private void deleteClaimAdmin(Player player) {
        Claim claim = claimManager.getClaimAt(player.getLocation());

        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        String ownerName = claim.getOwnerName();

        if (claimManager.deleteClaim(claim)) {
            player.sendMessage(config.getMessage("admin.claim-deleted", "{owner}", ownerName));
        } else {
            player.sendMessage(config.getMessage("error.database"));
        }
    }

    /**
     * Deletes every claim of a known player one at a time, using the list ClaimManager returns
     * before the loop starts.
     */
    private void deleteAllClaims(CommandSender sender, String playerName) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);

        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage(config.getMessage("player-not-found", "{player}", playerName));
            return;
        }

        List<Claim> claims = claimManager.getPlayerClaims(target.getUniqueId());

        if (claims.isEmpty()) {
            sender.sendMessage(config.getMessage("admin.player-no-claims", "{player}", playerName));
            return;
        }

        // Only deletions that deleteClaim reports as successful are counted. If 4 claims are found
        // and one fails, the message says 3.
        int deleted = 0;
        for (Claim claim : claims) {
            if (claimManager.deleteClaim(claim)) {
                deleted++;
            }
        }

        sender.sendMessage(config.getMessage("admin.claims-deleted",
                "{count}", String.valueOf(deleted), "{player}", playerName));
    }

    /**
     * The header shows the full number of claims, and at most 20 entries follow in the
     * collection's iteration order.
     */
    private void listAllClaims(CommandSender sender) {
        Collection<Claim> claims = claimManager.getAllClaims();

        if (claims.isEmpty()) {
            sender.sendMessage(config.getMessage("admin.no-claims"));
            return;
        }

        sender.sendMessage(config.getMessage("admin.claims-list.header", "{count}", String.valueOf(claims.size())));

        int shown = 0;
        for (Claim claim : claims) {
            // The cap is checked at the start of each pass, so the more line only appears when a
            // 21st claim exists. With 27 claims, 20 entries are sent and then remaining 7; with
            // exactly 20, the loop ends without the more line.
            if (shown >= 20) {
                sender.sendMessage(config.getMessage("admin.claims-list.more",
                        "{remaining}", String.valueOf(claims.size() - 20)));
                break;
            }
            sender.sendMessage(config.getMessage("admin.claims-list.entry",
                    "{id}", String.valueOf(claim.getId()),
                    "{owner}", claim.getOwnerName(),
                    "{world}", claim.getWorldName(),
                    "{area}", String.valueOf(claim.getArea())));
            shown++;
        }
    }

    /**
     * Unlike the global list, this shows every claim with no cap. Each entry uses the claim's
     * minimum x and z as its position.
     */
    private void listPlayerClaims(CommandSender sender, String playerName) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);

        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage(config.getMessage("player-not-found", "{player}", playerName));
            return;
        }

        List<Claim> claims = claimManager.getPlayerClaims(target.getUniqueId());

        if (claims.isEmpty()) {
            sender.sendMessage(config.getMessage("admin.player-no-claims", "{player}", playerName));
            return;
        }

        sender.sendMessage(config.getMessage("admin.player-claims.header",
                "{player}", playerName, "{count}", String.valueOf(claims.size())));

        for (Claim claim : claims) {
            sender.sendMessage(config.getMessage("admin.player-claims.entry",
                    "{id}", String.valueOf(claim.getId()),
                    "{world}", claim.getWorldName(),
                    "{x}", String.valueOf(claim.getMinX()),
                    "{z}", String.valueOf(claim.getMinZ()),
                    "{area}", String.valueOf(claim.getArea())));
        }
    }

    /**
     * Sends the claim's id, owner name and UUID, world, minimum and maximum corners, size and
     * creation time, then the trusted list. Finally it calls visualizeClaim for the admin.
     */
    private void showClaimInfoAdmin(Player player) {
        Claim claim = claimManager.getClaimAt(player.getLocation());

        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        player.sendMessage(config.getMessage("admin.claim-info.header"));
        player.sendMessage(config.getMessage("admin.claim-info.id", "{id}", String.valueOf(claim.getId())));
        player.sendMessage(config.getMessage("admin.claim-info.owner",
                "{name}", claim.getOwnerName(), "{uuid}", claim.getOwnerUUID().toString()));
        player.sendMessage(config.getMessage("admin.claim-info.world", "{world}", claim.getWorldName()));
        player.sendMessage(config.getMessage("admin.claim-info.bounds",
                "{x1}", String.valueOf(claim.getMinX()),
                "{z1}", String.valueOf(claim.getMinZ()),
                "{x2}", String.valueOf(claim.getMaxX()),
                "{z2}", String.valueOf(claim.getMaxZ())));
        player.sendMessage(config.getMessage("admin.claim-info.size",
                "{width}", String.valueOf(claim.getWidth()),
                "{length}", String.valueOf(claim.getLength()),
                "{area}", String.valueOf(claim.getArea())));
        player.sendMessage(config.getMessage("admin.claim-info.created", "{date}", claim.getCreatedAt().toString()));

        if (!claim.getTrustedPlayers().isEmpty()) {
            StringBuilder trusted = new StringBuilder();
            for (UUID uuid : claim.getTrustedPlayers()) {
                OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
                if (trusted.length() > 0) trusted.append(", ");
                // A trusted entry shows the name Bukkit knows for that UUID, or the first 8
                // characters of the UUID string when there is none. Entries are joined with a
                // comma and a space.
                trusted.append(op.getName() != null ? op.getName() : uuid.toString().substring(0, 8));
            }
            player.sendMessage(config.getMessage("admin.claim-info.trusted", "{players}", trusted.toString()));
        } else {
            player.sendMessage(config.getMessage("admin.claim-info.no-trusted"));
        }

        claimManager.visualizeClaim(player, claim);
    }

    /**
     * The stored selection is the first corner and the admin's current location is the second. The
     * admin must therefore record a selection first and then stand at the opposite corner when
     * running this.
     */
    private void createAdminClaim(Player player) {
        if (!claimManager.hasSelection(player.getUniqueId())) {
            player.sendMessage(config.getMessage("claims.no-selection"));
            player.sendMessage(config.getMessage("admin.adminclaim.hint"));
            return;
        }

        Location corner1 = claimManager.getSelection(player.getUniqueId());
        Location corner2 = player.getLocation();

        ClaimManager.CreateClaimResult result = claimManager.createAdminClaim(corner1, corner2, "Admin Claim");

        if (result.isSuccess()) {
            Claim claim = result.getClaim();
            // Selection and visualization are cleared only on success, so a failed attempt keeps
            // the first corner for a retry.
            claimManager.clearSelection(player.getUniqueId());
            plugin.getVisualizer().cleanup(player);
            player.sendMessage(config.getMessage("admin.adminclaim.created",
                    "{id}", String.valueOf(claim.getId()), "{area}", String.valueOf(claim.getArea())));
            claimManager.visualizeClaim(player, claim);
        } else {
            // OVERLAPS and OVERLAPS_OWN share one message. Any other error value goes to
            // error.unknown.
            switch (result.getError()) {
                case DIFFERENT_WORLDS: player.sendMessage(config.getMessage("claims.different-worlds")); break;
                case OVERLAPS:
                case OVERLAPS_OWN: player.sendMessage(config.getMessage("claims.overlaps")); break;
                case DATABASE_ERROR: player.sendMessage(config.getMessage("error.database")); break;
                default: player.sendMessage(config.getMessage("error.unknown")); break;
            }
        }
    }

    /**
     * Works on any claim at the player's position, whatever its owner. The reply names the claim
     * by id and reports its state after the flip.
     */
    private void toggleAdminClaim(Player player) {
        Claim claim = claimManager.getClaimAt(player.getLocation());

        if (claim == null) {
            player.sendMessage(config.getMessage("claims.not-in-claim"));
            return;
        }

        // The flag is flipped in memory and saved in place. A failed save flips it back.
        boolean newStatus = !claim.isAdminClaim();
        claim.setAdminClaim(newStatus);
        if (!plugin.getDatabaseManager().saveClaim(claim)) {
            claim.setAdminClaim(!newStatus);
            player.sendMessage(config.getMessage("error.database"));
            return;
        }

        if (newStatus) {
            player.sendMessage(config.getMessage("admin.setadmin.enabled", "{id}", String.valueOf(claim.getId())));
        } else {
            player.sendMessage(config.getMessage("admin.setadmin.disabled", "{id}", String.valueOf(claim.getId())));
        }
    }

    /**
     * Handle wilderness admin subcommands
     */
    private void handleWilderness(CommandSender sender, String[] args) {
        // Arguments are laid out as args[1] for the world name, args[2] for list, reset or a flag
        // name, and args[3] for the value when a flag is set.
        WildernessManager wilderness = plugin.getWildernessManager();

        if (args.length < 2) {
            showWildernessHelp(sender);
            return;
        }

        String worldName = args[1];

        // Check if world exists
        World world = Bukkit.getWorld(worldName);
        // An unknown or unloaded world only produces a warning. Flags are still read or written by
        // world name, so values can be prepared for a world that is not loaded yet.
        if (world == null) {
            sender.sendMessage(config.getMessage("wilderness.admin.world-not-loaded",
                    "{world}", worldName));
            // Continue anyway
        }

        // With only a world name given, the flags are listed, the same as the list action.
        if (args.length == 2) {
            // Show all flags for world
            showWildernessFlags(sender, worldName);
            return;
        }

        // list and reset are matched case-insensitively and are checked before any flag lookup.
        String action = args[2].toLowerCase();

        switch (action) {
            case "list":
                showWildernessFlags(sender, worldName);
                break;

            case "reset":
                // reset needs no fourth argument. It is handed the world name and then confirmed
                // to the sender.
                wilderness.resetWorld(worldName);
                sender.sendMessage(config.getMessage("wilderness.admin.flag-reset",
                        "{world}", worldName));
                break;

            default:
                // Any other third argument is taken as a flag name and needs a value in args[3].
                if (args.length < 4) {
                    sender.sendMessage(config.getMessage("wilderness.admin.usage", "{world}", worldName));
                    return;
                }

                // args[2] is read again and uppercased to match enum constant names, so the case
                // of the input does not matter. valueOf throws IllegalArgumentException when no
                // constant matches, which leads to unknown-flag plus a hint.
                String flagName = args[2].toUpperCase();
                String value = args[3].toLowerCase();

                ClaimFlag flag;
                try {
                    flag = ClaimFlag.valueOf(flagName);
                } catch (IllegalArgumentException e) {
                    sender.sendMessage(config.getMessage("wilderness.admin.unknown-flag",
                            "{flag}", flagName));
                    sender.sendMessage(config.getMessage("wilderness.admin.flag-hint", "{world}", worldName));
                    return;
                }

                Boolean flagValue;
                // The case-folded value maps to three states: four words each for true and false,
                // and four words for null. For example, Off gives false, while maybe gives
                // invalid-value and nothing is stored.
                switch (value) {
                    case "true":
                    case "allow":
                    case "enable":
                    case "on":
                        flagValue = true;
                        break;
                    case "false":
                    case "deny":
                    case "disable":
                    case "off":
                        flagValue = false;
                        break;
                    case "undefined":
                    case "default":
                    case "reset":
                    case "null":
                        flagValue = null;
                        break;
                    default:
                        sender.sendMessage(config.getMessage("wilderness.admin.invalid-value"));
                        return;
                }

                wilderness.setFlag(worldName, flag, flagValue);
                // A null value is shown as undefined in the confirmation; true and false are shown
                // as is.
                String displayValue = flagValue == null ? "undefined" : flagValue.toString();
                sender.sendMessage(config.getMessage("wilderness.admin.flag-set",
                        "{flag}", flag.name(), "{world}", worldName, "{value}", displayValue));
                break;
        }
    }

    /**
     * Lists the flag map WildernessManager returns for the world, or list-empty when it has no
     * entries. A blank line and the set and reset hints follow.
     */
    private void showWildernessFlags(CommandSender sender, String worldName) {
        WildernessManager wilderness = plugin.getWildernessManager();

        Map<ClaimFlag, Boolean> flags = wilderness.getAllFlags(worldName);

        sender.sendMessage(config.getMessageNoPrefix("wilderness.admin.list-header", "{world}", worldName));

        if (flags.isEmpty()) {
            sender.sendMessage(config.getMessageNoPrefix("wilderness.admin.list-empty"));
        } else {
            for (Map.Entry<ClaimFlag, Boolean> entry : flags.entrySet()) {
                ClaimFlag flag = entry.getKey();
                boolean value = entry.getValue();
                // §a and §c are Minecraft colour codes for green and red, so true values show
                // green and false values red.
                String color = value ? "§a" : "§c";
                sender.sendMessage(config.getMessageNoPrefix("wilderness.admin.list-entry",
                        "{flag}", flag.name(), "{value}", color + value));
            }
        }

        sender.sendMessage("");
        sender.sendMessage(config.getMessageNoPrefix("wilderness.admin.set-hint", "{world}", worldName));
        sender.sendMessage(config.getMessageNoPrefix("wilderness.admin.reset-hint", "{world}", worldName));
    }

    private void showWildernessHelp(CommandSender sender) {
        sender.sendMessage(config.getMessageNoPrefix("wilderness.admin.help-header"));
        sender.sendMessage(config.getMessageNoPrefix("wilderness.admin.help-description"));
        // The empty messages act as blank lines between the description, the command lines and the
        // value help.
        sender.sendMessage("");
        sender.sendMessage(config.getMessageNoPrefix("wilderness.admin.help-1"));
        sender.sendMessage(config.getMessageNoPrefix("wilderness.admin.help-2"));
        sender.sendMessage(config.getMessageNoPrefix("wilderness.admin.help-3"));
        sender.sendMessage(config.getMessageNoPrefix("wilderness.admin.help-4"));
        sender.sendMessage("");
        sender.sendMessage(config.getMessageNoPrefix("wilderness.admin.help-values"));
        sender.sendMessage(config.getMessageNoPrefix("wilderness.admin.help-example"));
    }

    /**
     * Help lines follow the SUBCOMMANDS order, one per subcommand.
     */
    private void showAdminHelp(CommandSender sender) {
        sender.sendMessage(config.getMessageNoPrefix("admin.help.header"));
        sender.sendMessage(config.getMessageNoPrefix("admin.help.reload"));
        sender.sendMessage(config.getMessageNoPrefix("admin.help.delete"));
        sender.sendMessage(config.getMessageNoPrefix("admin.help.deleteall"));
        sender.sendMessage(config.getMessageNoPrefix("admin.help.list"));
        sender.sendMessage(config.getMessageNoPrefix("admin.help.info"));
        sender.sendMessage(config.getMessageNoPrefix("admin.help.giveblocks"));
        sender.sendMessage(config.getMessageNoPrefix("admin.help.setblocks"));
        sender.sendMessage(config.getMessageNoPrefix("admin.help.transfer"));
        sender.sendMessage(config.getMessageNoPrefix("admin.help.adminclaim"));
        sender.sendMessage(config.getMessageNoPrefix("admin.help.setadmin"));
        sender.sendMessage(config.getMessageNoPrefix("admin.help.expire"));
        sender.sendMessage(config.getMessageNoPrefix("admin.help.wilderness"));
    }

    /**
     * Stops when expiration is disabled in config. Otherwise it reports the count that
     * forceExpirationCheck returns, with a separate message when that count is zero.
     */
    private void forceExpireCheck(CommandSender sender) {
        if (!config.isExpirationEnabled()) {
            sender.sendMessage(config.getMessage("economy.not-enabled"));
            return;
        }

        sender.sendMessage(config.getMessage("expiration.admin.check-started"));
        int expired = plugin.getExpirationManager().forceExpirationCheck();

        if (expired > 0) {
            sender.sendMessage(config.getMessage("expiration.admin.check-complete",
                    "{count}", expired));
        } else {
            sender.sendMessage(config.getMessage("expiration.admin.none-expired"));
        }
    }

    /**
     * Returns an empty list, not null, for senders without the permission and for positions with
     * nothing to suggest. Bukkit then shows no suggestions instead of its default player names.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("horizonsclaims.admin")) {
            return new ArrayList<>();
        }

        if (args.length == 1) {
            // SUBCOMMANDS holds lowercase words, so only the typed prefix needs lowercasing.
            return SUBCOMMANDS.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            if (subCommand.equals("deleteall") || subCommand.equals("list") ||
                    subCommand.equals("giveblocks") || subCommand.equals("setblocks") ||
                    subCommand.equals("transfer")) {
                // Only online players are suggested, although the handlers also accept names of
                // offline players who have played before. Matching is a case-insensitive prefix
                // check.
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
            if (subCommand.equals("wilderness") || subCommand.equals("wild")) {
                return Bukkit.getWorlds().stream()
                        .map(WorldInfo::getName)
                        .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }

        if (args.length == 3) {
            String subCommand = args[0].toLowerCase();
            if (subCommand.equals("giveblocks") || subCommand.equals("setblocks")) {
                // These fixed amounts are returned without filtering by what has been typed.
                return Arrays.asList("100", "500", "1000", "5000", "10000");
            }
            if (subCommand.equals("wilderness") || subCommand.equals("wild")) {
                // list and reset are offered together with every ClaimFlag name, filtered by a
                // case-insensitive prefix check on the typed text.
                List<String> suggestions = new ArrayList<>(Arrays.asList("list", "reset"));
                for (ClaimFlag flag : ClaimFlag.values()) {
                    suggestions.add(flag.name());
                }
                return suggestions.stream()
                        .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }

        if (args.length == 4) {
            String subCommand = args[0].toLowerCase();
            if (subCommand.equals("wilderness") || subCommand.equals("wild")) {
                // Only true, false and undefined are suggested, though the handler also accepts
                // synonyms such as allow, off and default.
                return Arrays.asList("true", "false", "undefined").stream()
                        .filter(s -> s.startsWith(args[3].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }

        return new ArrayList<>();
    }
}
