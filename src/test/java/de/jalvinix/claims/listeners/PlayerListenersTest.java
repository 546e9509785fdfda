package de.jalvinix.claims.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.claims.PluginTestBase;
import de.jalvinix.claims.models.Claim;
import de.jalvinix.claims.models.ClaimFlag;
import de.jalvinix.claims.models.ClaimRole;
import java.util.List;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.WeatherType;
import org.junit.jupiter.api.Test;

class PlayerListenersTest extends PluginTestBase {

    /** A title as the stand-in prints it: the message without prefix, colour codes stripped. */
    private String title(String key, Object... replacements) {
        return "(title) " + ChatColor.stripColor(plugin.getConfigManager().getMessageNoPrefix(key, replacements));
    }

    private Location at(String name) {
        return player(name).getLocation();
    }

    @Test
    void joinCreatesThePlayersRow() {
        // Job 83: a new player's row starts at claims.starting-claim-blocks and the login message says so
        start();
        assertSaid(run("join Alex"), "Alex", msg("claimblocks.login", "{blocks}", "1000", "{claims}", "0"));
        // Alex's row keeps the 1000 it was made with; Bob's is made with the new value, without a message
        restart("claims.starting-claim-blocks", 250, "player-features.login-messages", false);
        List<String> out = run("join Bob");
        assertFalse(out.contains("[Bob] " + msg("claimblocks.login", "{blocks}", "250", "{claims}", "0")), out::toString);
        assertEquals(1000, plugin.getDatabaseManager().getClaimBlocks(uuid("Alex")));
        assertEquals(250, plugin.getDatabaseManager().getClaimBlocks(uuid("Bob")));
    }

    @Test
    void quitStoresPlaytimeAndDropsPendingTransfers() {
        // Job 84: a minute online, then quit -> one minute stored; a transfer offer of the leaver goes
        start();
        run("join Alex", "join Bob");
        claim("Alex", 0, 0, 9, 9);
        run("Alex tp 5 64 5", "Alex /claim transfer Bob");
        server.tick(1200);
        run("quit Alex");
        assertEquals(1, plugin.getDatabaseManager().getPlaytime(uuid("Alex")));
        // Bob's running session counts too
        assertEquals(1, plugin.getDatabaseManager().getPlaytime(uuid("Bob")));
        assertSaid(run("Bob /claim accept"), "Bob", msg("claims.transfer.no-pending"));
    }

    @Test
    void respawnAtTheOwnClaim() {
        // Job 85: without a bed the player respawns at their claim's spawn (its centre); switched off, at the world's
        start();
        run("join Alex");
        Claim claim = claim("Alex", 20, 20, 30, 30);
        run("Alex tp 100 64 100", "Alex respawn");
        assertEquals(claim.getSpawnLocation(), at("Alex"));
        restart("player-features.respawn-in-claim", false);
        run("Alex respawn");
        assertEquals(server.getWorld("world").getSpawnLocation(), at("Alex"));
    }

    @Test
    void walkingInAndOutShowsTheClaimsMessages() {
        // Job 80: default texts as titles, then the claim's own texts, then as chat lines
        start();
        run("join Alex", "join Bob");
        Claim claim = claim("Alex", 10, 10, 29, 29);
        List<String> out = run("Bob tp 5 64 5", "Bob tp 12 64 12");
        assertSaid(out, "Bob", title("claims.enter-claim", "{claim}", claim.getDisplayName(), "{owner}", "Alex"));
        assertSaid(run("Bob tp 5 64 5"), "Bob", title("claims.leave-claim", "{claim}", claim.getDisplayName()));
        run("Alex tp 15 64 15", "Alex /claim entermsg Welcome home", "Alex /claim leavemsg Bye now");
        assertSaid(run("Bob tp 12 64 12"), "Bob", "(title) Welcome home");
        assertSaid(run("Bob tp 5 64 5"), "Bob", "(title) Bye now");
        restart("claims.enter-leave-type", "chat");
        assertSaid(run("Bob tp 12 64 12"), "Bob", "Welcome home");
        restart("claims.enter-leave-messages", false);
        assertTrue(run("Bob tp 5 64 5").isEmpty());
    }

    @Test
    void enteringASubclaimShowsItAndItsBorder() {
        // Jobs 82, 86: visitors get the subclaim's message and its border; rain is cleared where denied to them
        start();
        run("join Alex", "join Bob");
        claim("Alex", 0, 0, 19, 19);
        run("Alex hold GOLDEN_SHOVEL", "Alex click right 2 63 2", "Alex tp 6 64 6", "Alex /claim subclaim",
                "Alex hold AIR", "Bob tp 10 64 10");
        Claim sub = plugin.getClaimManager().getSubclaimAt(new Location(server.getWorld("world"), 4, 64, 4));
        sub.getPermissions().setFlag(ClaimRole.VISITOR, ClaimFlag.WEATHER_RAIN, false);
        List<String> out = run("Bob tp 4 64 4");
        assertSaid(out, "Bob", title("claims.enter-claim", "{claim}", sub.getDisplayName(), "{owner}", "Alex"));
        assertEquals(Material.GLOWSTONE, player("Bob").getShownBlock(2, 63, 2));
        assertEquals(WeatherType.CLEAR, player("Bob").getPlayerWeather());
        run("Bob tp 10 64 10");
        assertNull(player("Bob").getPlayerWeather());
        // The owner's own subclaim keeps quiet for him (SUBCLAIM_MESSAGES)
        assertTrue(run("Alex tp 10 64 10", "Alex tp 4 64 4").isEmpty());
    }

    @Test
    void bannedPlayersCannotWalkIn() {
        // Job 81: Bob banned from Alex's claim -> his step in is cancelled with a message; admins pass
        start();
        run("join Alex", "join Bob");
        Claim claim = claim("Alex", 10, 10, 29, 29);
        run("Alex tp 15 64 15", "Alex /claim ban Bob", "Bob tp 5 64 5");
        assertSaid(run("Bob tp 12 64 12"), "Bob", msg("claims.banned-entry", "{claim}", claim.getDisplayName()));
        assertEquals(5, at("Bob").getBlockX());
        run("Bob tp 50 64 50");
        assertTrue(run("Bob tp 20 64 20").isEmpty());
        assertEquals(50, at("Bob").getBlockX());
        player("Bob").setPermission("horizonsclaims.admin", true);
        run("Bob tp 20 64 20");
        assertEquals(20, at("Bob").getBlockX());
    }

    @Test
    void portalsFollowTheClaimsFlags() {
        // Job 86: a visitor's nether portal in Alex's claim is cancelled; the owner goes through, leaving claim flight
        start();
        run("join Alex", "join Bob");
        claim("Alex", 10, 10, 29, 29);
        run("Bob tp 16 64 16", "Alex tp 16 64 16");
        assertSaid(run("Bob portal nether"), "Bob", msg("protection.denied"));
        assertEquals("world", at("Bob").getWorld().getName());
        run("Bob portal end");
        assertEquals("world", at("Bob").getWorld().getName());
        run("Alex /claimfly", "Alex portal nether");
        assertEquals("world_nether", at("Alex").getWorld().getName());
        assertSaid(run("tick 1"), "Alex", msg("claims.fly.left-claim"));
        assertFalse(player("Alex").getAllowFlight());
        run("Bob tp 40 64 40", "Bob portal nether");
        assertEquals("world_nether", at("Bob").getWorld().getName());
    }
}
