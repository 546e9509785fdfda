/*
 * Tests the plugin's start and stop: claims and placeholder hooks coming back after a restart,
 * cleanup on disable, the bStats config, the language files, and the calls other plugins make on
 * the claim manager. Each test begins with start in a fresh temporary folder, acts through console
 * lines, and checks printed lines or plugin state. Values read after restart, which disables and
 * enables the same plugin, show that the data reached storage and was loaded again.
 */
package de.jalvinix.claims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.claims.managers.ClaimManager;
import de.jalvinix.claims.models.Claim;
import de.jalvinix.claims.models.ClaimFlag;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class LifecycleTest extends PluginTestBase {

    @Test
    void startLoadsClaimsAndRegistersHooks() {
        // Job 99: a restart loads the saved claims and registers the placeholders again
        start();
        run("join Alex");
        // Only the id is kept, so the lookup after the restart goes through what the plugin loaded
        // rather than the object held here.
        int id = claim("Alex", 0, 0, 9, 9).getId();
        restart();
        assertEquals("Alex", plugin.getClaimManager().getClaimById(id).getOwnerName());
        // The list holds exactly one expansion, so enabling again does not register the
        // placeholders twice.
        assertEquals(List.of("[Console] Registered expansions (1): horizonsclaims"), run("/papi list"));
    }

    @Test
    void stopCleansUpAndSaves() {
        // Job 100: NPCs, glow markers and teams, the Dynmap set and open shops go; the time played is saved
        start("claims.claim-blocks-per-reward", 0);
        run("join Alex", "tick 41");
        claim("Alex", 0, 0, 9, 9);
        // With the 41 ticks before, about 2441 ticks pass, which at 20 ticks per second is about
        // 122 seconds, read back below as 2 whole minutes played.
        run("Alex /claimblockshop", "tick 2400");
        // Disabling through the plugin manager runs the plugin's disable logic, whose effects the
        // next lines check.
        server.getPluginManager().disablePlugin(plugin);
        assertEquals("[Console] NPCs: 0", String.join("\n", run("/npc list")));
        assertEquals(List.of("[Console] Marker sets: 0"), run("/dmarker list"));
        assertNull(Bukkit.getScoreboardManager().getMainScoreboard().getTeam("hc_glow_yellow"));
        // A top inventory of 5 slots is the player's own crafting view, so the open shop window
        // was closed.
        assertEquals(5, player("Alex").getOpenInventory().getTopInventory().getSize());
        // The plugin is enabled again only so the saved playtime can be read back through its
        // placeholder.
        server.enablePlugin(plugin);
        assertEquals(List.of("[Console] 2"), run("/papi parse Alex %horizonsclaims_playtime_minutes%"));
    }

    @Test
    void bStatsIsStartedWithSendingOff() throws Exception {
        // Job 91: Metrics reads the server's bStats config, completes it and leaves sending off
        start();
        File bStats = new File(dir, "plugins/bStats/config.yml");
        // The file is written before the restart so the plugin's next start reads a config whose
        // sending is off.
        Files.writeString(bStats.toPath(), "enabled: false\n");
        restart();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(bStats);
        assertFalse(config.getBoolean("enabled"));
        // The serverUuid was absent from the written file, so its presence shows the config was
        // completed while enabled stayed false.
        assertNotNull(config.getString("serverUuid"));
    }

    @Test
    void messagesFollowTheLanguageFiles() throws Exception {
        // Job 101: edits survive and apply after /claimadmin reload, missing keys come back, "" silences,
        // an unknown language falls back to the absent de_DE files
        start();
        File file = new File(plugin.getDataFolder(), "messages/messages_en_US.yml");
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(file);
        messages.set("prefix", "» ");
        messages.set("claims.tool-given", "Here is your tool");
        // An empty message sends nothing, which the join below checks: only the join line is
        // printed.
        messages.set("claimblocks.login", "");
        // Setting the key to null removes it from the file before the reload.
        messages.set("claims.not-in-claim", null);
        messages.save(file);
        run("/claimadmin reload");
        assertEquals(List.of("[Alex] Alex joined the game"), run("join Alex"));
        // The edited prefix is put in front of the edited message.
        assertEquals(List.of("[Alex] » Here is your tool"), run("Alex /claimtool"));
        // The removed key is written back to the file by the reload.
        assertTrue(YamlConfiguration.loadConfiguration(file).contains("claims.not-in-claim"));
        assertSaid(run("Alex /claimsettings"), "Alex", msg("claims.not-in-claim"));
        restart("language", "fr_FR");
        // With the language unknown, msg gives an empty string, prefix included.
        assertEquals("", msg("claims.not-in-claim"));
    }

    @Test
    void otherPluginsQueryClaims() {
        // Job 102: the singleton's claim manager answers where claims are and who owns them
        start();
        run("join Alex", "join Bob");
        claim("Alex", 0, 0, 9, 9);
        // The static getInstance is used instead of the test's plugin field, as another plugin
        // would reach it.
        ClaimManager claims = HorizonsClaims.getInstance().getClaimManager();
        // The corners were clicked at y 63, yet a lookup at y 70 finds the claim, so the y of the
        // lookup does not leave the claim.
        Claim claim = claims.getClaimAt(new Location(Bukkit.getWorld("world"), 5, 70, 5));
        assertEquals("Alex", claim.getOwnerName());
        // List.copyOf turns whatever collection comes back into a list, so it can be compared with
        // List.of.
        assertEquals(List.of(claim), List.copyOf(claims.getPlayerClaims(uuid("Alex"))));
        assertEquals(claim, claims.getClaimById(claim.getId()));
        assertFalse(claim.canBuild(uuid("Bob")));
        // x 20 lies outside the claimed 0 to 9 range, so no claim is found.
        assertNull(claims.getClaimAt(new Location(Bukkit.getWorld("world"), 20, 64, 5)));
    }

    @Test
    void otherPluginsChangeClaims() {
        // Job 103: changes made through the API work at once and are saved
        start();
        run("join Alex", "join Bob");
        Claim claim = claim("Alex", 0, 0, 9, 9);
        World world = Bukkit.getWorld("world");
        ClaimManager claims = plugin.getClaimManager();
        assertTrue(claims.trustPlayer(claim, uuid("Bob")));
        run("Bob break 2 63 2");
        // Bob can break a block right after trustPlayer, with no reload in between.
        assertEquals("AIR", world.getBlockAt(2, 63, 2).getType().name());
        Claim spawn = claims.createAdminClaim(new Location(world, 50, 64, 50), new Location(world, 59, 64, 59), "Spawn")
                .getClaim();
        restart();
        claims = plugin.getClaimManager();
        // The trust given through the API comes back after the restart as Bob's BLOCK_BREAK flag.
        assertTrue(claims.getClaimById(claim.getId()).hasFlag(uuid("Bob"), ClaimFlag.BLOCK_BREAK));
        assertTrue(claims.getClaimById(spawn.getId()).isAdminClaim());
        assertTrue(claims.deleteClaim(claims.getClaimById(spawn.getId())));
        restart();
        // A second restart shows the deletion itself was stored, not only done in memory.
        assertNull(plugin.getClaimManager().getClaimById(spawn.getId()));
    }
}
