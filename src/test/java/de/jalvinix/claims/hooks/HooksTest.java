/*
 * Checks the plugin's hooks into WorldGuard, dynmap, BlueMap, PlaceholderAPI and custom item
 * sources by running console commands on the test server and reading what they print. Claims come
 * from the base class helpers. Placeholder values are fetched as one space-separated line, so each
 * expected string lists values in the order of the ids asked for, and an empty value leaves an
 * extra space. Some tests change the configuration at start or restart. The icon test rewrites the
 * gui file on disk and restarts so the plugin loads it again.
 */
package de.jalvinix.claims.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.claims.PluginTestBase;
import de.jalvinix.claims.models.Claim;
import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class HooksTest extends PluginTestBase {

    /** The player's values of the given placeholder ids, through PlaceholderAPI's /papi parse. */
    private String papi(String player, String ids) {
        // Each id is wrapped, so "claims_count pvp" becomes "%horizonsclaims_claims_count%
        // %horizonsclaims_pvp%", and the parse returns the values joined by single spaces.
        String text = Arrays.stream(ids.split(" ")).map(id -> "%horizonsclaims_" + id + "%")
                .collect(Collectors.joining(" "));
        // The first output line holds the parsed text behind the console prefix.
        return run("/papi parse " + player + " " + text).get(0).replace("[Console] ", "");
    }

    @Test
    void claimsMayNotTouchWorldGuardRegions() {
        // Job 92: region 100..120; a claim over its corner is refused, also one enclosing a small region;
        // the bypass permission lets it through
        start();
        run("join Alex", "/rg define spawn 100 100 120 120", "/rg define well 202 202 204 204");
        // The selection 95..105 takes in the corner 100..105 of the spawn region, so the second
        // corner is refused and no claim exists at 100, 100.
        assertSaid(run("Alex hold GOLDEN_SHOVEL", "Alex click right 95 63 95", "Alex click right 105 63 105"),
                "Alex", msg("claims.worldguard-region"));
        assertNull(plugin.getClaimManager().getClaimAt(new Location(Bukkit.getWorld("world"), 100, 64, 100)));
        // The claim 200..210 fully encloses the region 202..204 and is also refused, so claim
        // returns null.
        assertNull(claim("Alex", 200, 200, 210, 210));
        player("Alex").setPermission("horizonsclaims.bypass.worldguard", true);
        // With the bypass permission, the same overlap with the spawn region is allowed.
        assertNotNull(claim("Alex", 95, 95, 105, 105));
    }

    @Test
    void claimsAppearOnDynmap() {
        // Job 93: an area marker per claim in the "Claims" set, removed when the claim is deleted
        start();
        run("join Alex", "tick 41");
        int id = claim("Alex", 0, 0, 9, 9).getId();
        // The claim covers blocks 0..9, so the marker's corners run to 10.0, the outer edge of the
        // last block.
        assertTrue(run("/dmarker list").contains("[Console]   claim_" + id + " \"<b>Alex's Claim</b>\" world world "
                + "corners (0.0, 0.0) (10.0, 0.0) (10.0, 10.0) (0.0, 10.0) fill #FFFF00 0.35 line 2 1.0 #FFFF00"));
        run("Alex /claim delete");
        // After deletion, the Claims set is expected to hold 0 area markers.
        assertTrue(run("/dmarker list").contains("[Console] set horizonsclaims.claims \"Claims\" priority 10 "
                + "hidden false labels true: 0 area markers"));
    }

    @Test
    void claimsAppearOnBlueMapAndGoWithTheirClaims() {
        // Job 94: shape markers on the next update, removed when the claim is deleted
        start("bluemap.update-interval", 1);
        run("join Alex", "tick 61");
        int id = claim("Alex", 0, 0, 9, 9).getId();
        String marker = "[Console]     claim_" + id + " \"Alex's Claim\" shape";
        // Twenty ticks pass before each read, so the next update at an interval of 1 has run.
        server.tick(20);
        assertTrue(run("/bluemap markers").stream().anyMatch(line -> line.startsWith(marker)));
        run("Alex /claim delete");
        server.tick(20);
        assertFalse(run("/bluemap markers").stream().anyMatch(line -> line.startsWith(marker)));
    }

    @Test
    void accountPlaceholders() {
        // Job 95: counts, blocks (total = balance + used), playtime in whole minutes while online, PvP state
        start("claims.claim-blocks-per-reward", 0);
        run("join Alex");
        claim("Alex", 0, 0, 9, 9);
        run("/claimadmin giveblocks Alex 25", "Alex /pvp off");
        // 135 minutes at 20 ticks a second is 135 × 60 × 20 = 162000 ticks.
        server.tick(135 * 60 * 20);
        // Totals: 1000 + 25 bonus = 1025, 100 used by the 10 × 10 claim, 925 available. Playtime
        // is 135 / 60.0 = 2.25 hours, shown to one decimal in the default locale, 2 whole hours
        // and 135 minutes. PvP off reads OFF, OFF and false.
        assertEquals("1 5 1025 100 925 25 " + String.format("%.1f", 135 / 60.0) + " 2 135 OFF OFF false 100",
                papi("Alex", "claims_count claims_limit blocks_total blocks_used blocks_available blocks_bonus "
                        + "playtime playtime_hours playtime_minutes pvp_status pvp pvp_enabled total_claim_area"));
    }

    @Test
    void whereIStandPlaceholders() {
        // Job 96: the claim (and subclaim) under an online player
        start();
        run("join Alex", "join Bob");
        Claim claim = claim("Alex", 0, 0, 9, 9);
        run("Alex /trust Bob");
        String ids = "current_claim current_claim_name current_claim_owner current_claim_id in_claim is_owner "
                + "is_trusted trusted_count claim_area current_claim_area in_subclaim can_build";
        // Both players stand in Alex's claim after joining; Bob, the only trusted player, makes
        // trusted_count 1, and the area is 10 × 10 = 100.
        assertEquals("Alex's Claim Alex's Claim Alex " + claim.getId() + " true true false 1 100 100 false true",
                papi("Alex", ids));
        // Bob's values differ only in is_owner false and is_trusted true.
        assertTrue(papi("Bob", ids).endsWith("true false true 1 100 100 false true"));
        org.bukkit.World world = Bukkit.getWorld("world");
        // The subclaim 0..3 covers where Bob stands, and inside it Bob, though trusted on the
        // parent, is expected not to build.
        Claim sub = plugin.getClaimManager().createSubclaim(player("Alex"), claim,
                new Location(world, 0, 64, 0), new Location(world, 3, 64, 3)).getClaim();
        assertEquals("true " + sub.getDisplayName() + " " + sub.getDisplayName() + " false",
                papi("Bob", "in_subclaim current_subclaim current_subclaim_name can_build"));
    }

    @Test
    void placeholderEdgeCases() {
        // Outside claims, offline, no player, a visitor, unknown ids and the PvP toggle switched off
        start();
        run("join Alex", "join Bob");
        claim("Alex", 0, 0, 9, 9);
        run("Bob tp 30 64 30");
        String ids = "current_claim in_claim is_owner trusted_count claim_area in_subclaim can_build";
        // Outside any claim current_claim is empty, giving the leading space; counts and areas are
        // 0, and building is allowed.
        assertEquals(" false false 0 0 false true", papi("Bob", ids));
        run("Bob tp 5 64 5");
        // As an untrusted visitor inside the claim, Bob may not build.
        assertEquals("Alex's Claim true false 0 100 false false", papi("Bob", ids));
        run("quit Alex");
        // Once Alex is offline, the location values fall back to the outside ones, while
        // claims_count still reports his one claim.
        assertEquals(" false false 0 0 false true 1", papi("Alex", ids + " claims_count"));
        // With no player at all, the placeholder resolves to an empty string.
        assertEquals("", PlaceholderAPI.setPlaceholders((OfflinePlayer) null, "%horizonsclaims_claims_count%"));
        // An unknown id is left as written.
        assertEquals("%horizonsclaims_nothing%", papi("Bob", "nothing"));
        restart("pvp-toggle.enabled", false);
        // With the PvP toggle disabled, both PvP values read N/A and pvp_enabled reads true.
        assertEquals("N/A N/A true", papi("Bob", "pvp_status pvp pvp_enabled"));
    }

    @Test
    void customItemsAsGuiIcons() throws Exception {
        // Job 98: item-plugin ids, a head-database key and vanilla names in any case as GUI materials
        start();
        File file = new File(plugin.getDataFolder(), "gui/gui_en_US.yml");
        YamlConfiguration gui = YamlConfiguration.loadConfiguration(file);
        // The test expects this item-plugin id to show as PAPER.
        gui.set("claimblocks-shop.items.buy-header.material", "itemsadder:shop:coin");
        // The lower-case vanilla name resolves to DIAMOND.
        gui.set("claimblocks-shop.items.sell-header.material", "diamond");
        gui.set("claimblocks-shop.items.info.material", null);
        // Clearing the material and setting a head-database key gives a PLAYER_HEAD icon.
        gui.set("claimblocks-shop.items.info.head-database", "7");
        gui.save(file);
        restart();
        run("join Alex");
        var shop = run("Alex /claimblockshop");
        assertTrue(shop.contains("[Alex]   slot 10: PAPER \"▼ BUY ▼\""), shop::toString);
        assertTrue(shop.contains("[Alex]   slot 28: DIAMOND \"▼ SELL ▼\""), shop::toString);
        assertTrue(shop.contains("[Alex]   slot 4: PLAYER_HEAD \"✦ Your Status ✦\""), shop::toString);
    }
}
