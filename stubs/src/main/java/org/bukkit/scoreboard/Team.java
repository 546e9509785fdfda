// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.scoreboard;

import org.bukkit.ChatColor;

public interface Team {
    void setColor(ChatColor color);
    void setOption(Team.Option option, Team.OptionStatus status);
    void addEntry(String entry);
    boolean removeEntry(String entry);
    void unregister();

    enum Option {
        COLLISION_RULE
    }

    enum OptionStatus {
        NEVER
    }
}
