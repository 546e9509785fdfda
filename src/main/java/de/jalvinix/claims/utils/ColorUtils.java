package de.jalvinix.claims.utils;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Colour codes and player placeholders for messages, titles and item names.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * Turns {@code &} colour codes into the server's {@code §} codes. Text that is already
     * translated stays as it is; null becomes "".
     */
    public static String translate(String text) {
        if (text == null) return "";
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Replaces {player} and, when PlaceholderAPI is enabled, its %...% placeholders, then
     * translates the colour codes.
     */
    public static String translateWithPlaceholders(String text, Player player) {
        if (text == null) return "";
        if (player != null) {
            text = text.replace("{player}", player.getName());
            if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                text = PlaceholderAPI.setPlaceholders(player, text);
            }
        }
        return translate(text);
    }
}
