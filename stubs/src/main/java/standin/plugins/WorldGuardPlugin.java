// Stand-in WorldGuard plugin for the stand-in server: regions per world, defined and listed by command.
package standin.plugins;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin implements WorldGuardPlatform {

    private final RegionContainer regionContainer = new RegionContainer();

    @Override
    public RegionContainer getRegionContainer() {
        return regionContainer;
    }

    // /rg define NAME X1 Z1 X2 Z2 (full height), /rg list, /rg flag NAME pvp allow|deny|none
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        World world = sender instanceof Player player ? player.getWorld() : Bukkit.getWorlds().get(0);
        RegionManager manager = regionContainer.get(BukkitAdapter.adapt(world));
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        // WorldGuard's /rg define takes the player's WorldEdit selection, not typed coordinates.
        // Here the region covers the columns between the two corners, from the world's minimum
        // height up to its maximum height minus one.
        if (sub.equals("define") && args.length == 6) {
            if (manager.hasRegion(args[1])) {
                sender.sendMessage("A region named '" + args[1] + "' already exists in " + world.getName() + ".");
                return true;
            }
            int[] c = new int[4];
            try {
                for (int i = 0; i < 4; i++) {
                    c[i] = Integer.parseInt(args[i + 2]);
                }
            } catch (NumberFormatException e) {
                sender.sendMessage("Coordinates must be whole numbers.");
                return true;
            }
            ProtectedRegion region = new ProtectedCuboidRegion(args[1], BlockVector3.at(c[0], world.getMinHeight(), c[1]),
                    BlockVector3.at(c[2], world.getMaxHeight() - 1, c[3]));
            manager.addRegion(region);
            sender.sendMessage("Region '" + region.getId() + "' defined in " + world.getName() + ": "
                    + region.getMinimumPoint() + " - " + region.getMaximumPoint());
            return true;
        }
        if (sub.equals("list")) {
            sender.sendMessage("Regions in " + world.getName() + " (" + manager.getRegions().size() + "):");
            for (ProtectedRegion region : manager.getRegions().values()) {
                StringBuilder flags = new StringBuilder();
                region.getFlags().forEach((flag, value) -> flags.append(' ').append(flag.getName()).append('=').append(value));
                sender.sendMessage("- " + region.getId() + " " + region.getMinimumPoint() + " - "
                        + region.getMaximumPoint() + flags);
            }
            return true;
        }
        if (sub.equals("flag") && args.length == 4 && args[2].equalsIgnoreCase("pvp")) {
            ProtectedRegion region = manager.getRegions().get(args[1].toLowerCase(Locale.ROOT));
            if (region == null) {
                sender.sendMessage("No region named '" + args[1] + "' in " + world.getName() + ".");
                return true;
            }
            // Any value other than allow or deny clears the flag here. WorldGuard rejects an
            // unknown state and clears a flag only when the value is left out.
            StateFlag.State state = switch (args[3].toLowerCase(Locale.ROOT)) {
                case "allow" -> StateFlag.State.ALLOW;
                case "deny" -> StateFlag.State.DENY;
                default -> null;
            };
            region.setFlag(Flags.PVP, state);
            sender.sendMessage("Flag pvp of '" + region.getId() + "' set to " + (state == null ? "none" : state) + ".");
            return true;
        }
        return false;
    }
}
