// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
