// Stand-in for the PlaceholderAPI API (no PlaceholderAPI here): only the members HorizonsClaims calls.
package me.clip.placeholderapi;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

import standin.plugins.PlaceholderAPIPlugin;

public final class PlaceholderAPI {

    private PlaceholderAPI() {
    }

    // Replaces %identifier_params% through the registered expansions; text stays as is without the plugin
    public static String setPlaceholders(OfflinePlayer player, String text) {
        Plugin papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (text == null || !(papi instanceof PlaceholderAPIPlugin placeholderApi) || !papi.isEnabled()) {
            return text;
        }
        return placeholderApi.setPlaceholders(player, text);
    }
}
