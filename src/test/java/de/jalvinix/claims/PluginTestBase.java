package de.jalvinix.claims;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.claims.models.Claim;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Boots the stand-in server with the plugin from the class path (its real onEnable, SQLite in a
 * temporary folder); tests act as players do through console lines.
 */
public abstract class PluginTestBase {
    @TempDir
    protected File dir;
    protected StandInServer server;
    protected HorizonsClaims plugin;

    /** Starts the server; settings are config.yml paths and values, written before the plugin is enabled. */
    protected void start(Object... settings) {
        // The plugin runs from the class path here, so bStats is not relocated.
        System.setProperty("bstats.relocatecheck", "false");
        server = new StandInServer(dir);
        plugin = (HorizonsClaims) server.loadPlugin(null);
        configure(settings);
        server.enablePlugin(plugin);
    }

    /** Disables and enables the plugin, with the given settings changed in between. */
    protected void restart(Object... settings) {
        server.getPluginManager().disablePlugin(plugin);
        configure(settings);
        server.enablePlugin(plugin);
    }

    private void configure(Object... settings) {
        plugin.saveDefaultConfig();
        File file = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i + 1 < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        try {
            config.save(file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.shutdown();
        }
    }

    /** Runs console lines in order and returns everything they printed. */
    protected List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(server.run(line));
        }
        return out;
    }

    /** A message as the player reads it: with prefix and placeholders, colour codes stripped. */
    protected String msg(String key, Object... replacements) {
        return ChatColor.stripColor(plugin.getConfigManager().getMessage(key, replacements));
    }

    protected static void assertSaid(List<String> out, String player, String text) {
        assertTrue(out.contains("[" + player + "] " + text), () -> "[" + player + "] " + text + " not in " + out);
    }

    /** The player claims (x1..x2, z1..z2) in "world" with two right clicks of a golden shovel. */
    protected Claim claim(String player, int x1, int z1, int x2, int z2) {
        run(player + " hold GOLDEN_SHOVEL", player + " click right " + x1 + " 63 " + z1,
                player + " click right " + x2 + " 63 " + z2, player + " hold AIR");
        return plugin.getClaimManager().getClaimAt(new Location(Bukkit.getWorld("world"), x1, 64, z1));
    }

    protected StandInPlayer player(String name) {
        return (StandInPlayer) server.getPlayer(name);
    }

    protected UUID uuid(String name) {
        return server.getOfflinePlayer(name).getUniqueId();
    }
}
