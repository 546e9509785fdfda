// Stand-in PlaceholderAPI plugin for the stand-in server: registered expansions replace %identifier_params% in text.
package standin.plugins;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]*)%");

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    // A later expansion with the same identifier replaces the earlier one
    public boolean register(PlaceholderExpansion expansion) {
        expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        // Registration always succeeds in this stub, whereas PlaceholderAPI can refuse an
        // expansion and return false.
        return true;
    }

    // Placeholders of unknown identifiers, or whose expansion answers null, stay in the text
    public String setPlaceholders(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    @Override
    public void onDisable() {
        expansions.clear();
    }

    // /papi parse NAME|me TEXT, /papi list
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("list")) {
            sender.sendMessage("Registered expansions (" + expansions.size() + "): " + String.join(", ", expansions.keySet()));
            return true;
        }
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            return false;
        }
        OfflinePlayer player = args[1].equalsIgnoreCase("me") && sender instanceof Player self ? self
                : Bukkit.getOfflinePlayer(args[1]);
        sender.sendMessage(setPlaceholders(player, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        return true;
    }
}
