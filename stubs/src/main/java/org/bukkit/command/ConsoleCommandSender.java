// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
