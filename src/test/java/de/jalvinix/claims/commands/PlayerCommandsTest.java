/*
 * Exercises each player claim command through both spellings a player can type: /claim with a
 * subcommand, and the standalone shortcut. Each test checks the reply lines, the in-memory claim
 * and what the database stored. Tests script joins, movement, tool clicks and commands through
 * run, whose output lines name the receiving player in brackets, and compare them with config
 * messages via msg. Geometry and balances are checked against worked figures from a 1000-block
 * start. The helpers at, stored, balance and tab read back the claim at a point, persisted claims,
 * stored claim blocks and Alex's tab completions.
 */
package de.jalvinix.claims.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.claims.PluginTestBase;
import de.jalvinix.claims.models.Claim;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The player claim commands, through /claim and the shortcut commands. */
class PlayerCommandsTest extends PluginTestBase {

    /**
     * Resolves the claim at x, z at y 64 in the world named world, or null when none covers it.
     */
    private Claim at(int x, int z) {
        return plugin.getClaimManager().getClaimAt(new Location(Bukkit.getWorld("world"), x, 64, z));
    }

    // The claim as the database holds it
    private Claim stored(int id) {
        // Reloads every claim from the database and picks the one with this id, so assertions
        // check what was persisted rather than the cached Claim object; it returns null once the
        // row is gone.
        return plugin.getDatabaseManager().loadAllClaims().stream().filter(c -> c.getId() == id).findFirst().orElse(null);
    }

    private int balance(String name) {
        return plugin.getDatabaseManager().getClaimBlocks(uuid(name));
    }

    private List<String> tab(String command, String... args) {
        // Tab completion as Alex for the given command and arguments; the last argument is the
        // partial word being completed.
        return server.getPluginCommand(command).tabComplete(player("Alex"), command, args);
    }

    // Job 1: /claim foo -> the 15 help lines in order, without prefix
    @Test
    void unknownSubcommandShowsHelp() {
        start();
        run("join Alex");
        // Help keys in the order the reply must list them; each expected line is the message
        // without prefix and with colour codes stripped.
        List<String> expected = List.of("header", "tool", "list", "info", "blocks", "expand", "shrink", "trust",
                "untrust", "tp", "name", "entermsg", "delete", "subclaim", "transfer").stream()
                .map(k -> "[Alex] " + ChatColor.stripColor(plugin.getConfigManager().getMessageNoPrefix("help." + k)))
                .toList();
        // The whole output must equal this list, so no other line may come before or after the
        // help.
        assertEquals(expected, run("Alex /claim foo"));
    }

    // Job 2: /claimtool hands out the tool; /claim tool shares its cooldown
    @Test
    void claimToolAndCooldown() {
        start();
        run("join Alex");
        assertSaid(run("Alex /claimtool"), "Alex", msg("claims.tool-given"));
        // The tool lands in the main hand as a golden shovel named Claim Tool once colour is
        // stripped.
        ItemStack tool = ((Player) player("Alex")).getInventory().getItemInMainHand();
        assertEquals(Material.GOLDEN_SHOVEL, tool.getType());
        assertEquals("Claim Tool", ChatColor.stripColor(tool.getItemMeta().getDisplayName()));
        // Asking again right away through /claim tool hits the cooldown started by /claimtool,
        // reported as 60 seconds.
        assertSaid(run("Alex /claim tool"), "Alex", msg("claims.tool-cooldown", "{seconds}", 60));
    }

    // Job 3: /claims and /claim list show the owner's claims
    @Test
    void listClaims() {
        start();
        run("join Alex");
        assertSaid(run("Alex /claims"), "Alex", msg("claims.no-claims"));
        claim("Alex", 0, 0, 9, 9);
        List<String> out = run("Alex /claims");
        // The 10x10 claim at 0,0 yields one header with count 1 and one entry with area 100;
        // /claim list must give exactly the same lines.
        assertEquals(List.of("[Alex] " + msg("claims.list.header", "{count}", 1), "[Alex] " + msg("claims.list.entry",
                "{index}", 1, "{world}", "world", "{x}", 0, "{z}", 0, "{area}", 100)), out);
        assertEquals(out, run("Alex /claim list"));
    }

    // Job 4: /claimblocks and /claim blocks: total = balance + used, available = balance
    @Test
    void claimBlockBalance() {
        start();
        run("join Alex");
        claim("Alex", 0, 0, 9, 9);
        // After a 100-block claim, the total of 1000 is the balance of 900 plus 100 used, with no
        // bonus; both lines share these placeholders.
        Object[] figures = {"{total}", 1000, "{available}", 900, "{used}", 100, "{bonus}", 0};
        List<String> out = run("Alex /claimblocks");
        assertEquals(List.of("[Alex] " + msg("claimblocks.balance", figures),
                "[Alex] " + msg("claimblocks.balance-detail", figures)), out);
        assertEquals(out, run("Alex /claim blocks"));
    }

    // Job 5: /claiminfo shows trusted names to the owner only, /claim info to anyone
    @Test
    void claimInfo() {
        start();
        run("join Alex", "join Bob", "join Cleo");
        claim("Alex", 0, 0, 9, 9);
        run("Alex /trust Bob");
        // Cleo is neither owner nor trusted; the trusted line is built once so the checks below
        // can test both its absence and its presence.
        String trusted = "[Cleo] " + msg("claims.info.trusted", "{players}", "Bob");
        List<String> visitor = run("Cleo /claiminfo");
        assertSaid(visitor, "Cleo", msg("claims.info.owner", "{owner}", "Alex"));
        assertSaid(visitor, "Cleo", msg("claims.info.size", "{width}", 10, "{length}", 10, "{area}", 100));
        // /claiminfo hides the trusted list from Cleo, while /claim info shows it to the same
        // visitor.
        assertFalse(visitor.contains(trusted));
        assertTrue(run("Cleo /claim info").contains(trusted));
        assertSaid(run("Alex /claiminfo"), "Alex", msg("claims.info.trusted", "{players}", "Bob"));
    }

    // Job 6: /expand north 5 -> z -5..9, 50 blocks paid; /claim expand reaches the same code
    @Test
    void expand() {
        start();
        run("join Alex");
        Claim claim = claim("Alex", 0, 0, 9, 9);
        // Expanding north 5 on a 10-wide claim adds 5x10 = 50 blocks: 1000 - 100 - 50 = 850.
        assertSaid(run("Alex /expand north 5"), "Alex",
                msg("claims.expanded", "{direction}", "NORTH", "{amount}", 5, "{cost}", 50, "{remaining}", 850));
        assertEquals(150, claim.getArea());
        assertSame(claim, at(2, -5));
        // e abbreviates east; the claim is now 15 long (z -5..9), so 5 more columns cost 75 and
        // leave 775.
        run("Alex /claim expand e 5");
        assertEquals(14, claim.getMaxX());
        assertEquals(775, balance("Alex"));
        // Both edges are also checked in the stored claim, so each expansion was persisted.
        assertEquals(-5, stored(claim.getId()).getMinZ());
        assertEquals(14, stored(claim.getId()).getMaxX());
    }

    // Job 7: a 10x15 claim, /claim shrink north 5 -> area 100, refund 40
    @Test
    void shrink() {
        start();
        run("join Alex");
        Claim claim = claim("Alex", 0, 0, 9, 14);
        // The 10x15 claim cost 150 and left 850; shrinking north 5 frees 50 blocks and refunds 80
        // % of them, 850 + 40 = 890, and minZ moves from 0 to 5 so 2,2 is no longer claimed.
        assertSaid(run("Alex /claim shrink north 5"), "Alex",
                msg("claims.shrunk", "{direction}", "NORTH", "{amount}", 5, "{refund}", 40, "{remaining}", 890));
        assertEquals(100, claim.getArea());
        assertNull(at(2, 2));
        assertEquals(5, stored(claim.getId()).getMinZ());
    }

    // Job 8: /trust lets a player build, /claim untrust takes it back; /claim trust tells the target
    @Test
    void trustAndUntrust() {
        start();
        run("join Alex", "join Bob");
        Claim claim = claim("Alex", 0, 0, 9, 9);
        // The trust reply goes to Alex, and Bob's break at 3,63,3 then succeeds and leaves air;
        // the trust is also stored.
        assertSaid(run("Alex /trust Bob", "Bob break 3 63 3"), "Alex", msg("claims.trusted", "{player}", "Bob"));
        assertEquals(Material.AIR, Bukkit.getWorld("world").getBlockAt(3, 63, 3).getType());
        assertTrue(stored(claim.getId()).getTrustedPlayers().contains(uuid("Bob")));
        // After the untrust, Bob's break at 4,63,4 leaves the block in place.
        assertSaid(run("Alex /claim untrust Bob", "Bob break 4 63 4"), "Alex", msg("claims.untrusted", "{player}", "Bob"));
        assertNotEquals(Material.AIR, Bukkit.getWorld("world").getBlockAt(4, 63, 4).getType());
        // Untrusting a player who is not trusted is refused with not-trusted.
        assertSaid(run("Alex /untrust Bob"), "Alex", msg("claims.not-trusted", "{player}", "Bob"));
        // /claim trust also sends Bob a trusted-by notice.
        assertSaid(run("Alex /claim trust Bob"), "Bob", msg("claims.trusted-by", "{player}", "Alex"));
    }

    // Job 9: /deleteclaim and /claim delete refund 80 % to the owner, also when an admin deletes the claim
    @Test
    void deleteRefunds() {
        start();
        run("join Alex", "join Ada", "op Ada");
        Claim claim = claim("Alex", 0, 0, 9, 9);
        // 80 % of the 100 blocks come back, 900 + 80 = 980, and the claim is gone from both lookup
        // and the database.
        assertSaid(run("Alex /deleteclaim"), "Alex", msg("claims.deleted-refund", "{refund}", 80, "{percentage}", 80));
        assertEquals(980, balance("Alex"));
        assertNull(at(5, 5));
        assertNull(stored(claim.getId()));
        claim("Alex", 0, 0, 9, 9);
        // The same through /claim delete: 880 + 80 = 960, and Alex owns no claims afterwards.
        assertSaid(run("Alex /claim delete"), "Alex", msg("claims.deleted-refund", "{refund}", 80, "{percentage}", 80));
        assertEquals(960, balance("Alex"));
        assertTrue(plugin.getClaimManager().getPlayerClaims(uuid("Alex")).isEmpty());
        run("Ada tp 5 64 5");
        // Ada is an operator standing at 5,5; each delete by Ada credits 80 to Alex, the owner, on
        // top of whatever Alex had, while Ada's balance stays 1000.
        for (String command : List.of("/claim delete", "/deleteclaim")) {
            claim("Alex", 0, 0, 9, 9);
            int paid = balance("Alex");
            assertSaid(run("Ada " + command), "Ada", msg("claims.deleted-refund", "{refund}", 80, "{percentage}", 80));
            assertEquals(paid + 80, balance("Alex"));
        }
        assertEquals(1000, balance("Ada"));
    }

    // Job 10: /claim tp lists; the owner is teleported by id, a stranger is refused, an unknown name is not found
    @Test
    void teleport() {
        // With a warmup of 0, the teleports below are checked right after the command returns.
        start("claims.teleport-warmup", 0);
        run("join Alex", "join Bob");
        Claim claim = claim("Alex", 0, 0, 9, 9);
        // Without an argument, /claim tp lists the owner's claims by index, name and id, while the
        // shortcut /claimtp answers with its usage.
        assertSaid(run("Alex /claim tp"), "Alex",
                msg("claims.teleport.list-entry", "{index}", 1, "{name}", claim.getDisplayName(), "{id}", claim.getId()));
        assertSaid(run("Alex /claimtp"), "Alex", msg("usage.tp"));
        run("Alex tp 100 64 100", "Bob tp 100 64 100");
        // Teleporting by numeric id moves Alex from 100,100 into the claim.
        assertSaid(run("Alex /claim tp " + claim.getId()), "Alex", msg("claims.tp.success", "{claim}", claim.getDisplayName()));
        assertTrue(claim.contains(player("Alex").getLocation()));
        // Bob asking for Alex is refused with no-permission and is not moved; a target matching
        // nothing gives not-found with the typed name.
        assertSaid(run("Bob /claimtp Alex"), "Bob", msg("claims.tp.no-permission"));
        assertFalse(claim.contains(player("Bob").getLocation()));
        assertSaid(run("Bob /claimtp Nobody"), "Bob", msg("claims.tp.not-found", "{target}", "Nobody"));
    }

    // Job 11: /claim name My Base -> /claim tp finds it by name; clear restores the default name
    @Test
    void nameClaim() {
        start("claims.teleport-warmup", 0);
        run("join Alex");
        Claim claim = claim("Alex", 0, 0, 9, 9);
        // The two words are joined into one name and stored as typed.
        assertSaid(run("Alex /claim name My Base"), "Alex", msg("claims.name.set", "{name}", "My Base"));
        assertEquals("My Base", stored(claim.getId()).getClaimName());
        run("Alex tp 100 64 100");
        // Base, a part of the name, is enough for /claim tp to find the claim.
        assertSaid(run("Alex /claim tp Base"), "Alex", msg("claims.tp.success", "{claim}", "My Base"));
        // A name of 33 characters is refused as too long.
        assertSaid(run("Alex /claim name " + "x".repeat(33)), "Alex", msg("claims.name.too-long"));
        // clear drops the custom name, so the display name falls back to the owner's name followed
        // by 's Claim.
        assertSaid(run("Alex /claim name clear"), "Alex", msg("claims.name.cleared"));
        assertEquals("Alex's Claim", claim.getDisplayName());
    }

    // Job 12: /claim entermsg and leavemsg set the texts a visitor sees, and show them back
    @Test
    void enterAndLeaveMessages() {
        start();
        run("join Alex", "join Bob");
        claim("Alex", 0, 0, 9, 9);
        run("Bob tp 50 64 50");
        // {player} is stored literally and shown back unchanged; Bob's title below shows it filled
        // in when he enters.
        assertSaid(run("Alex /claim entermsg Welcome {player}!"), "Alex", msg("claims.entermsg.set"));
        assertSaid(run("Alex /claim leavemsg Bye"), "Alex", msg("claims.leavemsg.set"));
        assertSaid(run("Alex /claim entermsg"), "Alex", msg("claims.entermsg.current", "{message}", "Welcome {player}!"));
        // The enter and leave texts reach Bob as titles when he crosses the border, with {player}
        // replaced by his name.
        assertSaid(run("Bob tp 5 64 5"), "Bob", "(title) Welcome Bob!");
        assertSaid(run("Bob tp 50 64 50"), "Bob", "(title) Bye");
        assertSaid(run("Alex /claim leavemsg clear"), "Alex", msg("claims.leavemsg.cleared"));
        // With the leave text cleared, leaving shows the default leave-claim message for Alex's
        // Claim, with colour stripped.
        assertSaid(run("Bob tp 5 64 5", "Bob tp 50 64 50"), "Bob",
                "(title) " + ChatColor.stripColor(plugin.getConfigManager().getMessageNoPrefix("claims.leave-claim",
                        "{claim}", "Alex's Claim")));
    }

    // Jobs 13 and 14: first corner at (2,2), walk to (6,6), /claim subclaim -> 25 blocks; /claim subclaims lists it
    @Test
    void subclaimByCommand() {
        start();
        run("join Alex");
        Claim parent = claim("Alex", 0, 0, 19, 19);
        // The corner is clicked at 2,2, then the tool is put away and Alex walks to 6,6, which
        // serves as the second corner.
        run("Alex hold GOLDEN_SHOVEL", "Alex click right 2 63 2", "Alex hold AIR", "Alex tp 6 64 6");
        List<String> out = run("Alex /claim subclaim");
        // 2..6 inclusive in both directions is 5x5 = 25, and the claim found at 4,4 is the
        // subclaim, carrying the parent's id.
        Claim subclaim = at(4, 4);
        assertEquals(parent.getId(), subclaim.getParentClaimId());
        assertSaid(out, "Alex", msg("claims.subclaim.created", "{id}", subclaim.getId(), "{area}", 25));
        // The first-corner preview ends with the selection
        assertTrue(run("tick 20").isEmpty());
        // From 15,15, inside the parent but outside the subclaim, the list shows the parent's
        // name, a count of 1 and the default name Subclaim.
        assertEquals(List.of("[Alex] " + msg("claims.subclaim.list-header", "{claim}", parent.getDisplayName(), "{count}", 1),
                "[Alex] " + msg("claims.subclaim.list-entry", "{id}", subclaim.getId(), "{name}", "Subclaim", "{area}", 25)),
                run("Alex tp 15 64 15", "Alex /claim subclaims"));
    }

    // Job 15: /claim transfer Bob, Bob /claim accept -> Bob owns the claim and lists it, Alex no longer
    @Test
    void transfer() {
        start();
        run("join Alex", "join Bob");
        Claim claim = claim("Alex", 0, 0, 9, 9);
        // The offer tells Alex it was sent and tells Bob how to answer.
        List<String> offer = run("Alex /claim transfer Bob");
        assertSaid(offer, "Alex", msg("claims.transfer.sent", "{player}", "Bob", "{claim}", "Alex's Claim"));
        assertSaid(offer, "Bob", msg("claims.transfer.instructions"));
        // Bob's accept notifies Alex, naming the claim by its new default name.
        assertSaid(run("Bob /claim accept"), "Alex", msg("claims.transfer.completed", "{claim}", "Bob's Claim", "{player}", "Bob"));
        // The new owner is persisted, and the claim manager lists the same object under Bob.
        assertEquals(uuid("Bob"), stored(claim.getId()).getOwnerUUID());
        assertEquals(List.of(claim), plugin.getClaimManager().getPlayerClaims(uuid("Bob")));
        assertSaid(run("Alex /claims"), "Alex", msg("claims.no-claims"));
        // The accepted offer is used up, so a later deny finds nothing pending.
        assertSaid(run("Bob /claim deny"), "Bob", msg("claims.transfer.no-pending"));
    }

    // Job 16: Bob trusted and inside; /claimban Bob -> moved out and untrusted; /claim unban Bob
    @Test
    void banAndUnban() {
        start();
        run("join Alex", "join Bob");
        Claim claim = claim("Alex", 0, 0, 9, 9);
        // Bob is trusted and standing inside before the ban.
        run("Alex /trust Bob", "Bob tp 3 64 3");
        List<String> out = run("Alex /claimban Bob");
        assertSaid(out, "Alex", msg("claims.player-banned", "{player}", "Bob"));
        assertSaid(out, "Bob", msg("claims.you-were-banned", "{claim}", "Alex's Claim", "{player}", "Alex"));
        // The ban moves Bob out, removes his trust and is persisted.
        assertFalse(claim.contains(player("Bob").getLocation()));
        assertFalse(claim.getTrustedPlayers().contains(uuid("Bob")));
        assertTrue(stored(claim.getId()).isBanned(uuid("Bob")));
        assertSaid(run("Alex /claim unban Bob"), "Alex", msg("claims.player-unbanned", "{player}", "Bob"));
        assertFalse(claim.isBanned(uuid("Bob")));
    }

    // Job 17: /claimkick Bob moves him out; he may walk back; /claim kick of someone outside is refused
    @Test
    void kick() {
        start();
        run("join Alex", "join Bob");
        Claim claim = claim("Alex", 0, 0, 9, 9);
        run("Bob tp 3 64 3");
        // The kick moves Bob out without banning him.
        List<String> out = run("Alex /claimkick Bob");
        assertSaid(out, "Bob", msg("claims.you-were-kicked", "{claim}", "Alex's Claim", "{player}", "Alex"));
        assertFalse(claim.contains(player("Bob").getLocation()));
        // A second kick fails because Bob is no longer inside.
        assertSaid(run("Alex /claim kick Bob"), "Alex", msg("claims.player-not-in-claim", "{player}", "Bob"));
        run("Bob tp 3 64 3");
        assertTrue(claim.contains(player("Bob").getLocation()));
    }

    // Job 18: /claimsetspawn -> /claim tp lands on that point, also as stored
    @Test
    void setSpawn() {
        start("claims.teleport-warmup", 0);
        run("join Alex");
        Claim claim = claim("Alex", 0, 0, 9, 9);
        // The spawn is set where Alex stands, at 7,2, and persisted.
        assertSaid(run("Alex tp 7 64 2", "Alex /claimsetspawn"), "Alex", msg("claims.spawn-set"));
        assertEquals(7, stored(claim.getId()).getSpawnLocation().getBlockX());
        // Teleporting by id from far away lands on block 7,2 rather than anywhere else in the
        // claim.
        run("Alex tp 100 64 100", "Alex /claim tp " + claim.getId());
        Location at = player("Alex").getLocation();
        assertEquals(List.of(7, 2), List.of(at.getBlockX(), at.getBlockZ()));
    }

    // Job 19: A (0..9) and B (10..19) side by side, /claimmerge in A -> 200 blocks, B gone
    @Test
    void merge() {
        start();
        run("join Alex");
        Claim a = claim("Alex", 0, 0, 9, 9);
        Claim b = claim("Alex", 10, 0, 19, 9);
        // Two adjacent 10x10 claims merge into A with area 200; B's row is deleted and A's stored
        // maxX becomes 19.
        assertSaid(run("Alex /claimmerge"), "Alex", msg("claims.merge.success", "{area}", 200));
        assertSame(a, at(15, 5));
        assertNull(stored(b.getId()));
        assertEquals(19, stored(a.getId()).getMaxX());
        // No other claim of Alex's touches A now, so a second merge has nothing to join.
        assertSaid(run("Alex /claim merge"), "Alex", msg("claims.merge.no-adjacent"));

        // With C (20..29, 5..14) the merge takes in land of neither claim: it must be free and is paid for
        run("join Bob", "op Bob");
        // C touches A (0..19 by 0..9) but is offset in z, so the merged rectangle is 0..29 by
        // 0..14 = 450 blocks, which includes Bob's 0..4 by 10..14 claim.
        claim("Alex", 20, 5, 29, 14);
        claim("Bob", 0, 10, 4, 14);
        // Bob's claim lies inside that rectangle, so the merge is refused with the expand overlap
        // message.
        assertSaid(run("Alex /claim merge"), "Alex", msg("claims.expand.overlaps"));
        // Bob, an operator, deletes his own claim; then a line without a player prefix sets Alex's
        // blocks to 149.
        run("Bob tp 2 64 12", "Bob /claim delete", "/claimadmin setblocks Alex 149");
        // The land in neither claim is 450 - 200 - 100 = 150 blocks, one more than 149, so the
        // merge is refused and A keeps area 200.
        assertSaid(run("Alex /claimmerge"), "Alex", msg("claims.expand.not-enough-blocks"));
        assertEquals(200, a.getArea());
        run("/claimadmin setblocks Alex 150");
        // With exactly 150 blocks the merge succeeds and the balance goes to 0.
        assertSaid(run("Alex /claim merge"), "Alex", msg("claims.merge.success", "{area}", 450));
        assertEquals(0, balance("Alex"));
    }

    // Job 21: tab completion of /claim and the shortcuts
    @Test
    void tabCompletion() {
        start();
        run("join Alex", "join Bob");
        // An empty first argument offers 24 subcommands.
        assertEquals(24, tab("claim", "").size());
        // The prefix t keeps its matches in this listed order.
        assertEquals(List.of("tool", "trust", "tp", "transfer"), tab("claim", "t"));
        assertEquals(List.of("Bob"), tab("claim", "kick", "B"));
        assertEquals(List.of("north", "south", "east", "west", "all"), tab("claim", "shrink", ""));
        // Amount suggestions are filtered by the typed prefix: 1 keeps 1, 10 and 100.
        assertEquals(List.of("1", "10", "100"), tab("claim", "expand", "north", "1"));
        assertEquals(List.of("clear"), tab("claim", "name", ""));
        // Shortcuts take the direction as their first argument, so their completions sit one
        // position earlier than under /claim.
        assertEquals(List.of("east"), tab("expand", "e"));
        assertEquals(List.of("5", "50"), tab("shrink", "north", "5"));
        // Names match regardless of case: a lower-case a finds Alex and b finds Bob.
        assertEquals(List.of("Alex"), tab("claimtp", "a"));
        assertEquals(List.of("Bob"), tab("trust", "b"));
    }
}
