package de.jalvinix.claims.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.claims.PluginTestBase;
import java.util.List;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.junit.jupiter.api.Test;

class PvPTest extends PluginTestBase {

    /** The attacker hits the victim as the server fires it; true when the damage was cancelled. */
    private boolean hitCancelled(String attacker, String victim) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player(attacker), player(victim), 1.0);
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    private String lastMessage(String name) {
        List<String> messages = player(name).getMessages();
        return messages.get(messages.size() - 1);
    }

    @Test
    void pvpCommandSetsTheOwnStatus() {
        // Job 60: default on; /pvp toggles, /pvp on|off set it; it is kept over a restart
        start();
        run("join Alex");
        assertTrue(plugin.getDatabaseManager().isPvPEnabled(uuid("Alex")));
        assertSaid(run("Alex /pvp"), "Alex", msg("pvp.disabled"));
        assertFalse(plugin.getDatabaseManager().isPvPEnabled(uuid("Alex")));
        assertSaid(run("Alex /pvp on"), "Alex", msg("pvp.enabled"));
        assertSaid(run("Alex /pvp off"), "Alex", msg("pvp.disabled"));
        assertSaid(run("Alex /pvp maybe"), "Alex", msg("pvp.usage"));
        restart();
        assertFalse(plugin.getDatabaseManager().isPvPEnabled(uuid("Alex")));
        assertEquals(List.of("off"), server.getPluginCommand("pvp").tabComplete(player("Alex"), "pvp",
                new String[] {"of"}));
    }

    @Test
    void pvpCommandWithTheToggleSwitchedOff() {
        // pvp-toggle.enabled false: /pvp answers so and changes nothing, and PvPListener is not there
        start("pvp-toggle.enabled", false);
        run("join Alex", "join Bob");
        assertSaid(run("Alex /pvp off"), "Alex", msg("pvp.toggle-disabled"));
        assertTrue(plugin.getDatabaseManager().isPvPEnabled(uuid("Alex")));
        plugin.getDatabaseManager().setPvPEnabled(uuid("Bob"), false);
        assertFalse(hitCancelled("Alex", "Bob"));
    }

    @Test
    void pvpOffCancelsDamageBetweenPlayers() {
        // Job 61: Alex on, Bob /pvp off, wilderness: either hitting the other is cancelled with its message
        start("protection.deny-message-cooldown", 0);
        run("join Alex", "join Bob", "Bob /pvp off");
        assertTrue(hitCancelled("Alex", "Bob"));
        assertEquals(plugin.getConfigManager().getMessage("pvp.target-disabled", "{player}", "Bob"),
                lastMessage("Alex"));
        assertTrue(hitCancelled("Bob", "Alex"));
        assertEquals(plugin.getConfigManager().getMessage("pvp.self-disabled"), lastMessage("Bob"));
        // pvp.bypass lets the attacker through; both on -> no cancel
        player("Alex").setPermission("horizonsclaims.pvp.bypass", true);
        assertFalse(hitCancelled("Alex", "Bob"));
        run("Bob /pvp on");
        assertFalse(hitCancelled("Bob", "Alex"));
    }

    @Test
    void pvpDefaultOffAndTheMessageCooldown() {
        // pvp-toggle.default-enabled false: players who never chose are off; one message a cooldown window
        start("pvp-toggle.default-enabled", false);
        run("join Alex", "join Bob");
        assertTrue(hitCancelled("Alex", "Bob"));
        assertTrue(hitCancelled("Alex", "Bob"));
        assertEquals(1, player("Alex").getMessages().stream()
                .filter(m -> m.equals(plugin.getConfigManager().getMessage("pvp.self-disabled"))).count());
        run("Alex /pvp on");
        assertTrue(hitCancelled("Alex", "Bob"));
    }

    @Test
    void claimWithoutPvpStopsHitsWhenProtectionLeavesThem() {
        // protection.pvp off: PvPListener still keeps a hit on a victim inside a claim without VISITOR PVP out
        start("protection.pvp", false, "protection.deny-message-cooldown", 0);
        run("join Alex", "join Bob");
        claim("Bob", 0, 0, 9, 9);
        run("Bob tp 5 64 5", "Alex tp 20 64 20");
        assertTrue(hitCancelled("Alex", "Bob"));
        assertEquals(plugin.getConfigManager().getMessage("protection.pvp-disabled"), lastMessage("Alex"));
        assertFalse(hitCancelled("Bob", "Alex"));
    }
}
