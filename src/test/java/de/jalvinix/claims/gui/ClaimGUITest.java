/*
 * Tests the claim menus opened by /claimsettings and /claimflags. Players join, stand in a 20 × 20
 * claim, run commands and click slots. The tests then read the inventory listing printed on open,
 * chat messages, world blocks, and the claim's stored permissions and roles. Each click first
 * waits out the 250 ms menu cooldown. Opening a menu needs the owner or a MANAGER, and flag
 * changes made in the menus are checked against real block breaking and against a plugin reload.
 */
package de.jalvinix.claims.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.claims.PluginTestBase;
import de.jalvinix.claims.models.ClaimFlag;
import de.jalvinix.claims.models.ClaimRole;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.junit.jupiter.api.Test;

class ClaimGUITest extends PluginTestBase {

    // A player clicks a slot of the open menu, past the 250 ms click cooldown
    private List<String> click(String name, int slot, String... more) throws InterruptedException {
        Thread.sleep(260);
        // Only the first extra word, such as "shift", is passed on.
        return run(name + " slot " + slot + (more.length > 0 ? " " + more[0] : ""));
    }

    private InventoryType openType(String name) {
        // A CRAFTING type means no menu is open, only the player's own inventory view.
        return player(name).getOpenInventory().getTopInventory().getType();
    }

    private Material block(int x, int y, int z) {
        return Bukkit.getWorld("world").getBlockAt(x, y, z).getType();
    }

    // Job 69: the owner's /claimsettings opens the claim menu; a visitor's opens nothing
    @Test
    void onlyTheOwnerOpensTheSettings() {
        start();
        run("join Alex", "join Bob");
        claim("Alex", 0, 0, 19, 19);
        List<String> out = run("Alex tp 5 64 5", "Alex /claimsettings");
        // At 5 64 5 Alex stands inside the claim, whose 27-slot menu is titled with the claim name
        // and has Flags at slot 10.
        assertTrue(out.contains("[Alex] (opens) \"Claim: Alex's Claim\" (27 slots)"), out::toString);
        assertTrue(out.contains("[Alex]   slot 10: REDSTONE_TORCH \"Flags\""), out::toString);

        out = run("Bob tp 5 64 5", "Bob /claimsettings");
        // Bob gets only the refusal, and no menu opens.
        assertEquals(List.of("[Bob] " + msg("claims.not-owner")), out);
        assertEquals(InventoryType.CRAFTING, openType("Bob"));
    }

    // Job 70: the owner allows BLOCK_BREAK for VISITOR in the flags editor; a visitor may then break blocks,
    // also after a plugin restart
    @Test
    void visitorFlagToggledInTheEditorHoldsAfterRestart() throws InterruptedException {
        // A cooldown of 0 lets the denial message be sent on every break attempt.
        start("protection.deny-message-cooldown", 0);
        run("join Alex", "join Bob", "Bob tp 5 64 5");
        claim("Alex", 0, 0, 19, 19);
        // Block 5 63 5 is the grass under Bob's feet; by default a visitor may not break it.
        assertSaid(run("Bob break 5 63 5"), "Bob", msg("protection.denied"));
        assertEquals(Material.GRASS_BLOCK, block(5, 63, 5));

        List<String> out = run("Alex tp 5 64 5", "Alex /claimflags");
        assertTrue(out.contains("[Alex]   slot 0: IRON_PICKAXE \"Block Break: OFF\""), out::toString);
        // Slot 0 of the flags editor, opened on the Visitor role, toggles BLOCK_BREAK from OFF to
        // ON.
        out = click("Alex", 0);
        assertTrue(out.contains("[Alex]   slot 0: IRON_PICKAXE \"Block Break: ON\""), out::toString);
        run("Bob break 5 63 5");
        assertEquals(Material.AIR, block(5, 63, 5));

        // After the restart the flag is read from the reloaded claim; Bob breaks a different block
        // because 5 63 5 is already air.
        restart();
        assertTrue(plugin.getClaimManager().getClaimAt(player("Bob").getLocation()).getPermissions()
                .hasFlag(ClaimRole.VISITOR, ClaimFlag.BLOCK_BREAK));
        run("Bob break 6 63 6");
        assertEquals(Material.AIR, block(6, 63, 6));
    }

    // Job 72: in the members page a click makes a trusted member MANAGER, who may then use /claimflags;
    // a shift-click removes the member
    @Test
    void memberMadeManagerEditsFlags() throws InterruptedException {
        start();
        run("join Alex", "join Bob", "Bob tp 5 64 5", "Alex tp 5 64 5");
        claim("Alex", 0, 0, 19, 19);
        run("Alex /trust Bob");
        // Plain trust is not enough to open the flags editor.
        assertSaid(run("Bob /claimflags"), "Bob", msg("claims.not-owner"));

        run("Alex /claimsettings");
        // Slot 12 of the settings menu opens the member list, with Bob's head at slot 0.
        assertTrue(click("Alex", 12).contains("[Alex]   slot 0: PLAYER_HEAD \"Bob\""));
        assertSaid(click("Alex", 0), "Alex", msg("claim-gui.member-role-changed", "{player}", "Bob", "{role}", "Manager"));
        List<String> out = run("Bob /claimflags");
        // As MANAGER, Bob opens the editor on page 1 of 2 for the Visitor role.
        assertTrue(out.contains("[Bob] (opens) \"Flags: Visitor (1/2)\" (54 slots)"), out::toString);
        run("Bob close");

        // A shift-click removes Bob, after which his role is VISITOR and he is refused again.
        assertSaid(click("Alex", 0, "shift"), "Alex", msg("claims.untrusted", "{player}", "Bob"));
        assertEquals(ClaimRole.VISITOR, plugin.getClaimManager().getClaimAt(player("Bob").getLocation())
                .getPlayerRole(uuid("Bob")));
        assertSaid(run("Bob /claimflags"), "Bob", msg("claims.not-owner"));
    }

    // Flags editor rules: a flag that needs a permission is refused without it; the role button switches to
    // TRUSTED; reset puts the role's defaults back
    @Test
    void flagEditorRules() throws InterruptedException {
        start();
        run("join Alex", "Alex tp 5 64 5");
        claim("Alex", 0, 0, 19, 19);
        // Denying only horizonsclaims.flag.fly makes the FLY flag refuse to toggle.
        player("Alex").setPermission("horizonsclaims.flag.fly", false);
        run("Alex /claimflags");
        // Slot 53 moves to the page on which slot 1 holds FLY.
        click("Alex", 53);
        assertSaid(click("Alex", 1), "Alex", msg("claim-gui.flag-no-permission",
                "{flag}", ClaimFlag.FLY.getDisplayName(), "{permission}", ClaimFlag.FLY.getPermission()));

        // Slot 47 switches the edited role to TRUSTED and goes back to page 1.
        List<String> out = click("Alex", 47);
        assertTrue(out.contains("[Alex] (opens) \"Flags: Trusted (1/2)\" (54 slots)"), out::toString);
        click("Alex", 0);
        // The permissions object is fetched once and read again after the reset, so the test
        // expects the reset to change this same object.
        var permissions = plugin.getClaimManager().getClaimAt(player("Alex").getLocation()).getPermissions();
        // Clicking slot 0 turned TRUSTED's BLOCK_BREAK off; the reset in slot 51 restores it as a
        // default.
        assertFalse(permissions.hasFlag(ClaimRole.TRUSTED, ClaimFlag.BLOCK_BREAK));
        assertSaid(click("Alex", 51), "Alex", msg("claim-gui.flags-reset", "{role}", "Trusted"));
        assertTrue(permissions.hasFlag(ClaimRole.TRUSTED, ClaimFlag.BLOCK_BREAK));
    }
}
