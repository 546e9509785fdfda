/*
 * Checks the claim-block shop commands against the default economy provider. Buying debits money
 * and credits blocks, and selling does the reverse, but only for blocks not used by claims.
 * Refused purchases and a missing or disabled economy change nothing. Money is given with /eco and
 * read back through the provider, and blocks are read through the database manager. The last test
 * disables Vault and restarts, then restarts again with economy.enabled false, so it relies on
 * restart rebuilding the economy setup.
 */
package de.jalvinix.claims.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.jalvinix.claims.PluginTestBase;
import de.jalvinix.claims.economy.EconomyProvider;
import java.util.List;
import org.junit.jupiter.api.Test;

class EconomyCommandsTest extends PluginTestBase {

    /**
     * Expected price strings are built with this provider's format, so the tests follow whatever
     * currency formatting it applies.
     */
    private EconomyProvider econ() {
        return plugin.getEconomyManager().getDefaultProvider();
    }

    private double money(String name) {
        return econ().getBalance(player(name));
    }

    private int blocks(String name) {
        return plugin.getDatabaseManager().getClaimBlocks(uuid(name));
    }

    // Job 62: /claimblockbuy 100 with 1000 money at 10.0 a block -> money 0, 100 more claim blocks
    @Test
    void buyDebitsThePriceAndCreditsTheBlocks() {
        start();
        // Exactly the 1000 money that 100 blocks cost at 10 a block, so the balance lands on 0.
        run("join Alex", "/eco give Alex 1000");
        List<String> out = run("Alex /claimblockbuy 100");
        assertSaid(out, "Alex", msg("economy.buy.success", "{amount}", 100, "{price}", econ().format(1000)));
        assertEquals(0, money("Alex"));
        assertEquals(1100, blocks("Alex"));
    }

    // Refused purchases change neither money nor blocks: too little money, below the minimum, above the maximum,
    // not a number, no amount
    @Test
    void refusedPurchasesChangeNothing() {
        start();
        // Half the price of 100 blocks, so the first purchase fails on money.
        run("join Alex", "/eco give Alex 500");
        assertSaid(run("Alex /claimblockbuy 100"), "Alex", msg("economy.buy.not-enough-money",
                "{price}", econ().format(1000), "{balance}", econ().format(500)));
        // 5 is under the minimum of 10 and 2000 is over the maximum of 1000 shown in the replies;
        // a non-number and a missing amount each get their own reply.
        assertSaid(run("Alex /claimblockbuy 5"), "Alex", msg("economy.buy.minimum", "{min}", 10));
        assertSaid(run("Alex /claimblockbuy 2000"), "Alex", msg("economy.buy.maximum", "{max}", 1000));
        assertSaid(run("Alex /claimblockbuy ten"), "Alex", msg("error.invalid-number"));
        assertSaid(run("Alex /claimblockbuy"), "Alex", msg("economy.usage.buy", "{command}", "claimblockbuy"));
        // After all five refusals, money is still 500 and blocks are still the starting 1000.
        assertEquals(500, money("Alex"));
        assertEquals(1000, blocks("Alex"));
    }

    // Job 63: a claim of 400 blocks leaves 600 of 1000 unused; selling 700 is refused, selling 600 pays 3000
    @Test
    void sellPaysForUnusedBlocksOnly() {
        start();
        run("join Alex");
        // A 20x20 claim uses 400 of the 1000 blocks, leaving 600 to sell.
        claim("Alex", 0, 0, 19, 19);
        assertSaid(run("Alex /claimblocksell 700"), "Alex", msg("economy.sell.not-enough-blocks", "{available}", 600));
        assertEquals(0, money("Alex"));
        // 600 blocks pay 3000, which is 5 a block; the balance drops to 0 while the used count
        // stays 400.
        List<String> out = run("Alex /claimblocksell 600");
        assertSaid(out, "Alex", msg("economy.sell.success", "{amount}", 600, "{price}", econ().format(3000)));
        assertEquals(3000, money("Alex"));
        assertEquals(0, blocks("Alex"));
        assertEquals(400, plugin.getDatabaseManager().getUsedClaimBlocks(uuid("Alex")));
    }

    // Without Vault's economy every economy command answers economy.vault-not-found; with economy.enabled false,
    // economy.not-enabled
    @Test
    void withoutEconomyTheCommandsRefuse() {
        start();
        // Vault is disabled before the restart, so the restarted plugin finds no economy.
        server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("Vault"));
        restart();
        run("join Alex");
        for (String command : new String[] {"claimblockbuy 100", "claimblocksell 100", "claimblockshop"}) {
            List<String> out = run("Alex /" + command);
            // The reply must be exactly this one line.
            assertEquals(List.of("[Alex] " + msg("economy.vault-not-found")), out);
        }
        assertEquals(1000, blocks("Alex"));

        // With the economy turned off in config the reply becomes not-enabled, and the default
        // provider reports itself unavailable.
        restart("economy.enabled", false);
        assertSaid(run("Alex /claimblockbuy 100"), "Alex", msg("economy.not-enabled"));
        assertFalse(econ().isAvailable());
    }
}
