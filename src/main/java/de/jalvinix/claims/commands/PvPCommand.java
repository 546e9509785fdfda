/*
 * Handles /pvp for players: with no argument it flips the player's stored PvP state, with on or
 * off it sets it, and with any other argument it shows the usage message. The state is read from
 * and written to the database manager by player UUID, and tab completion offers on and off.
 */
package de.jalvinix.claims.commands;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.managers.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * HorizonsClaims - /pvp [on|off]: the player's own PvP toggle
 */
public class PvPCommand implements CommandExecutor, TabCompleter {

    private final HorizonsClaims plugin;
    private final ConfigManager config;

    private static final List<String> STATES = Arrays.asList("on", "off");

    public PvPCommand(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Senders that are not players get the player-only message. Every path returns true, so
        // Bukkit never prints the command's usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(config.getMessage("player-only"));
            return true;
        }

        // Registered even when the toggle is off, so the setting is checked here.
        if (!config.isPvPToggleEnabled()) {
            player.sendMessage(config.getMessage("pvp.toggle-disabled"));
            return true;
        }

        boolean enabled;
        if (args.length == 0) {
            // With no argument the stored value is inverted: a player whose PvP is on gets it
            // turned off, and the other way round.
            enabled = !plugin.getDatabaseManager().isPvPEnabled(player.getUniqueId());
        } else if (args[0].equalsIgnoreCase("on")) {
            enabled = true;
        } else if (args[0].equalsIgnoreCase("off")) {
            enabled = false;
        } else {
            player.sendMessage(config.getMessage("pvp.usage"));
            return true;
        }

        plugin.getDatabaseManager().setPvPEnabled(player.getUniqueId(), enabled);
        player.sendMessage(config.getMessage(enabled ? "pvp.enabled" : "pvp.disabled"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> suggestions = new ArrayList<>();
        // Only the first argument gets suggestions; any other argument count returns an empty
        // list.
        if (args.length == 1) {
            for (String state : STATES) {
                // This is a prefix match on the lowercased argument: "O" suggests both states,
                // "of" only off, and an empty argument both, since every string starts with "".
                if (state.startsWith(args[0].toLowerCase())) {
                    suggestions.add(state);
                }
            }
        }
        return suggestions;
    }
}
