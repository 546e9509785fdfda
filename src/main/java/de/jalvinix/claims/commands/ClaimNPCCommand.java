/*
 * Lets a player configure the Citizens NPC tied to the claim they stand in. onCommand runs its
 * gate checks in a fixed order: a player sender, the Citizens hook present and enabled, the NPC
 * system on in config, a claim at the player's location, then management rights. Only after that
 * does it pass the first argument to one handler per action. Handlers that change settings write
 * them to the Claim model, apply them to the live NPC through CitizensHook when the hook is
 * enabled, and then persist the claim with DatabaseManager.saveClaim. Tab completion offers
 * sub-command names, entity types and online player names.
 */
package de.jalvinix.claims.commands;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.hooks.CitizensHook;
import de.jalvinix.claims.managers.ClaimManager;
import de.jalvinix.claims.managers.ConfigManager;
import de.jalvinix.claims.managers.DatabaseManager;
import de.jalvinix.claims.models.Claim;
import de.jalvinix.claims.models.ClaimFlag;
import de.jalvinix.claims.utils.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * HorizonsClaims - ClaimNPC Command
 *
 * Allows claim owners, admins and players with the MANAGE_FLAGS flag to manage the claim NPC.
 *
 * Subcommands:
 *   setspawn            - Set NPC spawn to current location
 *   enable              - Enable and spawn the NPC
 *   disable             - Disable and remove the NPC
 *   type <type>         - Change entity type (player/villager/etc)
 *   skin <name>         - Set player skin (for player type)
 *   name <name>         - Set custom display name
 *   info                - Show NPC info for this claim
 *   respawn             - Force respawn the NPC
 */
public class ClaimNPCCommand implements CommandExecutor, TabCompleter {

    /**
     * The plugin is kept so the Citizens hook is fetched again on each call instead of being
     * cached, while the config, claim and database managers are taken once at construction.
     */
    private final HorizonsClaims plugin;
    private final ConfigManager config;
    private final ClaimManager claimManager;
    private final DatabaseManager database;

    /**
     * Upper-case names accepted by the type sub-command. handleSetType checks membership here
     * before EntityType.valueOf, so a name not in this list is refused even if the server knows
     * it. Tab completion suggests from this same list.
     */
    private static final List<String> VALID_ENTITY_TYPES = Arrays.asList(
        "PLAYER", "VILLAGER", "WANDERING_TRADER", "IRON_GOLEM", "SNOW_GOLEM",
        "ALLAY", "AXOLOTL", "BAT", "BEE", "CAT", "CHICKEN", "COD", "COW",
        "DONKEY", "FOX", "FROG", "GLOW_SQUID", "GOAT", "HORSE", "LLAMA",
        "MOOSHROOM", "MULE", "OCELOT", "PANDA", "PARROT", "PIG", "PUFFERFISH",
        "RABBIT", "SALMON", "SHEEP", "SKELETON_HORSE", "SNIFFER", "SQUID",
        "STRIDER", "TADPOLE", "TRADER_LLAMA", "TROPICAL_FISH", "TURTLE",
        "ZOMBIE_HORSE", "WOLF", "DOLPHIN", "POLAR_BEAR", "SPIDER", "CAVE_SPIDER",
        "ENDERMAN", "PIGLIN", "ZOMBIFIED_PIGLIN", "PIGLIN_BRUTE", "ZOMBIE", "ZOMBIE_VILLAGER",
        "HUSK", "DROWNED", "SKELETON", "STRAY", "WITHER_SKELETON", "PHANTOM",
        "WITHER", "WITCH", "PILLAGER", "VINDICATOR", "EVOKER", "ILLUSIONER",
        "VEX", "RAVAGER", "BLAZE", "GHAST", "HOGLIN", "ZOGLIN", "MAGMA_CUBE",
        "WITHER_SKELETON", "CREEPER", "SLIME", "SILVERFISH", "ENDERMITE",
        "GUARDIAN", "ELDER_GUARDIAN", "SHULKER", "WARDEN"
    );

    /**
     * Manager references are captured once here, so the plugin must have created them before this
     * command is constructed.
     */
    public ClaimNPCCommand(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.claimManager = plugin.getClaimManager();
        this.database = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Everything below needs a Player for its location and UUID, so other senders get a plain
        // reply and stop here.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(config.getMessage("player-only"));
            return true;
        }

        // Check Citizens
        CitizensHook citizens = plugin.getCitizensHook();
        // Checked before the claim lookup, so a missing Citizens plugin is reported wherever the
        // player stands. The handlers still check the hook again themselves.
        if (citizens == null || !citizens.isEnabled()) {
            sendMessage(player, config.getMessage("npc.citizens-not-found"));
            return true;
        }

        // Check if NPC system is enabled
        if (!config.isNpcSystemEnabled()) {
            sendMessage(player, config.getMessage("npc.system-disabled"));
            return true;
        }

        // Get claim at location
        Claim claim = claimManager.getClaimAt(player.getLocation());
        // The claim is the one at the player's current position, so the player must stand inside a
        // claim to manage its NPC.
        if (claim == null) {
            sendMessage(player, config.getMessage("claims.not-in-claim"));
            return true;
        }

        // Check permission
        if (!canManageNPC(player, claim)) {
            sendMessage(player, config.getMessage("no-permission"));
            return true;
        }

        // Location and permission are validated before the usage check, so a player outside any
        // claim sees the not-in-claim message even with no arguments.
        if (args.length == 0) {
            sendUsage(player);
            return true;
        }

        // Sub-command matching is case-insensitive, and each action accepts the aliases listed in
        // its case.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "setspawn", "setpos", "move" -> handleSetSpawn(player, claim);
            case "enable", "on" -> handleEnable(player, claim);
            case "disable", "off" -> handleDisable(player, claim);
            case "type", "entity" -> {
                if (args.length < 2) {
                    sendMessage(player, config.getMessage("npc.usage-type"));
                    return true;
                }
                // Type names are upper-cased, so "villager" matches VILLAGER both in the list and
                // in EntityType.
                handleSetType(player, claim, args[1].toUpperCase());
            }
            case "skin" -> {
                if (args.length < 2) {
                    sendMessage(player, config.getMessage("npc.usage-skin"));
                    return true;
                }
                // Only args[1] is used, so extra words after the skin name are ignored.
                handleSetSkin(player, claim, args[1]);
            }
            case "name" -> {
                if (args.length < 2) {
                    sendMessage(player, config.getMessage("npc.usage-name"));
                    return true;
                }
                // Joins every remaining argument with single spaces, so "name &6Town Guard" yields
                // "&6Town Guard". Colour codes are stored as typed.
                String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                handleSetName(player, claim, name);
            }
            case "info", "status" -> handleInfo(player, claim);
            case "respawn", "spawn" -> handleRespawn(player, claim);
            // An unknown sub-command shows the usage list. The method returns true on every path,
            // so Bukkit never prints the command's own usage string.
            default -> sendUsage(player);
        }

        return true;
    }

    /**
     * Null or empty messages are dropped, so an empty configured message produces no chat line.
     * Otherwise colour codes are translated before sending.
     */
    private void sendMessage(Player player, String message) {
        if (player == null || message == null || message.isEmpty()) {
            return;
        }
        player.sendMessage(ColorUtils.translate(message));
    }

    /**
     * Grants access in this order: admin permission, claim owner, then any player holding
     * MANAGE_FLAGS on this claim. The first match wins and anyone else is refused.
     */
    private boolean canManageNPC(Player player, Claim claim) {
        if (player == null || claim == null) {
            return false;
        }

        // Admin can always manage
        if (player.hasPermission("horizonsclaims.admin")) {
            return true;
        }

        // Owner can manage
        if (claim.getOwnerUUID().equals(player.getUniqueId())) {
            return true;
        }

        // Players with manage flags can manage
        if (claim.hasFlag(player.getUniqueId(), ClaimFlag.MANAGE_FLAGS)) {
            return true;
        }

        return false;
    }

    /**
     * Saves the player's position as the NPC spawn. An existing NPC is moved there, an enabled
     * claim with no NPC gets one spawned, and a disabled NPC only gets the stored location.
     */
    private void handleSetSpawn(Player player, Claim claim) {
        Location loc = player.getLocation();

        // Verify location is in claim
        if (!claim.contains(loc)) {
            sendMessage(player, config.getMessage("npc.must-be-in-claim"));
            return;
        }

        CitizensHook citizens = plugin.getCitizensHook();
        // If the hook is unavailable at this point, nothing is stored and no message is sent.
        if (citizens == null || !citizens.isEnabled()) {
            return;
        }

        // The location is written to the claim before any NPC action. It is saved afterwards
        // whatever spawnClaimNPC returns, since that result is not checked.
        claim.setNpcLocation(loc);

        // If NPC exists, move it
        if (citizens.hasNPCForClaim(claim.getId())) {
            citizens.moveNPC(claim.getId(), loc);
        } else if (claim.isNpcEnabled()) {
            // If enabled but never spawned, spawn it now
            claimManager.spawnClaimNPC(claim);
        }

        database.saveClaim(claim);
        sendMessage(player, config.getMessage("npc.spawn-set"));
    }

    /**
     * Refuses only when the flag is set and Citizens already has an NPC for the claim id. Running
     * enable on an enabled claim whose NPC is missing therefore spawns it again.
     */
    private void handleEnable(Player player, Claim claim) {
        CitizensHook citizens = plugin.getCitizensHook();
        if (citizens == null || !citizens.isEnabled()) {
            return;
        }

        if (claim.isNpcEnabled() && citizens.hasNPCForClaim(claim.getId())) {
            sendMessage(player, config.getMessage("npc.already-enabled"));
            return;
        }

        // The flag is set and saved even if spawning fails, leaving the claim enabled but
        // unspawned; respawn or setspawn can then retry.
        claim.setNpcEnabled(true);

        // Spawn the NPC
        if (claimManager.spawnClaimNPC(claim)) {
            sendMessage(player, config.getMessage("npc.enabled"));
        } else {
            sendMessage(player, config.getMessage("npc.spawn-failed"));
        }

        database.saveClaim(claim);
    }

    /**
     * Decides by the stored flag alone. When the claim is enabled, the NPC is deleted by claim id
     * if the hook is available, and the flag is cleared and saved even without Citizens.
     */
    private void handleDisable(Player player, Claim claim) {
        if (!claim.isNpcEnabled()) {
            sendMessage(player, config.getMessage("npc.already-disabled"));
            return;
        }

        CitizensHook citizens = plugin.getCitizensHook();
        if (citizens != null && citizens.isEnabled()) {
            citizens.forceDeleteNPC(claim.getId());
        }

        claim.setNpcEnabled(false);
        database.saveClaim(claim);
        sendMessage(player, config.getMessage("npc.disabled"));
    }

    /**
     * Validates the name against VALID_ENTITY_TYPES and then EntityType, and skips an unchanged
     * type. It stores the new type and rebuilds the live NPC only when the claim's NPC is enabled;
     * for example, "type cow" arrives here as "COW".
     */
    private void handleSetType(Player player, Claim claim, String typeName) {
        if (!VALID_ENTITY_TYPES.contains(typeName)) {
            sendMessage(player, config.getMessage("npc.invalid-type",
                "{types}", String.join(", ", VALID_ENTITY_TYPES)));
            return;
        }

        EntityType entityType;
        try {
            // valueOf can still throw when a listed name is absent from the server's EntityType
            // enum, so the catch repeats the invalid-type reply.
            entityType = EntityType.valueOf(typeName);
        } catch (IllegalArgumentException e) {
            sendMessage(player, config.getMessage("npc.invalid-type",
                "{types}", String.join(", ", VALID_ENTITY_TYPES)));
            return;
        }

        String oldType = claim.getNpcEntityType();
        // Compares with the stored upper-case name. A null stored type always counts as a change.
        if (oldType != null && oldType.equals(typeName)) {
            sendMessage(player, config.getMessage("npc.type-already-set",
                "{type}", typeName));
            return;
        }

        claim.setNpcEntityType(typeName);

        CitizensHook citizens = plugin.getCitizensHook();
        if (citizens != null && citizens.isEnabled() && claim.isNpcEnabled()) {
            // Get current location and settings
            Location loc = claim.getNpcLocation();
            if (loc == null) {
                loc = claim.getDefaultNpcLocation();
            }
            String displayName = claim.getEffectiveNpcDisplayName();
            String skinName = claim.getNpcSkinName();

            // Recreate NPC with new type
            if (citizens.changeEntityType(claim.getId(), claim, entityType, loc, displayName, skinName)) {
                sendMessage(player, config.getMessage("npc.type-set", "{type}", typeName));
            } else {
                sendMessage(player, config.getMessage("npc.spawn-failed"));
            }
        } else {
            // When the NPC is disabled or Citizens is unavailable, only the stored type changes.
            sendMessage(player, config.getMessage("npc.type-set", "{type}", typeName));
        }

        // The new type is saved even when rebuilding the NPC fails.
        database.saveClaim(claim);
    }

    /**
     * Refuses unless the stored type is exactly PLAYER, so a null type is refused too.
     */
    private void handleSetSkin(Player player, Claim claim, String skinName) {
        if (!"PLAYER".equals(claim.getNpcEntityType())) {
            sendMessage(player, config.getMessage("npc.skin-player-only"));
            return;
        }

        claim.setNpcSkinName(skinName);

        CitizensHook citizens = plugin.getCitizensHook();
        if (citizens != null && citizens.isEnabled()) {
            citizens.updateSkin(claim.getId(), skinName);
        }

        database.saveClaim(claim);
        sendMessage(player, config.getMessage("npc.skin-set", "{skin}", skinName));
    }

    /**
     * Stores the raw text and pushes it to the live NPC by claim id. The echo to the player shows
     * it with colour codes translated.
     */
    private void handleSetName(Player player, Claim claim, String name) {
        claim.setNpcDisplayName(name);

        CitizensHook citizens = plugin.getCitizensHook();
        if (citizens != null && citizens.isEnabled()) {
            citizens.updateName(claim.getId(), name);
        }

        database.saveClaim(claim);
        String coloredName = ColorUtils.translate(name);
        sendMessage(player, config.getMessage("npc.name-set", "{name}", coloredName));
    }

    /**
     * Reports status, type, skin, name and the hook's NPC count. It only reads and never saves the
     * claim.
     */
    private void handleInfo(Player player, Claim claim) {
        CitizensHook citizens = plugin.getCitizensHook();

        sendMessage(player, config.getMessage("npc.info-header", "{claim}", claim.getDisplayName()));

        // NPC enabled status
        boolean hasNpc = citizens != null && citizens.isEnabled() && citizens.hasNPCForClaim(claim.getId());
        String statusText;
        if (claim.isNpcEnabled()) {
            statusText = hasNpc ? "&aEnabled &7(spawned)" : "&eEnabled &7(not spawned)";
        } else {
            statusText = "&cDisabled";
        }
        // These lines call player.sendMessage directly, without the null check and colour
        // translation of sendMessage. Only the status text is translated beforehand.
        player.sendMessage(config.getMessage("npc.info-enabled", "{status}", ColorUtils.translate(statusText)));

        // Entity type
        player.sendMessage(config.getMessage("npc.info-type", "{type}", claim.getNpcEntityType()));

        // Skin (only for player type)
        if ("PLAYER".equals(claim.getNpcEntityType())) {
            // Uses the config defaults when the claim has no skin or name of its own.
            String skin = claim.getNpcSkinName() != null ? claim.getNpcSkinName() : config.getDefaultNpcSkin();
            player.sendMessage(config.getMessage("npc.info-skin", "{skin}", skin));
        }

        // Display name
        String displayName = claim.getNpcDisplayName() != null ? claim.getNpcDisplayName() : config.getDefaultNpcName();
        player.sendMessage(config.getMessage("npc.info-name", "{name}", displayName));

        // Total NPC count
        if (citizens != null && citizens.isEnabled()) {
            // The value filled into the {id} placeholder is getNPCCount from the hook.
            int totalNpcs = citizens.getNPCCount();
            player.sendMessage(config.getMessage("npc.info-npc-id", "{id}", String.valueOf(totalNpcs)));
        }
    }

    /**
     * Requires the enabled flag and an enabled hook. respawnNPC receives the whole claim, and the
     * claim is saved after either outcome.
     */
    private void handleRespawn(Player player, Claim claim) {
        if (!claim.isNpcEnabled()) {
            sendMessage(player, config.getMessage("npc.not-enabled"));
            return;
        }

        CitizensHook citizens = plugin.getCitizensHook();
        if (citizens == null || !citizens.isEnabled()) {
            sendMessage(player, config.getMessage("npc.citizens-not-found"));
            return;
        }

        if (citizens.respawnNPC(claim)) {
            sendMessage(player, config.getMessage("npc.respawned"));
        } else {
            sendMessage(player, config.getMessage("npc.spawn-failed"));
        }

        database.saveClaim(claim);
    }

    /**
     * Prints each usage line in sub-command order. Any entry configured as empty is skipped by
     * sendMessage.
     */
    private void sendUsage(Player player) {
        sendMessage(player, config.getMessage("npc.usage-header"));
        sendMessage(player, config.getMessage("npc.usage-setspawn"));
        sendMessage(player, config.getMessage("npc.usage-enable"));
        sendMessage(player, config.getMessage("npc.usage-disable"));
        sendMessage(player, config.getMessage("npc.usage-type"));
        sendMessage(player, config.getMessage("npc.usage-skin"));
        sendMessage(player, config.getMessage("npc.usage-name"));
        sendMessage(player, config.getMessage("npc.usage-info"));
        sendMessage(player, config.getMessage("npc.usage-respawn"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // For the first argument, the eight main sub-command names are filtered by lower-cased
        // prefix, so "re" gives respawn.
        if (args.length == 1) {
            List<String> subCommands = Arrays.asList(
                "setspawn", "enable", "disable", "type", "skin", "name", "info", "respawn"
            );
            String input = args[0].toLowerCase();
            return subCommands.stream()
                .filter(s -> s.startsWith(input))
                .collect(Collectors.toList());
        }

        if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            // Upper-cased so a typed prefix such as "vil" matches VILLAGER.
            String input = args[1].toUpperCase();

            if (subCommand.equals("type") || subCommand.equals("entity")) {
                return VALID_ENTITY_TYPES.stream()
                    .filter(s -> s.startsWith(input))
                    .collect(Collectors.toList());
            }

            // Skin suggestions are online player names, matched case-insensitively against the raw
            // argument.
            if (subCommand.equals("skin")) {
                // Suggest online player names
                return plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
            }
        }

        // Any other argument position returns an empty list, which offers no suggestions.
        return completions;
    }
}
