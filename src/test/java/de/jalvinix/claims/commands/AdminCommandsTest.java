/*
 * Tests each /claimadmin subcommand with three joined players, where only Alex holds
 * horizonsclaims.admin, by comparing printed lines with messages built through msg or plain from
 * the loaded message files, so edits to the texts do not break the tests. Effects beyond chat are
 * checked through the claim manager, the database manager and the wilderness manager. Balances
 * follow from the 1000 starting blocks: a claim from 0 to 9 on both axes covers 10 by 10, so Bob's
 * 100-block claim leaves 900.
 */
package de.jalvinix.claims.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.claims.PluginTestBase;
import de.jalvinix.claims.models.Claim;
import de.jalvinix.claims.models.ClaimFlag;
import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class AdminCommandsTest extends PluginTestBase {

    /** Starts the server; Alex, Bob and Carl join, Alex with horizonsclaims.admin. */
    private void startWithAdmin(Object... settings) {
        start(settings);
        run("join Alex", "join Bob", "join Carl");
        // The permission is set after joining, as the player object is only found once Alex is
        // online.
        player("Alex").setPermission("horizonsclaims.admin", true);
    }

    /** A message sent without the prefix, as the player reads it. */
    private String plain(String key, Object... replacements) {
        // Lines sent without the prefix, such as help and list entries, are compared through this
        // instead of msg.
        return ChatColor.stripColor(plugin.getConfigManager().getMessageNoPrefix(key, replacements));
    }

    private Claim claimAt(int x, int z) {
        // y 64 lies inside claims made by clicking at y 63.
        return plugin.getClaimManager().getClaimAt(new Location(Bukkit.getWorld("world"), x, 64, z));
    }

    private int balance(String name) {
        // Reads the balance straight from the database, not from any chat output.
        return plugin.getDatabaseManager().getClaimBlocks(uuid(name));
    }

    // Job 22: /claimadmin and an unknown subcommand show the admin help
    @Test
    void adminHelp() {
        startWithAdmin();
        List<String> help = Stream.of("header", "reload", "delete", "deleteall", "list", "info", "giveblocks",
                "setblocks", "transfer", "adminclaim", "setadmin", "expire", "wilderness")
                .map(key -> "[Alex] " + plain("admin.help." + key)).toList();
        // The bare command and an unknown subcommand give the same help lines in this order.
        assertEquals(help, run("Alex /claimadmin"));
        assertEquals(help, run("Alex /claimadmin nonsense"));
    }

    // Rule: every subcommand needs horizonsclaims.admin; the console may use only those that need no location
    @Test
    void adminPermission() {
        startWithAdmin();
        claim("Bob", 0, 0, 9, 9);
        for (String sub : List.of("", "reload", "list", "giveblocks Bob 5", "setblocks Bob 5", "deleteall Bob",
                "wild world PVP false", "expire")) {
            assertEquals(List.of("[Carl] " + msg("no-permission")), run("Carl /claimadmin " + sub));
        }
        // 900 is 1000 less the 100-block claim, so Carl's giveblocks, setblocks and deleteall
        // changed nothing.
        assertEquals(900, balance("Bob"));
        assertNull(plugin.getWildernessManager().getFlag("world", ClaimFlag.PVP));
        for (String sub : List.of("delete", "info", "transfer Carl", "adminclaim", "setadmin")) {
            // These five subcommands need the sender's location, so the console is refused each of
            // them.
            assertEquals(List.of("[Console] " + msg("player-only")), run("/claimadmin " + sub));
        }
        // The admin counts as owner in others' claims
        run("Alex tp 5 64 5", "Carl tp 5 64 5");
        // Carl has no admin permission and is refused renaming Bob's claim, while Alex below
        // renames it.
        assertSaid(run("Carl /claim name Mine"), "Carl", msg("claims.not-owner"));
        run("Alex /claim name Renamed");
        assertEquals("Renamed", claimAt(5, 5).getClaimName());
    }

    // Job 23: /claimadmin reload re-reads the messages file and the claims
    @Test
    void reload() throws Exception {
        startWithAdmin();
        claim("Bob", 0, 0, 9, 9);
        File file = new File(plugin.getDataFolder(), "messages/messages_en_US.yml");
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(file);
        messages.set("admin.reloaded", "&aAll fresh.");
        messages.save(file);
        List<String> out = run("Alex /claimadmin reload");
        // msg reads the text now loaded, so this equality holds with or without the reload; the
        // endsWith check below shows the new text took effect.
        assertEquals(List.of("[Alex] " + msg("admin.reloading"), "[Alex] " + msg("admin.reloaded")), out);
        assertTrue(out.get(1).endsWith("All fresh."));
        // Bob's claim is still found after the claims are reloaded.
        assertEquals("Bob", claimAt(5, 5).getOwnerName());
    }

    // Job 24: /claimadmin delete removes the claim the admin stands in, without refund
    @Test
    void deleteClaim() {
        startWithAdmin();
        claim("Bob", 0, 0, 9, 9);
        run("Alex tp 5 64 5");
        assertSaid(run("Alex /claimadmin delete"), "Alex", msg("admin.claim-deleted", "{owner}", "Bob"));
        assertNull(claimAt(5, 5));
        // 900 is unchanged from before the delete, so no blocks were refunded.
        assertEquals(900, balance("Bob"));
        // A second delete at the same spot finds no claim there any more.
        assertSaid(run("Alex /claimadmin delete"), "Alex", msg("claims.not-in-claim"));
    }

    // Job 25: /claimadmin deleteall <player> from the console
    @Test
    void deleteAllClaimsOfPlayer() {
        startWithAdmin();
        claim("Bob", 0, 0, 9, 9);
        claim("Bob", 20, 0, 29, 9);
        claim("Carl", 40, 0, 49, 9);
        assertEquals(List.of("[Console] " + msg("admin.claims-deleted", "{count}", "2", "{player}", "Bob")),
                run("/claimadmin deleteall Bob"));
        assertTrue(plugin.getClaimManager().getPlayerClaims(uuid("Bob")).isEmpty());
        assertEquals(1, plugin.getClaimManager().getAllClaims().size());
        assertEquals(List.of("[Console] " + msg("admin.player-no-claims", "{player}", "Bob"),
                "[Console] " + msg("player-not-found", "{player}", "Nobody"),
                "[Console] " + msg("usage.admin-deleteall")),
                run("/claimadmin deleteall Bob", "/claimadmin deleteall Nobody", "/claimadmin deleteall"));
    }

    // Job 26: /claimadmin list shows 20 of 35 claims; /claimadmin list <player> shows that player's
    @Test
    void listClaims() {
        startWithAdmin();
        assertEquals(List.of("[Alex] " + msg("admin.no-claims")), run("Alex /claimadmin list"));
        run("op Carl");
        Claim bobs = claim("Bob", 0, 0, 9, 9);
        for (int i = 1; i < 35; i++) {
            // Each claim spans x from i*10 to i*10+4 and z 20 to 24, 5 by 5, so 34 claims sit side
            // by side without overlap.
            claim("Carl", i * 10, 20, i * 10 + 4, 24);
        }
        List<String> out = run("/claimadmin list");
        // 22 lines are the header, 20 entries and one line for the rest; 35 claims less 20 shown
        // leaves 15 remaining.
        assertEquals(22, out.size(), out::toString);
        assertEquals("[Console] " + msg("admin.claims-list.header", "{count}", "35"), out.get(0));
        assertEquals("[Console] " + msg("admin.claims-list.more", "{remaining}", "15"), out.get(21));
        assertEquals(List.of("[Alex] " + msg("admin.player-claims.header", "{player}", "Bob", "{count}", "1"),
                "[Alex] " + msg("admin.player-claims.entry", "{id}", bobs.getId(), "{world}", "world", "{x}", 0,
                        "{z}", 0, "{area}", 100)), run("Alex /claimadmin list Bob"));
    }

    // Job 27: /claimadmin info in a claim
    @Test
    void claimInfo() {
        startWithAdmin();
        Claim claim = claim("Bob", 0, 0, 9, 9);
        // Bob trusts Carl while standing in his claim, so the info line lists Carl as trusted.
        run("Bob tp 5 64 5", "Bob /trust Carl", "Alex tp 5 64 5");
        assertEquals(Stream.of(msg("admin.claim-info.header"), msg("admin.claim-info.id", "{id}", claim.getId()),
                msg("admin.claim-info.owner", "{name}", "Bob", "{uuid}", uuid("Bob")),
                msg("admin.claim-info.world", "{world}", "world"),
                msg("admin.claim-info.bounds", "{x1}", 0, "{z1}", 0, "{x2}", 9, "{z2}", 9),
                msg("admin.claim-info.size", "{width}", 10, "{length}", 10, "{area}", 100),
                msg("admin.claim-info.created", "{date}", claim.getCreatedAt()),
                msg("admin.claim-info.trusted", "{players}", "Carl")).map(m -> "[Alex] " + m).toList(),
                run("Alex /claimadmin info"));
    }

    // Job 28: /claimadmin giveblocks raises balance and bonus; the target hears from "Server"
    @Test
    void giveBlocks() {
        startWithAdmin();
        assertEquals(List.of("[Console] " + msg("claimblocks.given", "{amount}", 500, "{player}", "Bob"),
                "[Bob] " + msg("claimblocks.received", "{amount}", 500, "{from}", "Server")),
                run("/claimadmin giveblocks Bob 500"));
        assertEquals(List.of("[Bob] " + msg("claimblocks.balance", "{available}", 1500),
                "[Bob] " + msg("claimblocks.balance-detail", "{total}", 1500, "{used}", 0, "{bonus}", 500)),
                run("Bob /claimblocks"));
        assertEquals(List.of("[Alex] " + msg("error.invalid-amount"), "[Alex] " + msg("error.invalid-amount"),
                "[Alex] " + msg("player-not-found", "{player}", "Nobody"), "[Alex] " + msg("usage.admin-giveblocks")),
                run("Alex /claimadmin giveblocks Bob 0", "Alex /claimadmin giveblocks Bob x",
                        "Alex /claimadmin giveblocks Nobody 5", "Alex /claimadmin giveblocks Bob"));
        assertEquals(1500, balance("Bob"));
    }

    // Job 29: /claimadmin setblocks sets the balance; the target is not told
    @Test
    void setBlocks() {
        startWithAdmin();
        assertEquals(List.of("[Alex] " + msg("claimblocks.set", "{amount}", 42, "{player}", "Bob")),
                run("Alex /claimadmin setblocks Bob 42"));
        assertEquals(42, balance("Bob"));
        assertEquals(List.of("[Alex] " + msg("error.invalid-amount"), "[Alex] " + msg("usage.admin-setblocks")),
                run("Alex /claimadmin setblocks Bob -1", "Alex /claimadmin setblocks Bob"));
        assertEquals(42, balance("Bob"));
        run("/claimadmin setblocks Bob 0");
        assertEquals(0, balance("Bob"));
    }

    // Job 30: /claimadmin transfer gives the claim to another player; both owners are told
    @Test
    void forceTransfer() {
        startWithAdmin();
        Claim claim = claim("Bob", 0, 0, 9, 9);
        run("Alex tp 5 64 5");
        List<String> out = run("Alex /claimadmin transfer Carl");
        assertSaid(out, "Alex", msg("admin.transfer.success", "{old_owner}", "Bob", "{new_owner}", "Carl"));
        assertSaid(out, "Bob", msg("admin.transfer.notify-old", "{claim}", claim.getDisplayName(),
                "{new_owner}", "Carl", "{admin}", "Alex"));
        assertSaid(out, "Carl", msg("admin.transfer.notify-new", "{claim}", claim.getDisplayName(),
                "{old_owner}", "Bob", "{admin}", "Alex"));
        // loadAllClaims reads from the database, where the only claim now has Carl as owner.
        assertEquals(uuid("Carl"), plugin.getDatabaseManager().loadAllClaims().get(0).getOwnerUUID());
        // The owner index follows the transfer
        assertEquals(List.of(claim), plugin.getClaimManager().getPlayerClaims(uuid("Carl")));
        assertTrue(plugin.getClaimManager().getPlayerClaims(uuid("Bob")).isEmpty());
        assertEquals(List.of("[Alex] " + msg("admin.transfer.already-owner", "{player}", "Carl"),
                "[Alex] " + msg("usage.admin-transfer")),
                run("Alex /claimadmin transfer Carl", "Alex /claimadmin transfer"));
    }

    // Job 31: /claimadmin adminclaim from the first corner to where the admin stands
    @Test
    void adminClaim() {
        startWithAdmin();
        assertEquals(List.of("[Alex] " + msg("claims.no-selection"), "[Alex] " + msg("admin.adminclaim.hint")),
                run("Alex /claimadmin adminclaim"));
        // One corner is clicked at 40,40 and Alex stands at 49,49, giving 10 by 10, so area 100.
        run("Alex hold GOLDEN_SHOVEL", "Alex click right 40 63 40", "Alex hold AIR", "Alex tp 49 64 49");
        List<String> out = run("Alex /claimadmin adminclaim");
        Claim claim = claimAt(45, 45);
        assertEquals(List.of("[Alex] " + msg("admin.adminclaim.created", "{id}", claim.getId(), "{area}", 100)), out);
        // The admin claim belongs to the all-zero UUID named Server, and Alex's 1000 blocks are
        // not spent.
        assertEquals(List.of(new UUID(0, 0), "Server", "Admin Claim", true),
                List.of(claim.getOwnerUUID(), claim.getOwnerName(), claim.getClaimName(), claim.isAdminClaim()));
        assertEquals(1000, balance("Alex"));
        // Overlap with the first admin claim
        run("Alex hold GOLDEN_SHOVEL", "Alex click right 60 63 60", "Alex hold AIR", "Alex tp 45 64 45");
        assertEquals(List.of("[Alex] " + msg("claims.overlaps")), run("Alex /claimadmin adminclaim"));
    }

    // Job 32: /claimadmin setadmin toggles the admin flag and keeps the owner
    @Test
    void toggleAdminStatus() {
        startWithAdmin();
        Claim claim = claim("Bob", 0, 0, 9, 9);
        run("Alex tp 5 64 5");
        assertEquals(List.of("[Alex] " + msg("admin.setadmin.enabled", "{id}", claim.getId())),
                run("Alex /claimadmin setadmin"));
        assertTrue(plugin.getDatabaseManager().loadAllClaims().get(0).isAdminClaim());
        assertEquals(List.of("[Alex] " + msg("admin.setadmin.disabled", "{id}", claim.getId())),
                run("Alex /claimadmin setadmin"));
        assertFalse(claim.isAdminClaim());
        assertEquals(uuid("Bob"), claim.getOwnerUUID());
    }

    // Job 33: /claimadmin expire deletes the claims of owners away too long and refunds half; admin claims stay
    @Test
    void expireNow() throws Exception {
        startWithAdmin();
        claim("Bob", 0, 0, 9, 9);
        claim("Carl", 20, 0, 29, 9);
        // Carl's claim at 25,5 is made an admin claim before both owners leave.
        run("Alex tp 25 64 5", "Alex /claimadmin setadmin", "quit Bob", "quit Carl");
        // Expiration is off by default
        assertEquals(List.of("[Console] " + msg("economy.not-enabled")), run("/claimadmin expire"));
        // With zero days, every owner who has left counts as away too long.
        restart("expiration.enabled", true, "expiration.days-until-expiration", 0);
        // The short sleep lets some time pass after the quits, so their last-seen times lie in the
        // past.
        Thread.sleep(5);
        assertEquals(List.of("[Console] " + msg("expiration.admin.check-started"),
                "[Console] " + msg("expiration.admin.check-complete", "{count}", 1)), run("/claimadmin expire"));
        assertNull(claimAt(5, 5));
        // Bob gets half of his 100-block claim back: 900 plus 50 is 950.
        assertEquals(950, balance("Bob"));
        // Carl's claim is an admin claim and survives, so the count above is 1.
        assertEquals(uuid("Carl"), claimAt(25, 5).getOwnerUUID());
    }

    // Job 34: wilderness PVP false stops PvP on unclaimed land, survives a reload, reset allows it
    @Test
    void wildernessFlags() {
        // A cooldown of zero lets each denied attack print its message again.
        startWithAdmin("protection.deny-message-cooldown", 0);
        assertEquals(List.of("[Console] " + msg("wilderness.admin.flag-set", "{flag}", "PVP", "{world}", "world",
                "{value}", "false")), run("/claimadmin wild world PVP false"));
        assertSaid(run("Bob attack Carl"), "Bob", msg("wilderness.pvp-disabled"));
        // The list shows each set flag, then an empty line, then the set and reset hints.
        assertEquals(Stream.of(plain("wilderness.admin.list-header", "{world}", "world"),
                plain("wilderness.admin.list-entry", "{flag}", "PVP", "{value}", "false"), "",
                plain("wilderness.admin.set-hint", "{world}", "world"),
                plain("wilderness.admin.reset-hint", "{world}", "world")).map(m -> "[Alex] " + m).toList(),
                run("Alex /claimadmin wilderness world list"));
        run("Alex /claimadmin reload");
        // The override is read again from wilderness.yml by the reload, so PvP stays off.
        assertSaid(run("Bob attack Carl"), "Bob", msg("wilderness.pvp-disabled"));
        assertEquals(List.of("[Alex] " + msg("wilderness.admin.flag-reset", "{world}", "world")),
                run("Alex /claimadmin wild world reset"));
        // After the reset the attack prints nothing, as no override is left.
        assertEquals(List.of(), run("Bob attack Carl"));
        assertEquals(List.of("[Alex] " + msg("wilderness.admin.unknown-flag", "{flag}", "FOO"),
                "[Alex] " + msg("wilderness.admin.flag-hint", "{world}", "world"),
                "[Alex] " + msg("wilderness.admin.invalid-value"), "[Alex] " + msg("wilderness.admin.usage", "{world}", "world")),
                run("Alex /claimadmin wild world foo true", "Alex /claimadmin wild world PVP maybe",
                        "Alex /claimadmin wild world PVP"));
    }
}
