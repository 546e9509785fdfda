/*
 * Drives the claim block shop menu through the test server's scripted commands: a player joins,
 * opens /claimblockshop and clicks slots. The tests then compare the player's money, the stored
 * claim block count, chat messages, and item types or lore in the open top inventory. Expected
 * lore is built from the same gui_en_US.yml lines the menu uses, with placeholders filled in and
 * colours stripped, so the assertions follow the configured wording rather than fixed strings.
 * Every click first waits out the shop's click cooldown, and the statistics are read only after a
 * few ticks.
 */
package de.jalvinix.claims.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvinix.claims.PluginTestBase;
import de.jalvinix.claims.economy.EconomyProvider;
import de.jalvinix.claims.utils.ColorUtils;
import java.util.List;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ClaimBlockShopGUITest extends PluginTestBase {

    /**
     * The default provider holds Alex's balance and also formats money, so expected prices use the
     * same format as the shop's messages.
     */
    private EconomyProvider econ() {
        return plugin.getEconomyManager().getDefaultProvider();
    }

    private double money() {
        return econ().getBalance(player("Alex"));
    }

    private int blocks() {
        // Read from the database manager; a fresh player starts at 1000 blocks, which the tests
        // below build on (1000 + 50 = 1050).
        return plugin.getDatabaseManager().getClaimBlocks(uuid("Alex"));
    }

    private Inventory top() {
        return player("Alex").getOpenInventory().getTopInventory();
    }

    // Alex clicks a slot of the open inventory, past the shop's 250 ms click cooldown
    private List<String> click(int slot, String... more) throws InterruptedException {
        Thread.sleep(260);
        // Only the first extra word is appended, so click(20, "shift") runs "Alex slot 20 shift"
        // and any further words are ignored.
        return run("Alex slot " + slot + (more.length > 0 ? " " + more[0] : ""));
    }

    // The lore of a slot as Alex reads it
    private List<String> lore(int slot) {
        return top().getItem(slot).getItemMeta().getLore().stream().map(ChatColor::stripColor).toList();
    }

    // A lore line of gui_en_US.yml as a player reads it, placeholders replaced
    private String guiLine(String path, int index, String... replacements) {
        String line = plugin.getConfigManager().getGuiLore(path).get(index);
        // Replacements come as placeholder/value pairs; the i + 1 bound drops a trailing unpaired
        // entry, and with none given the line is only translated and stripped.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            line = line.replace(replacements[i], replacements[i + 1]);
        }
        // Colour codes are translated before stripping, so they disappear the same way they do
        // from the rendered lore that lore() reads.
        return ChatColor.stripColor(ColorUtils.translate(line));
    }

    private void assertStatistics(int bought, int sold, double spent, double earned) {
        String path = "claimblocks-shop.items.statistics.lore";
        // The statistics item in slot 49 should carry six lines: blanks at indexes 0 and 3, counts
        // at 1 and 2, and money sums at 4 and 5 formatted by the provider.
        assertEquals(List.of("", guiLine(path, 1, "{total_bought}", String.valueOf(bought)),
                guiLine(path, 2, "{total_sold}", String.valueOf(sold)), "",
                guiLine(path, 4, "{total_spent}", econ().format(spent)),
                guiLine(path, 5, "{total_earned}", econ().format(earned))), lore(49));
    }

    // Job 64: /claimblockshop with 1000 money at 10.0 a block: +10, +50, +100 active, +500 and +1000 grey
    @Test
    void shopShowsStatusAndWhatCanBeBought() {
        start();
        run("join Alex", "/eco give Alex 1000");
        List<String> out = run("Alex /claimblockshop");
        assertTrue(out.contains("[Alex] (opens) \"Claim Blocks Shop\" (54 slots)"), out::toString);
        // The available-blocks line expects "1.000" for the starting 1000 blocks.
        assertTrue(lore(4).contains(guiLine("claimblocks-shop.items.info.lore", 3, "{available}", "1.000")));
        assertTrue(lore(4).contains(guiLine("claimblocks-shop.items.info.lore", 7, "{balance}", econ().format(1000))));
        assertEquals(Material.LIME_TERRACOTTA, top().getItem(19).getType());
        assertEquals(Material.LIME_TERRACOTTA, top().getItem(20).getType());
        // At 10.0 a block with 1000 money, +10 (100) and +50 (500) show as terracotta, while +100
        // costs exactly the whole balance and still shows as affordable concrete.
        assertEquals(Material.LIME_CONCRETE, top().getItem(21).getType());
        for (int slot : new int[] {22, 23}) {
            assertEquals(Material.GRAY_CONCRETE, top().getItem(slot).getType());
            // Both the +500 and +1000 slots are expected to show the third line of the buy-500
            // disabled lore.
            assertEquals(guiLine("claimblocks-shop.items.buy-500.lore-disabled", 2), lore(slot).get(2));
        }
        assertStatistics(0, 0, 0, 0);
    }

    // Job 65: +50 costs 500 and counts in the statistics; buy-max then buys the 50 that the rest of the money pays
    @Test
    void buyingAPackageAndTheMaximum() throws InterruptedException {
        start();
        run("join Alex", "/eco give Alex 1000", "Alex /claimblockshop");
        // Slot 20 is +50: 50 × 10.0 = 500, leaving 500 money and 1000 + 50 = 1050 blocks.
        assertSaid(click(20), "Alex", msg("economy.buy.success", "{amount}", "50", "{price}", econ().format(500)));
        assertEquals(500, money());
        assertEquals(1050, blocks());
        // The statistics item is checked after five ticks, by which the test expects it to show
        // the purchase.
        run("tick 5");
        assertStatistics(50, 0, 500, 0);

        // Slot 25 is buy-max: the remaining 500 buys 500 / 10.0 = 50 blocks, so the balance drops
        // to 0 and blocks reach 1100.
        assertSaid(click(25), "Alex", msg("economy.buy.success", "{amount}", "50", "{price}", econ().format(500)));
        assertEquals(0, money());
        assertEquals(1100, blocks());
        run("tick 5");
        assertStatistics(100, 0, 1000, 0);
        // With no money left, the buy-max slot is expected to turn to coal.
        assertEquals(Material.COAL, top().getItem(25).getType());
    }

    // Job 66: with 400 of 1000 blocks in a claim, -10 pays 50, sell-all sells the other 590 unused blocks
    @Test
    void sellingAPackageAndAllUnusedBlocks() throws InterruptedException {
        start();
        run("join Alex");
        // The 20 × 20 claim uses 400 of the starting 1000 blocks, leaving 600 to sell.
        claim("Alex", 0, 0, 19, 19);
        run("Alex /claimblockshop");
        // Slot 37 is -10 at 5 a block: 10 × 5 = 50, leaving 590 blocks.
        assertSaid(click(37), "Alex", msg("economy.sell.success", "{amount}", "10", "{price}", econ().format(50)));
        assertEquals(590, blocks());
        run("tick 5");
        // Slot 43 sells all unused blocks: 590 × 5 = 2950, bringing money to 50 + 2950 = 3000 and
        // the sold total to 600.
        assertSaid(click(43), "Alex", msg("economy.sell.success", "{amount}", "590", "{price}", econ().format(2950)));
        assertEquals(0, blocks());
        assertEquals(3000, money());
        run("tick 5");
        assertStatistics(0, 600, 0, 3000);
        // With no blocks left, the -10 package is greyed out.
        assertEquals(Material.GRAY_CONCRETE, top().getItem(37).getType());
    }

    // Job 67, economy.confirm-threshold 200: purchases from that price and sales from that many blocks ask first;
    // cancel buys nothing, confirm buys, shift-click skips the dialog
    @Test
    void confirmationOverTheThreshold() throws InterruptedException {
        start("economy.confirm-threshold", 200);
        run("join Alex", "/eco give Alex 1500", "Alex /claimblockshop");
        // +10 costs 100, under the threshold of 200, so it is bought at once: 1500 - 100 = 1400.
        assertSaid(click(19), "Alex", msg("economy.buy.success", "{amount}", "10", "{price}", econ().format(100)));
        run("tick 5");

        // +50 costs 500, over the threshold, so a 27-slot confirmation opens with confirm at slot
        // 11 and cancel at slot 15.
        assertTrue(click(20).contains("[Alex] (opens) \"Confirmation\" (27 slots)"));
        assertEquals(Material.LIME_CONCRETE, top().getItem(11).getType());
        assertEquals(Material.RED_CONCRETE, top().getItem(15).getType());
        List<String> out = click(15);
        assertSaid(out, "Alex", msg("economy.cancelled"));
        assertTrue(out.contains("[Alex] (opens) \"Claim Blocks Shop\" (54 slots)"), out::toString);
        assertEquals(1400, money());

        // Clicking +50 again reopens the confirmation; confirming charges 500, leaving 900.
        click(20);
        assertSaid(click(11), "Alex", msg("economy.buy.success", "{amount}", "50", "{price}", econ().format(500)));
        assertEquals(900, money());
        run("tick 5");
        // A shift-click buys without the dialog: another 500, leaving 400, and blocks reach 1000 +
        // 10 + 50 + 50 = 1110.
        assertSaid(click(20, "shift"), "Alex", msg("economy.buy.success", "{amount}", "50", "{price}", econ().format(500)));
        assertEquals(1110, blocks());
        run("tick 5");

        // The sale of 50 blocks pays 250, yet stays under the threshold of 200 blocks; 500 blocks ask first
        assertSaid(click(38), "Alex", msg("economy.sell.success", "{amount}", "50", "{price}", econ().format(250)));
        run("tick 5");
        // Slot 40 sells 500 blocks, over the 200-block threshold, so the confirmation opens;
        // closing it sells nothing, keeping 1060 blocks and 400 + 250 = 650 money.
        assertTrue(click(40).contains("[Alex] (opens) \"Confirmation\" (27 slots)"));
        run("Alex close");
        assertEquals(1060, blocks());
        assertEquals(650, money());
    }

    // Job 68: nothing can be taken out of the shop; the close button closes it
    @Test
    void itemsStayAndCloseCloses() throws InterruptedException {
        start();
        run("join Alex", "Alex /claimblockshop");
        click(4);
        // Clicking the info item and shift-clicking an unaffordable package must leave both items
        // in place.
        click(19, "shift");
        assertEquals(Material.GOLD_INGOT, top().getItem(4).getType());
        assertEquals(Material.GRAY_CONCRETE, top().getItem(19).getType());
        // Slots 0 to 40 of the player's own inventory must all be empty, so no shop item ended up
        // there.
        for (int slot = 0; slot < 41; slot++) {
            ItemStack own = player("Alex").getOpenInventory().getBottomInventory().getItem(slot);
            assertTrue(own == null || own.getType() == Material.AIR, () -> own.toString());
        }
        click(50);
        // A CRAFTING top inventory is the player's own view, meaning the shop is closed.
        assertEquals(InventoryType.CRAFTING, top().getType());

        // No gui file ships for de_DE: by default close sits beside the statistics, not over them
        restart("language", "de_DE");
        run("Alex /claimblockshop");
        assertEquals(Material.BOOK, top().getItem(49).getType());
        click(51);
        assertEquals(InventoryType.CRAFTING, top().getType());
    }
}
