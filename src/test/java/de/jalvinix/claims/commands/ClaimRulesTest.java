/*
 * Drives the plugin through scripted player actions and typed commands to check the guard rules
 * behind the claim commands: location and ownership checks, claim-block costs, overlap, count and
 * size limits, and refunds. Each test boots the plugin with start, sometimes overriding one config
 * key. It feeds lines to run and checks the replies with assertSaid against msg lookups. The
 * helpers at and balance read back the claim at a point and the stored claim-block balance, so
 * refused commands are also shown to leave geometry and balances unchanged.
 */
package de.jalvinix.claims.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.jalvinix.claims.PluginTestBase;
import de.jalvinix.claims.models.Claim;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;

/** The rules the player claim commands rest on, through the commands as players type them. */
class ClaimRulesTest extends PluginTestBase {

    /**
     * Resolves the claim at x, z through the claim manager, always at y 64 in the world named
     * world; it returns null when no claim covers the point, which the assertNull checks rely on.
     */
    private Claim at(int x, int z) {
        return plugin.getClaimManager().getClaimAt(new Location(Bukkit.getWorld("world"), x, 64, z));
    }

    private int balance(String name) {
        // Claim blocks the player still has to spend, read from the database manager; the figures
        // below show it drops by a claim's area on creation, e.g. 1000 to 900 for a 10x10 claim.
        return plugin.getDatabaseManager().getClaimBlocks(uuid(name));
    }

    // Every claim command needs a claim under the player, and all but ban/kick its owner
    @Test
    void notInClaimAndNotOwner() {
        start();
        // Bob stands at 50,50, which no claim covers, so every command in the first loop fails on
        // location before any ownership check.
        run("join Alex", "join Bob", "Bob tp 50 64 50");
        for (String command : List.of("/expand north 5", "/claim shrink north 1", "/trust Alex", "/claim untrust Alex",
                "/deleteclaim", "/claim name Home", "/claim entermsg Hi", "/claimsetspawn", "/claim merge", "/claimkick Alex")) {
            // Both the /claim form and the shortcut form must reply not-in-claim.
            assertSaid(run("Bob " + command), "Bob", msg("claims.not-in-claim"));
        }
        // Alex now owns 0..9 by 0..9 and Bob is moved inside it, so each command in the second
        // loop fails on ownership instead.
        Claim claim = claim("Alex", 0, 0, 9, 9);
        run("Bob tp 5 64 5");
        for (String command : List.of("/claim expand north 5", "/shrink north 1", "/claim trust Alex", "/untrust Alex",
                "/claim delete", "/deleteclaim", "/claim name Mine", "/claim leavemsg Bye", "/claim setspawn",
                "/claimmerge", "/claim ban Alex", "/claim transfer Bob", "/claimsettings")) {
            // Each reply is not-owner, including transfer and settings.
            assertSaid(run("Bob " + command), "Bob", msg("claims.not-owner"));
        }
        // No refused command may have touched the claim: it is the same object at the point, with
        // the same bounds and the default display name, and Bob's 1000 blocks are unspent.
        assertSame(claim, at(5, 5));
        assertEquals(List.of(0, 9, 0, 9), List.of(claim.getMinX(), claim.getMaxX(), claim.getMinZ(), claim.getMaxZ()));
        assertEquals("Alex's Claim", claim.getDisplayName());
        assertEquals(1000, balance("Bob"));
    }

    // A transfer offer, the owner's or an admin's, holds while the claim keeps the owner it had when offered
    @Test
    void transferOfferFollowsTheOwner() {
        start();
        run("join Alex", "join Bob", "join Carl", "join Ada", "op Ada");
        Claim claim = claim("Alex", 0, 0, 9, 9);
        // Two offers for the same claim: Alex offers it to Carl, then the operator Ada, standing
        // in it, offers it to Bob.
        run("Alex tp 5 64 5", "Alex /claim transfer Carl", "Ada tp 5 64 5", "Ada /claim transfer Bob");
        // Bob accepts first, and the reply names Ada as the offerer and the claim under its new
        // default name, Bob's Claim.
        assertSaid(run("Bob /claim accept"), "Bob", msg("claims.transfer.accepted", "{claim}", "Bob's Claim", "{player}", "Ada"));
        assertEquals(uuid("Bob"), claim.getOwnerUUID());
        // Carl's offer was made while Alex owned the claim; the owner is now Bob, so accepting it
        // is refused and ownership stays with Bob.
        assertSaid(run("Carl /claim accept"), "Carl", msg("claims.transfer.invalid"));
        assertEquals(uuid("Bob"), claim.getOwnerUUID());
    }

    // Creating and expanding cost claim blocks; bypass.cost skips the charge
    @Test
    void notEnoughClaimBlocks() {
        // Only 120 starting claim blocks, so a 20x20 selection cannot be paid for.
        start("claims.starting-claim-blocks", 120);
        run("join Alex");
        // Corners 0,0 and 19,19 are inclusive, so the selection is 20x20 = 400 blocks; 400 - 120
        // leaves 280 needed, matching the message.
        List<String> out = run("Alex hold GOLDEN_SHOVEL", "Alex click right 0 63 0", "Alex click right 19 63 19");
        assertSaid(out, "Alex", msg("claims.not-enough-blocks", "{required}", 400, "{available}", 120, "{needed}", 280));
        assertNull(at(5, 5));
        // A 10x10 claim costs 100 and leaves 20, less than the 5x10 = 50 that expanding north by 5
        // would cost.
        Claim claim = claim("Alex", 0, 0, 9, 9);
        assertSaid(run("Alex /expand north 5"), "Alex", msg("claims.expand.not-enough-blocks"));
        assertEquals(100, claim.getArea());
        assertEquals(20, balance("Alex"));
        // With the cost bypass the same expansion goes through to area 150 while the balance stays
        // at 20.
        player("Alex").setPermission("horizonsclaims.bypass.cost", true);
        run("Alex /claim expand north 5");
        assertEquals(150, claim.getArea());
        assertEquals(20, balance("Alex"));
    }

    // No claim over another: creating (a foreign or an own claim), expanding, and subclaims among siblings
    @Test
    void overlaps() {
        start();
        run("join Alex", "join Bob");
        // Alex's claim ends at x 9 and Bob's starts at x 20; the expand step below tries to cross
        // that gap.
        Claim own = claim("Alex", 0, 0, 9, 9);
        Claim foreign = claim("Bob", 20, 0, 29, 9);
        // Bob's selection of -5..15 by -5..3 covers part of Alex's claim, giving the
        // foreign-overlap message.
        List<String> out = run("Bob hold GOLDEN_SHOVEL", "Bob click right -5 63 -5", "Bob click right 15 63 3");
        assertSaid(out, "Bob", msg("claims.overlaps"));
        // Alex's selection overlapping Alex's own claim gets the separate overlaps-own message,
        // and no claim appears at -3,-3.
        out = run("Alex hold GOLDEN_SHOVEL", "Alex click right -5 63 -5", "Alex click right 3 63 3", "Alex hold AIR");
        assertSaid(out, "Alex", msg("claims.overlaps-own"));
        assertNull(at(-3, -3));
        // Expanding east 12 would push maxX from 9 to 21, into Bob's claim at 20, so it is
        // refused; maxX stays 9 and the balance stays at the 900 left after the 100-block claim.
        assertSaid(run("Alex tp 5 64 5", "Alex /expand east 12"), "Alex", msg("claims.expand.overlaps"));
        assertEquals(9, own.getMaxX());
        assertEquals(900, balance("Alex"));
        // The first subclaim spans 1..4, from the clicked corner to where Alex stands.
        run("Alex hold GOLDEN_SHOVEL", "Alex click right 1 63 1", "Alex hold AIR", "Alex tp 4 64 4", "Alex /claim subclaim");
        // The second subclaim, 3..6 from corner 6,6 to the standing point 3,3, overlaps the first,
        // so only one subclaim exists afterwards.
        out = run("Alex hold GOLDEN_SHOVEL", "Alex click right 6 63 6", "Alex hold AIR", "Alex tp 3 64 3", "Alex /claim subclaim");
        assertSaid(out, "Alex", msg("claims.subclaim.overlaps"));
        assertEquals(1, plugin.getClaimManager().getSubclaims(own.getId()).size());
        assertEquals(20, foreign.getMinX());
    }

    // claims.max-claims-per-player counts owned claims and subclaims; horizonsclaims.unlimited lifts it
    @Test
    void claimLimit() {
        // A limit of two, which the claim plus one subclaim below use up.
        start("claims.max-claims-per-player", 2);
        run("join Alex");
        claim("Alex", 0, 0, 9, 9);
        run("Alex hold GOLDEN_SHOVEL", "Alex click right 1 63 1", "Alex hold AIR", "Alex tp 4 64 4", "Alex /claim subclaim");
        // A third, separate 10x10 selection at x 30..39 is refused and leaves nothing at 35,5.
        List<String> out = run("Alex hold GOLDEN_SHOVEL", "Alex click right 30 63 0", "Alex click right 39 63 9");
        assertSaid(out, "Alex", msg("claims.limit-reached", "{max}", 2));
        assertNull(at(35, 5));
        // With the unlimited permission the same claim can be made.
        player("Alex").setPermission("horizonsclaims.unlimited", true);
        assertNotNull(claim("Alex", 30, 0, 39, 9));
    }

    // claims.min-size 5x5 when creating and shrinking, claims.max-size 500x500 when expanding
    @Test
    void sizeLimits() {
        start();
        run("join Alex");
        // Corners 0,0 and 4,3 give 5x4, one short of the 5-long minimum.
        List<String> out = run("Alex hold GOLDEN_SHOVEL", "Alex click right 0 63 0", "Alex click right 4 63 3");
        assertSaid(out, "Alex", msg("claims.too-small", "{min-width}", 5, "{min-length}", 5));
        // A 5x5 claim is exactly the minimum: area 25, and the balance is 1000 - 25 = 975.
        Claim claim = claim("Alex", 0, 0, 4, 4);
        assertEquals(25, claim.getArea());
        // Either shrink would drop one side to 4, so both are refused.
        for (String command : List.of("/shrink north 1", "/claim shrink all 1")) {
            assertSaid(run("Alex " + command), "Alex", msg("claims.too-small", "{min-width}", 5, "{min-length}", 5));
        }
        // A width of 5 + 496 = 501 exceeds 500; the failed expansion leaves area 25 and balance
        // 975 as they were.
        assertSaid(run("Alex /expand west 496"), "Alex", msg("claims.too-large", "{max-width}", 500, "{max-length}", 500));
        assertEquals(25, claim.getArea());
        assertEquals(975, balance("Alex"));
    }

    // Refunds: a subclaim refunds nothing, a claim 80 % of its current area, and its subclaims go with it
    @Test
    void refundsOnDeleteAndShrink() {
        start();
        run("join Alex");
        Claim claim = claim("Alex", 0, 0, 9, 9);
        // After expanding south 5 the claim is 0..9 by 0..14: 100 + 50 = 150 blocks paid, 850
        // left.
        run("Alex /expand south 5", "Alex hold GOLDEN_SHOVEL", "Alex click right 1 63 1", "Alex hold AIR",
                "Alex tp 4 64 4", "Alex /claim subclaim");
        // Alex stands at 4,4 inside the new 1..4 subclaim, so the next delete targets the
        // subclaim, not the parent.
        Claim subclaim = at(2, 2);
        // Deleting that subclaim answers claims.deleted without a refund; the parent is found at
        // 2,2 again and the balance stays 850.
        assertSaid(run("Alex /claim delete"), "Alex", msg("claims.deleted"));
        assertSame(claim, at(2, 2));
        assertEquals(850, balance("Alex"));
        run("Alex hold GOLDEN_SHOVEL", "Alex click right 1 63 1", "Alex hold AIR", "Alex tp 4 64 4", "Alex /claim subclaim");
        // The shortcut, applied to a fresh subclaim, reports a refund of 0 at 80 %.
        assertSaid(run("Alex /deleteclaim"), "Alex", msg("claims.deleted-refund", "{refund}", 0, "{percentage}", 80));
        assertSame(claim, at(2, 2));
        assertEquals(850, balance("Alex"));
        run("Alex hold GOLDEN_SHOVEL", "Alex click right 1 63 1", "Alex hold AIR", "Alex tp 4 64 4", "Alex /claim subclaim");
        Claim second = at(2, 2);
        // From 8,8, inside the parent only, shrinking north by 3 would move minZ to 3 and cut
        // through the 1..4 subclaim, so it is refused.
        assertSaid(run("Alex tp 8 64 8", "Alex /claim shrink north 3"), "Alex", msg("claims.shrink.contains-subclaim"));
        // Shrinking south 5 removes 50 blocks, and 80 % of them come back: 850 + 40 = 890.
        assertSaid(run("Alex /claim shrink south 5"), "Alex",
                msg("claims.shrunk", "{direction}", "SOUTH", "{amount}", 5, "{refund}", 40, "{remaining}", 890));
        // Deleting the 10x10 parent returns 80 % of its current 100 blocks: 890 + 80 = 970.
        assertSaid(run("Alex /claim delete"), "Alex", msg("claims.deleted-refund", "{refund}", 80, "{percentage}", 80));
        assertEquals(970, balance("Alex"));
        // The second subclaim still existed before the parent was deleted, so its absence shows it
        // was removed along with the parent.
        assertNull(plugin.getClaimManager().getClaimById(second.getId()));
        assertNull(plugin.getClaimManager().getClaimById(subclaim.getId()));
    }
}
