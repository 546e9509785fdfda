package de.jalvinix.claims.managers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.claims.PluginTestBase;
import de.jalvinix.claims.models.Claim;
import java.io.File;
import java.io.IOException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** ClaimFlyManager, TeleportManager and ColorUtils as the commands and listeners use them. */
class FlyTeleportTest extends PluginTestBase {

    // Job 20: /claimfly outside refuses, in an own claim grants flight, a visitor may not; leaving takes it
    @Test
    void claimFly() {
        start();
        run("join Alex", "join Bob");
        claim("Alex", 0, 0, 9, 9);
        assertSaid(run("Alex tp 50 64 50", "Alex /claimfly"), "Alex", msg("claims.not-in-claim"));
        assertFalse(player("Alex").getAllowFlight());
        assertSaid(run("Alex tp 5 64 5", "Alex /claimfly"), "Alex", msg("claims.fly.toggled-on"));
        assertTrue(player("Alex").getAllowFlight());
        assertSaid(run("Bob /claimfly"), "Bob", msg("claims.fly.not-allowed"));
        assertFalse(player("Bob").getAllowFlight());
        assertSaid(run("Alex tp 12 64 5", "tick 1"), "Alex", msg("claims.fly.left-claim"));
        assertFalse(player("Alex").getAllowFlight());
    }

    // Job 10: /claimtp with a 2 s warm-up moves the player after 40 ticks, not before
    @Test
    void teleportWarmup() {
        start("claims.teleport-warmup", 2);
        run("join Alex");
        Claim claim = claim("Alex", 0, 0, 9, 9);
        run("Alex tp 100 64 100");
        assertSaid(run("Alex /claimtp " + claim.getId()), "Alex",
                msg("claims.tp.warmup", "{claim}", "Alex's Claim", "{seconds}", 2));
        run("tick 39");
        assertFalse(claim.contains(player("Alex").getLocation()));
        assertSaid(run("tick 1"), "Alex", msg("claims.tp.success", "{claim}", "Alex's Claim"));
        assertTrue(claim.contains(player("Alex").getLocation()));
    }

    // ColorUtils through ConfigManager.getMessage(Player, ...): the login message with & codes and {player}
    @Test
    void loginMessageTranslated() throws IOException {
        start();
        File file = new File(plugin.getDataFolder(), "messages/messages_en_US.yml");
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(file);
        messages.set("prefix", "&8[&6C&8] ");
        messages.set("claimblocks.login", "&aHi &e{player}&a, {blocks} blocks");
        messages.save(file);
        restart();
        run("join Alex");
        assertTrue(player("Alex").getMessages().contains("§8[§6C§8] §aHi §eAlex§a, 1000 blocks"),
                () -> player("Alex").getMessages().toString());
    }
}
