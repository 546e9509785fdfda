/*
 * Boots StandInServer directly, without the shared test base, and checks that the plugin enables,
 * writes its default config, binds its command executors, greets a joining player and answers
 * /claim help, then that shutdown disables it and clears the static server.
 */
package de.jalvinix.claims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.claims.commands.ClaimAdminCommand;
import de.jalvinix.claims.commands.ClaimCommand;
import de.jalvinix.claims.commands.ShortcutCommands;
import java.io.File;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class ServerStartTest {
    @TempDir
    File dir;

    @Test
    void pluginStartsAnswersHelpAndStops() {
        // The plugin runs from the class path here, so bStats is not relocated.
        System.setProperty("bstats.relocatecheck", "false");
        StandInServer server = new StandInServer(dir);
        Plugin plugin = server.loadPlugin(null);
        try {
            server.enablePlugin(plugin);
            assertTrue(plugin.isEnabled());
            // The default config lands under plugins/HorizonsClaims inside the temporary folder.
            assertTrue(new File(dir, "plugins/HorizonsClaims/config.yml").isFile());
            assertInstanceOf(ClaimCommand.class, server.getPluginCommand("claim").getExecutor());
            assertInstanceOf(ClaimAdminCommand.class, server.getPluginCommand("claimadmin").getExecutor());
            // /claimtool is handled by ShortcutCommands, not by the main claim command.
            assertInstanceOf(ShortcutCommands.class, server.getPluginCommand("claimtool").getExecutor());

            // PlayerListener greets a joining player with the starting balance.
            List<String> join = server.run("join Alex");
            // The greeting shows the starting balance of 1000 blocks before any claim exists.
            assertTrue(join.contains("[Alex] [Claims] You have 1000 claim blocks and 0 claims."), join::toString);

            List<String> help = server.run("Alex /claim help");
            // 15 lines are the header plus 14 command lines, so index 14 is the last command.
            assertEquals(15, help.size(), help::toString);
            assertEquals("[Alex] ---------- Claims ----------", help.get(0));
            assertEquals("[Alex] /claim tool - Get the claim tool", help.get(1));
            assertEquals("[Alex] /claim transfer <player> - Give this claim to a player", help.get(14));
        } finally {
            // Shutting down in finally frees the server even when an assertion fails, so the next
            // test can start its own.
            server.shutdown();
        }
        assertFalse(plugin.isEnabled());
        // Bukkit.getServer returning null shows shutdown cleared the static server reference.
        assertNull(Bukkit.getServer());
    }
}
