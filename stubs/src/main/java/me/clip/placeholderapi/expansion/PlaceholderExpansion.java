// Stand-in for the PlaceholderAPI API (no PlaceholderAPI here): only the members HorizonsClaims calls.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

import standin.plugins.PlaceholderAPIPlugin;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    // Registers with the enabled PlaceholderAPI plugin; false without one
    public boolean register() {
        Plugin papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        return papi instanceof PlaceholderAPIPlugin placeholderApi && papi.isEnabled()
                && placeholderApi.register(this);
    }
}
