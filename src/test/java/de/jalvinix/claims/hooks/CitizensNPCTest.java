package de.jalvinix.claims.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.claims.PluginTestBase;
import java.util.List;
import org.junit.jupiter.api.Test;

class CitizensNPCTest extends PluginTestBase {

    /** Alex owns the claim (0..9, 0..9) and stands in it at 0.5 64 0.5. */
    private void alexClaims() {
        start();
        run("join Alex");
        claim("Alex", 0, 0, 9, 9);
    }

    /** What the Citizens stand-in's /npc list prints, one string. */
    private String npcs() {
        return String.join("\n", run("/npc list"));
    }

    @Test
    void rightClickOnClaimNpcOpensMenuForOwner() {
        // Job 73: the owner's right click on the NPC opens ClaimGUI's main menu, a visitor is told the owner
        alexClaims();
        run("join Bob");
        assertTrue(run("Alex click right 0 64 0").contains("[Alex] (opens) \"Claim: Alex's Claim\" (27 slots)"));
        List<String> bob = run("Bob click right 0 64 0");
        assertEquals(List.of("[Bob] " + msg("npc.claim-info", "{claim}", "Alex's Claim", "{owner}", "Alex")), bob);
    }

    @Test
    void npcsFollowTheirClaims() {
        // Job 74: an NPC at (0.5, surface, 0.5) with the default skin on creation, rebuilt at start,
        // removed with the claim
        alexClaims();
        String spawned = "\"Claim-Verwaltung\" PLAYER at world 0.5, 64.0, 0.5 spawned protected traits";
        assertTrue(npcs().contains(spawned) && npcs().contains("skintrait(MHF_Chest)")
                && npcs().contains("lookclose(on, range 10.0"), this::npcs);
        restart();
        assertTrue(npcs().startsWith("[Console] NPCs: 1") && npcs().contains(spawned), this::npcs);
        run("Alex /claim delete");
        assertEquals("[Console] NPCs: 0", npcs());
    }

    @Test
    void enableAndDisableTheNpc() {
        // Job 75: /claimnpc disable|enable, each once more
        alexClaims();
        assertSaid(run("Alex /claimnpc disable"), "Alex", msg("npc.disabled"));
        assertEquals("[Console] NPCs: 0", npcs());
        assertSaid(run("Alex /claimnpc off"), "Alex", msg("npc.already-disabled"));
        assertSaid(run("Alex /claimnpc enable"), "Alex", msg("npc.enabled"));
        assertTrue(npcs().startsWith("[Console] NPCs: 1"));
        assertSaid(run("Alex /claimnpc on"), "Alex", msg("npc.already-enabled"));
    }

    @Test
    void moveTheNpc() {
        // Job 76: /claimnpc setspawn moves the NPC to the player, kept over a restart
        alexClaims();
        run("Alex tp 3 64 5");
        assertSaid(run("Alex /claimnpc setspawn"), "Alex", msg("npc.spawn-set"));
        assertTrue(npcs().contains("at world 3.0, 64.0, 5.0 spawned"), this::npcs);
        restart();
        assertTrue(npcs().contains("at world 3.0, 64.0, 5.0 spawned"), this::npcs);
    }

    @Test
    void customiseTheNpc() {
        // Job 77: type, skin (PLAYER only) and name
        alexClaims();
        assertSaid(run("Alex /claimnpc type villager"), "Alex", msg("npc.type-set", "{type}", "VILLAGER"));
        assertTrue(npcs().contains("VILLAGER at world 0.5, 64.0, 0.5 spawned"), this::npcs);
        assertSaid(run("Alex /claimnpc type VILLAGER"), "Alex", msg("npc.type-already-set", "{type}", "VILLAGER"));
        assertTrue(run("Alex /claimnpc type dragon").get(0).startsWith("[Alex] " + msg("npc.invalid-type",
                "{types}", "PLAYER, VILLAGER")));
        assertSaid(run("Alex /claimnpc skin Notch"), "Alex", msg("npc.skin-player-only"));
        run("Alex /claimnpc type player");
        assertSaid(run("Alex /claimnpc skin Notch"), "Alex", msg("npc.skin-set", "{skin}", "Notch"));
        assertSaid(run("Alex /claimnpc name &aShop Keeper"), "Alex", msg("npc.name-set", "{name}", "Shop Keeper"));
        assertTrue(npcs().contains("\"Shop Keeper\" PLAYER at world 0.5, 64.0, 0.5 spawned")
                && npcs().contains("skintrait(Notch)"), this::npcs);
    }

    @Test
    void npcInfo() {
        // Job 78: /claimnpc info
        alexClaims();
        assertEquals(List.of(msg("npc.info-header", "{claim}", "Alex's Claim"),
                msg("npc.info-enabled", "{status}", "Enabled (spawned)"), msg("npc.info-type", "{type}", "PLAYER"),
                msg("npc.info-skin", "{skin}", "MHF_Chest"), msg("npc.info-name", "{name}", "&6Claim-Verwaltung"),
                msg("npc.info-npc-id", "{id}", "1")).stream().map(s -> "[Alex] " + s).toList(),
                run("Alex /claimnpc info"));
    }

    @Test
    void respawnTheNpc() {
        // Job 79: /claimnpc respawn needs the NPC enabled, then builds it anew
        alexClaims();
        run("Alex /claimnpc disable");
        assertSaid(run("Alex /claimnpc respawn"), "Alex", msg("npc.not-enabled"));
        run("Alex /claimnpc enable");
        String before = npcs();
        assertSaid(run("Alex /claimnpc respawn"), "Alex", msg("npc.respawned"));
        assertTrue(npcs().startsWith("[Console] NPCs: 1") && !npcs().equals(before), this::npcs);
    }
}
