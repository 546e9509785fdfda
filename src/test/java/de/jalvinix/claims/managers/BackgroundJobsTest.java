package de.jalvinix.claims.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.claims.PluginTestBase;
import de.jalvinix.claims.models.Claim;
import de.jalvinix.claims.utils.GlowEntityManager;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

class BackgroundJobsTest extends PluginTestBase {

    private String earned(int amount, int total) {
        return msg("claimblocks.earned", "{amount}", String.valueOf(amount), "{total}", String.valueOf(total));
    }

    @Test
    void playtimeAwardsClaimBlocks() {
        // Job 87: one minute online with reward-interval-minutes 1 earns claim-blocks-per-reward
        start("claims.reward-interval-minutes", 1, "claims.claim-blocks-per-reward", 50);
        run("join Alex");
        assertTrue(server.tick(1180).isEmpty());
        assertSaid(server.tick(20), "Alex", earned(50, 1050));
        assertEquals(1050, plugin.getDatabaseManager().getClaimBlocks(uuid("Alex")));
    }

    @Test
    void playtimeRewardsStopAtTheCap() {
        // Awards are trimmed to max-accrued-claim-blocks, none at the cap, and resume once below it
        start("claims.reward-interval-minutes", 1, "claims.claim-blocks-per-reward", 50,
                "claims.max-accrued-claim-blocks", 1020);
        run("join Alex");
        assertSaid(server.tick(1200), "Alex", earned(20, 1020));
        assertTrue(server.tick(1200).isEmpty());
        claim("Alex", 0, 0, 9, 9);
        assertSaid(server.tick(20), "Alex", earned(50, 970));
        // No blocks per reward: no awards at all
        restart("claims.claim-blocks-per-reward", 0);
        assertTrue(server.tick(2400).isEmpty());
        assertEquals(970, plugin.getDatabaseManager().getClaimBlocks(uuid("Alex")));
    }

    /** Lets the player go offline, last seen the given number of days ago. */
    private void away(String name, int days) {
        run("quit " + name);
        ((StandInPlayer) server.getOfflinePlayer(name))
                .setLastPlayed(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
    }

    @Test
    void inactiveOwnersClaimsExpireWithRefund() {
        // Job 88: owner last online 100 days ago, 100-block claim -> deleted within one interval, owner +50
        start("expiration.enabled", true, "expiration.check-interval-minutes", 1);
        run("join Alex");
        int id = claim("Alex", 0, 0, 9, 9).getId();
        away("Alex", 100);
        server.tick(1199);
        assertNotNull(plugin.getClaimManager().getClaimById(id));
        server.tick(2);
        assertNull(plugin.getClaimManager().getClaimById(id));
        assertEquals(950, plugin.getDatabaseManager().getClaimBlocks(uuid("Alex")));
    }

    @Test
    void expirationSparesProtectedAndSmallClaims() {
        // Expired only past both days-until-expiration and new-player-protection-days; small claims exempt
        start("expiration.enabled", true, "expiration.check-interval-minutes", 1,
                "expiration.days-until-expiration", 10, "expiration.new-player-protection-days", 30,
                "expiration.min-claim-size-for-expiration", 50, "expiration.refund-percentage", 20);
        run("join Alex", "join Bob", "join Cara");
        Claim alex = claim("Alex", 0, 0, 9, 9);
        Claim bob = claim("Bob", 20, 0, 29, 9);
        Claim cara = claim("Cara", 40, 0, 44, 4);
        away("Alex", 40);
        away("Bob", 20);
        away("Cara", 40);
        server.tick(1201);
        List<Claim> left = List.copyOf(plugin.getClaimManager().getAllClaims());
        assertFalse(left.contains(alex));
        assertTrue(left.contains(bob) && left.contains(cara), left::toString);
        assertEquals(920, plugin.getDatabaseManager().getClaimBlocks(uuid("Alex")));
    }

    @Test
    void claimBorderIsShownToItsPlayerForTheDuration() {
        // Job 89: fake gold border with glowstone at corners, midpoints and every 5th block, emerald at the
        // second corner; only Alex sees it, the world keeps its blocks; restored after 10 s
        start();
        run("join Alex", "join Bob");
        claim("Alex", 0, 0, 9, 9);
        StandInPlayer alex = player("Alex");
        server.tick(1);
        assertEquals(Material.GLOWSTONE, alex.getShownBlock(0, 63, 0));
        assertEquals(Material.GOLD_BLOCK, alex.getShownBlock(1, 63, 0));
        assertEquals(Material.GLOWSTONE, alex.getShownBlock(4, 63, 0));
        assertEquals(Material.GLOWSTONE, alex.getShownBlock(5, 63, 0));
        assertEquals(Material.GOLD_BLOCK, alex.getShownBlock(0, 63, 7));
        assertEquals(Material.EMERALD_BLOCK, alex.getShownBlock(9, 63, 9));
        assertEquals(Material.GRASS_BLOCK, alex.getShownBlock(5, 63, 5));
        assertEquals(Material.GRASS_BLOCK, player("Bob").getShownBlock(0, 63, 0));
        assertEquals(Material.GRASS_BLOCK, Bukkit.getWorld("world").getBlockAt(0, 63, 0).getType());
        // The first corner's delayed restore leaves the border corner drawn there
        server.tick(2);
        assertEquals(Material.GLOWSTONE, alex.getShownBlock(0, 63, 0));
        server.tick(205);
        assertEquals(Material.GRASS_BLOCK, alex.getShownBlock(0, 63, 0));
        assertEquals(Material.GRASS_BLOCK, alex.getShownBlock(9, 63, 9));

        // A border viewed before a new claim does not hide the new claim's border when its own time is up
        run("Alex tp 5 64 5", "Alex /claiminfo");
        server.tick(100);
        claim("Alex", 20, 0, 29, 9);
        server.tick(110);
        assertEquals(Material.GOLD_BLOCK, alex.getShownBlock(21, 63, 0));
    }

    @Test
    void glowMarkersFollowTheBorder() {
        // Job 90: glowing BlockDisplay markers in team hc_glow_yellow, removed after the duration;
        // switched off by visualization.glow-entities.enabled
        start();
        run("join Alex");
        claim("Alex", 0, 0, 9, 9);
        GlowEntityManager glow = plugin.getGlowEntityManager();
        assertTrue(glow.hasGlowEntities(uuid("Alex")));
        assertNotNull(Bukkit.getScoreboardManager().getMainScoreboard().getTeam("hc_glow_yellow"));
        server.tick(201);
        assertFalse(glow.hasGlowEntities(uuid("Alex")));
        restart("visualization.glow-entities.enabled", false);
        claim("Alex", 20, 0, 29, 9);
        assertFalse(plugin.getGlowEntityManager().hasGlowEntities(uuid("Alex")));
    }
}
