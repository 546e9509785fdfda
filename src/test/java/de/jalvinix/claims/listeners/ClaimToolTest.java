/*
 * Exercises the claim shovel and the subclaim tool through scripted clicks. Two right clicks on
 * blocks set the corners of a claim or subclaim, a left click lists nearby claims or tool info,
 * and clicking air, dropping the item or running a claim command ends a selection. The tests read
 * chat messages, the blocks each player is shown, the main-hand item, and the claims and block
 * balances held by the claim manager and database. Corner pairs are inclusive block ranges, so
 * (0,0) to (9,9) is 10 × 10 = 100, and each player here starts at 1000 blocks. The subclaim tool
 * is taken from slot 14 of the claim settings menu.
 */
package de.jalvinix.claims.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.claims.PluginTestBase;
import de.jalvinix.claims.models.Claim;
import java.lang.reflect.Proxy;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ClaimToolTest extends PluginTestBase {

    private Claim claimAt(int x, int z) {
        // Finds the claim covering block x, z at height 64 in the world named world.
        return plugin.getClaimManager().getClaimAt(new Location(Bukkit.getWorld("world"), x, 64, z));
    }

    private ItemStack hand(String name) {
        return server.getPlayer(name).getInventory().getItemInMainHand();
    }

    /** The player presses Q on the stack in the main hand; the server fires the drop event. */
    private PlayerDropItemEvent drop(String name) {
        ItemStack stack = hand(name);
        // The dropped entity is a dynamic proxy of Item that answers getItemStack with the
        // main-hand stack and returns null from every other method.
        Item item = (Item) Proxy.newProxyInstance(Item.class.getClassLoader(), new Class<?>[] {Item.class},
                (proxy, method, args) -> method.getName().equals("getItemStack") ? stack : null);
        PlayerDropItemEvent event = new PlayerDropItemEvent(player(name), item);
        // Fired directly through the plugin manager, so the cancelled state can be read right
        // after; messages it causes are not in run's output.
        server.getPluginManager().callEvent(event);
        return event;
    }

    /** Alex owns (0..19, 0..19) and takes a subclaim tool from the claim's settings menu. */
    private Claim parentWithTool() {
        run("join Alex");
        Claim parent = claim("Alex", 0, 0, 19, 19);
        // Standing inside the claim, Alex opens its settings, takes the tool from slot 14 and
        // closes the menu so later clicks act on the world.
        List<String> out = run("Alex tp 5 64 5", "Alex /claimsettings", "Alex slot 14", "Alex close");
        assertSaid(out, "Alex", msg("claim-gui.subclaim-tool-given", "{claim}", parent.getDisplayName()));
        return parent;
    }

    @Test
    void twoCornerClicksCreateAClaim() {
        // Job 35: 1000 blocks, corners (0,0) and (9,9) -> 10x10, 100 debited; (0,20)-(2,22) too small
        start();
        run("join Alex");
        // The first click sets the corner at 0, 0; the second at 9, 9 gives 10 × 10 = 100 blocks,
        // leaving 1000 - 100 = 900.
        List<String> out = run("Alex /claimtool", "Alex click right 0 63 0", "Alex click right 9 63 9");
        assertSaid(out, "Alex", msg("claims.corner-set", "{x}", "0", "{z}", "0"));
        assertSaid(out, "Alex", msg("claims.created", "{width}", "10", "{length}", "10", "{area}", "100",
                "{cost}", "100", "{remaining}", "900"));
        Claim claim = claimAt(9, 9);
        assertEquals(uuid("Alex"), claim.getOwnerUUID());
        assertEquals(100, claim.getArea());
        assertEquals(900, plugin.getDatabaseManager().getClaimBlocks(uuid("Alex")));
        // (0,20) to (2,22) is only 3 × 3, below the 5 × 5 minimum, so nothing is claimed.
        out = run("Alex click right 0 63 20", "Alex click right 2 63 22");
        assertSaid(out, "Alex", msg("claims.too-small", "{min-width}", "5", "{min-length}", "5"));
        assertNull(claimAt(0, 20));
    }

    @Test
    void secondCornerChecksInOrder() {
        // Blocks, overlap (own or another's), distance to other claims, claim limit; bypass.cost skips the blocks
        start("claims.max-claims-per-player", 2);
        run("join Alex", "join Bob");
        claim("Bob", 100, 0, 109, 9);
        run("Alex hold GOLDEN_SHOVEL");
        // 0..39 is 40 × 40 = 1600 blocks against 1000 available, 600 short.
        List<String> out = run("Alex click right 0 63 0", "Alex click right 39 63 39");
        assertSaid(out, "Alex", msg("claims.not-enough-blocks", "{required}", "1600", "{available}", "1000",
                "{needed}", "600"));
        // The first pair claims 0..9; the second pair, 5..14, overlaps it.
        out = run("Alex click right 0 63 0", "Alex click right 9 63 9", "Alex click right 5 63 5",
                "Alex click right 14 63 14");
        assertSaid(out, "Alex", msg("claims.overlaps-own"));
        // 95..104 reaches into Bob's claim at x 100..104.
        out = run("Alex click right 95 63 0", "Alex click right 104 63 20");
        assertSaid(out, "Alex", msg("claims.overlaps"));
        // 90..96 stays out of Bob's claim, but its edge is 100 - 96 = 4 from his, under the 5 the
        // refusal names.
        out = run("Alex click right 90 63 0", "Alex click right 96 63 9");
        assertSaid(out, "Alex", msg("claims.too-close", "{distance}", "5"));
        // Apart on both axes the larger gap counts: 15 blocks west and 3 north of Bob's claim is far enough
        run("Alex click right 80 63 12", "Alex click right 85 63 16");
        // 80..85, 12..16 is 100 - 85 = 15 from Bob's claim on x and 12 - 9 = 3 on z; the larger
        // gap, 15, is far enough.
        assertEquals(uuid("Alex"), claimAt(80, 12).getOwnerUUID());
        // Alex already owns 0..9 and 80..85, so further claims hit the limit of 2.
        out = run("Alex click right 30 63 0", "Alex click right 34 63 4", "Alex click right 50 63 0",
                "Alex click right 54 63 4");
        assertSaid(out, "Alex", msg("claims.limit-reached", "{max}", "2"));
        assertEquals(2, plugin.getClaimManager().getPlayerClaims(uuid("Alex")).size());
        player("Bob").setPermission("horizonsclaims.bypass.cost", true);
        // With bypass.cost, Bob's 1600-block claim charges nothing, so he keeps the 900 left after
        // his first 10 × 10 claim.
        run("Bob hold GOLDEN_SHOVEL", "Bob click right 200 63 0", "Bob click right 239 63 39");
        assertEquals(1600, claimAt(239, 39).getArea());
        assertEquals(900, plugin.getDatabaseManager().getClaimBlocks(uuid("Bob")));
    }

    @Test
    void rightClickAirOrDroppingTheToolCancelsTheSelection() {
        // Job 36: the first corner's marker goes, the selection is dropped, nothing more is said after
        start();
        run("join Alex", "Alex hold GOLDEN_SHOVEL", "Alex click right 0 63 0");
        // The first corner is marked by a diamond block shown only to Alex at the clicked block.
        assertEquals(Material.DIAMOND_BLOCK, player("Alex").getShownBlock(0, 63, 0));
        // A right click with no block cancels the selection and shows Alex the real block again.
        assertSaid(run("Alex click right"), "Alex", msg("claims.selection-cancelled"));
        assertEquals(Material.GRASS_BLOCK, player("Alex").getShownBlock(0, 63, 0));
        // With no selection left, another air click and a second of ticks produce no output.
        assertTrue(run("Alex click right", "tick 20").isEmpty());
        // A second click after the cancel only sets a new first corner
        assertSaid(run("Alex click right 9 63 9"), "Alex", msg("claims.corner-set", "{x}", "9", "{z}", "9"));
        // Dropping a plain golden shovel is allowed but still ends the selection; the message is
        // read from the player's message list because the drop is not part of run.
        assertFalse(drop("Alex").isCancelled());
        assertTrue(player("Alex").getMessages().get(player("Alex").getMessages().size() - 1)
                .endsWith(plugin.getConfigManager().getMessage("claims.selection-cancelled")));
        assertSaid(run("Alex click right 20 63 20"), "Alex", msg("claims.corner-set", "{x}", "20", "{z}", "20"));
    }

    @Test
    void leftClickShowsTheClaimsAround() {
        // Job 37: 20 blocks south of Alex's claim -> one claim 20 blocks "⬆ North"; inside it -> owner and status
        start();
        run("join Alex", "join Bob");
        claim("Alex", 0, 0, 9, 9);
        // Bob at z 29 is 29 - 9 = 20 south of the claim's edge at z 9, so the claim is listed 20
        // blocks north, within the radius of 50.
        List<String> out = run("Bob hold GOLDEN_SHOVEL", "Bob tp 5 64 29", "Bob click left");
        assertSaid(out, "Bob", msg("claims.nearby.header", "{radius}", "50"));
        assertSaid(out, "Bob", msg("claims.nearby.not-inside"));
        assertSaid(out, "Bob", msg("claims.nearby.found", "{count}", "1"));
        assertSaid(out, "Bob", msg("claims.nearby.entry", "{owner}", "Alex", "{distance}", "20",
                "{direction}", "⬆ North"));
        out = run("Bob tp 5 64 5", "Bob click left 5 63 5");
        // The status is read without the message prefix because it is placed inside another
        // message.
        String visitor = plugin.getConfigManager().getMessageNoPrefix("claims.nearby.status-visitor");
        assertSaid(out, "Bob", msg("claims.nearby.inside", "{owner}", "Alex", "{status}", visitor));
        // At 200, 200 no claim lies within 50 blocks.
        assertSaid(run("Bob tp 200 64 200", "Bob click left"), "Bob", msg("claims.nearby.none"));
    }

    @Test
    void subclaimToolFromTheSettingsMenuMakesASubclaim() {
        // Job 38: parent (0..19, 0..19), clicks (2,2) and (5,5) -> 4x4 subclaim of 16 blocks, tool used up
        start();
        Claim parent = parentWithTool();
        // 2..5 on both axes is 4 × 4 = 16 blocks inside the parent.
        List<String> out = run("Alex click right 2 63 2", "Alex click right 5 63 5");
        Claim sub = plugin.getClaimManager().getSubclaimAt(new Location(Bukkit.getWorld("world"), 3, 64, 3));
        assertSaid(out, "Alex", msg("subclaims.created", "{id}", String.valueOf(sub.getId()), "{width}", "4",
                "{length}", "4", "{area}", "16", "{parent}", parent.getDisplayName()));
        assertEquals(parent.getId(), sub.getParentClaimId());
        assertEquals(uuid("Alex"), sub.getOwnerUUID());
        // Creating the subclaim uses up the tool.
        assertEquals(Material.AIR, hand("Alex").getType());
        // Subclaims cost no blocks
        assertEquals(600, plugin.getDatabaseManager().getClaimBlocks(uuid("Alex")));
    }

    @Test
    void subclaimToolChecks() {
        // Clicks outside the parent or on a subclaim keep the tool; too small drops the corner; others lose it
        start();
        Claim parent = parentWithTool();
        // A click outside the parent is refused and keeps the tool.
        assertSaid(run("Alex click right 30 63 30"), "Alex",
                msg("subclaims.outside-parent", "{claim}", parent.getDisplayName()));
        // 2..3 is 2 × 2, under the minimum of 3; the corner is dropped but the tool stays.
        assertSaid(run("Alex click right 2 63 2", "Alex click right 3 63 3"), "Alex",
                msg("subclaims.too-small", "{min}", "3"));
        // A 4 × 4 subclaim is made at 2..5, then a new tool is taken while standing at 15, 15, in
        // the parent but outside the subclaim.
        run("Alex click right 2 63 2", "Alex click right 5 63 5", "Alex tp 15 64 15", "Alex /claimsettings",
                "Alex slot 14", "Alex close");
        Claim sub = plugin.getClaimManager().getSubclaimAt(new Location(Bukkit.getWorld("world"), 3, 64, 3));
        // A corner inside the existing subclaim is refused.
        assertSaid(run("Alex click right 4 63 4"), "Alex",
                msg("subclaims.overlaps-existing", "{name}", sub.getDisplayName()));
        run("join Bob");
        // Bob holds Alex's tool; since he does not own the parent, he is refused and the tool is
        // taken from him.
        server.getPlayer("Bob").getInventory().setItemInMainHand(hand("Alex"));
        assertSaid(run("Bob click right 10 63 10"), "Bob", msg("claims.not-owner"));
        assertEquals(Material.AIR, hand("Bob").getType());
        // A tool whose parent is gone is removed too
        run("op Alex", "Alex /claimadmin delete");
        assertSaid(run("Alex click right 10 63 10"), "Alex", msg("subclaims.parent-not-found"));
        assertEquals(Material.AIR, hand("Alex").getType());
    }

    @Test
    void subclaimToolInfoAndDiscard() {
        // Job 39: left click -> the parent's subclaim count; right click in the air -> tool deleted
        start();
        Claim parent = parentWithTool();
        // The parent has no subclaims yet, so the count is 0.
        assertSaid(run("Alex click left"), "Alex",
                msg("subclaims.tool-info", "{claim}", parent.getDisplayName(), "{count}", "0"));
        assertSaid(run("Alex click right"), "Alex", msg("subclaims.tool-discarded"));
        assertEquals(Material.AIR, hand("Alex").getType());
    }

    @Test
    void subclaimToolStaysInTheInventory() {
        // Job 40: no dropping, no shift-click or number key into an open chest
        start();
        parentWithTool();
        // Dropping the subclaim tool is cancelled, and the refusal is the player's last message
        // because the drop bypasses run.
        assertTrue(drop("Alex").isCancelled());
        assertEquals(plugin.getConfigManager().getMessage("subclaims.tool-no-drop"),
                player("Alex").getMessages().get(player("Alex").getMessages().size() - 1));
        // In a view over this 27-slot chest, raw slots 0 to 26 are the chest and slot 27 is the
        // first slot of the player's part.
        Inventory chest = Bukkit.createInventory(null, 27, "Chest");
        player("Alex").openInventory(chest);
        // Shift-clicking from the player's part and pressing key 1 over chest slot 0 are both
        // refused, so the chest stays empty and the tool stays in hand.
        assertSaid(run("Alex slot 27 shift"), "Alex", msg("subclaims.tool-no-store"));
        assertSaid(run("Alex slot 0 key 1"), "Alex", msg("subclaims.tool-no-store"));
        assertNull(chest.getItem(0));
        assertEquals(Material.GOLDEN_SHOVEL, hand("Alex").getType());
    }

    @Test
    void subclaimAndAdminClaimCommandsEndTheCornerMarker() {
        // /claim subclaim and /claimadmin adminclaim stop the first-corner marker and preview
        start();
        run("join Alex", "op Alex");
        claim("Alex", 0, 0, 19, 19);
        // Alex sets a first corner at 2, 2, then runs /claim subclaim at 6, 6 inside his claim,
        // which ends that selection.
        run("Alex hold GOLDEN_SHOVEL", "Alex click right 2 63 2", "Alex tp 6 64 6", "Alex /claim subclaim");
        assertEquals(Material.GRASS_BLOCK, player("Alex").getShownBlock(2, 63, 2));
        // Twenty ticks passing with no output show the preview is gone as well.
        assertTrue(server.tick(20).isEmpty());
        // The same holds for a first corner at 30, 30 followed by /claimadmin adminclaim at 36,
        // 36, which makes an admin claim covering 33, 33.
        run("Alex click right 30 63 30", "Alex tp 36 64 36", "Alex /claimadmin adminclaim");
        assertTrue(claimAt(33, 33).isAdminClaim());
        assertEquals(Material.GRASS_BLOCK, player("Alex").getShownBlock(30, 63, 30));
        assertTrue(server.tick(20).isEmpty());
    }
}
