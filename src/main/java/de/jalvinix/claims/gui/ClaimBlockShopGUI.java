/*
 * Runs an inventory-menu shop where players trade money for claim blocks and sell claim blocks
 * back, with an optional confirmation dialog. openShop takes one snapshot of the player's block
 * counts and balance. From it, and from the GUI config with built-in fallbacks, it renders info,
 * buy, sell, buy-max, sell-all, statistics and close items, and it records which slot does what in
 * a per-player ShopSession. The click listener recognises shop inventories by their ShopHolder,
 * cancels every click, rate-limits it, and routes it to the main-shop or confirmation handler.
 * Trades pass through executeBuy or executeSell for checks, then processBuy or processSell, which
 * move money and blocks, update statistics, and reopen the shop a few ticks later.
 */
package de.jalvinix.claims.gui;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.economy.EconomyProvider;
import de.jalvinix.claims.managers.ConfigManager;
import de.jalvinix.claims.utils.ColorUtils;
import de.jalvinix.claims.utils.CustomItemSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A single instance holds the shop state of every player, always keyed by UUID, in the maps below.
 */
public class ClaimBlockShopGUI implements Listener {
    
    private final HorizonsClaims plugin;
    private final ConfigManager config;
    
    /**
     * The record of each player's currently rendered main shop, saying which slots buy, sell, buy
     * max, sell all or close. Every openShop replaces it, and it is removed only when that exact
     * inventory closes.
     */
    private final Map<UUID, ShopSession> sessions = new ConcurrentHashMap<>();
    /**
     * A buy or sell waiting for the confirm click. openConfirmation adds it, and the first click
     * in the dialog, closing the dialog, cleanupPlayer or shutdown removes it.
     */
    private final Map<UUID, PendingTransaction> pendingConfirmations = new ConcurrentHashMap<>();
    /**
     * The time in milliseconds of each player's last accepted click, read by isOnCooldown and
     * written by updateCooldown.
     */
    private final Map<UUID, Long> lastClicks = new ConcurrentHashMap<>();
    
    /**
     * A click counts only if at least this long has passed since the last accepted click, so at
     * most four clicks per second are acted on. A click exactly 250 ms later is accepted because
     * the check uses a strict less-than.
     */
    private static final long CLICK_COOLDOWN_MS = 250;
    
    /**
     * Holds the UUIDs with a purchase or sale in progress. processBuy and processSell add the UUID
     * on entry and remove it in a finally block, so a second call for the same player during a
     * running one returns without doing anything.
     */
    private final Set<UUID> processingTransaction = ConcurrentHashMap.newKeySet();
    
    // Config path prefix
    private static final String PATH = "claimblocks-shop.";
    
    /**
     * The instance registers its own event handlers here, so they are active as soon as
     * construction finishes.
     */
    public ClaimBlockShopGUI(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }
    
    // Main Shop
    public void openShop(Player player) {
        // The shop does not open without an available economy provider; the player gets the
        // vault-not-found message instead.
        EconomyProvider econ = plugin.getEconomyManager().getDefaultProvider();
        if (!econ.isAvailable()) {
            player.sendMessage(config.getMessage("economy.vault-not-found"));
            return;
        }
        
        // Each opening gets a fresh session and holder. The MAIN holder type is what later sends
        // clicks to handleMainShopClick rather than to the confirmation handler.
        ShopSession session = new ShopSession();
        ShopHolder holder = new ShopHolder(ShopType.MAIN);
        
        int size = config.getGuiSize(PATH + "size", 54);
        // The configured size is rounded down to whole rows and clamped to three to six rows. For
        // example, 50 becomes 45, 20 becomes 18 and then 27, and 60 becomes 54.
        size = Math.max(27, Math.min(54, (size / 9) * 9));
        
        String title = getConfigString(PATH + "title", "&6&lClaim Blocks Shop");
        Inventory inv = Bukkit.createInventory(holder, size, ColorUtils.translate(title));
        // The inventory needs the holder when it is created and the holder must return the
        // inventory from getInventory, so the link back is set after createInventory.
        holder.setInventory(inv);
        
        // Balance and block counts are read once here. Every button's enabled or greyed state
        // reflects this snapshot until the shop is rendered again.
        PlayerEconomyData data = getPlayerData(player, econ);
        Map<String, String> placeholders = createPlaceholders(data, econ);
        
        // The steps overwrite one another in order: the background fills every slot, the borders
        // replace the corners, then each button replaces its own slot. A button configured onto a
        // corner therefore hides that border piece.
        fillBackground(inv, size);
        addDecorativeBorders(inv, size);
        
        addInfoItem(inv, placeholders, size);
        addSectionHeader(inv, PATH + "items.buy-header", 10, Material.LIME_STAINED_GLASS_PANE, "&a&l▼ BUY ▼", size);
        addSectionHeader(inv, PATH + "items.sell-header", 28, Material.ORANGE_STAINED_GLASS_PANE, "&6&l▼ SELL ▼", size);
        loadBuyButtons(inv, session, data, econ, placeholders, size);
        loadSellButtons(inv, session, data, econ, placeholders, size);
        addBuyMaxButton(inv, session, data, econ, placeholders, size);
        addSellAllButton(inv, session, data, econ, placeholders, size);
        addStatisticsButton(inv, player, econ, placeholders, size);
        addCloseButton(inv, session, size);
        
        // The session is stored before the inventory opens. Opening it fires a close event for the
        // inventory the player had open, and onInventoryClose only drops a session whose inventory
        // is the one closing, so this new session survives.
        session.inventory = inv;
        sessions.put(player.getUniqueId(), session);
        
        player.openInventory(inv);
        playSound(player, Sound.BLOCK_CHEST_OPEN, 0.5f, 1.2f);
    }
    
    // Cleanup
    public void shutdown() {
        // Iterates over a copy because closeInventory fires InventoryCloseEvent, and its handler
        // removes entries from sessions while the loop is still running.
        for (UUID uuid : new ArrayList<>(sessions.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                player.closeInventory();
            }
        }
        // Once the open inventories are closed, all four per-player collections are emptied.
        sessions.clear();
        pendingConfirmations.clear();
        lastClicks.clear();
        processingTransaction.clear();
    }
    
    /**
     * Drops every piece of shop state held for the UUID; an inventory the player still has open is
     * not closed here.
     */
    public void cleanupPlayer(UUID uuid) {
        sessions.remove(uuid);
        pendingConfirmations.remove(uuid);
        lastClicks.remove(uuid);
        processingTransaction.remove(uuid);
    }
    
    // Confirmation Dialog
    private void openConfirmation(Player player, TransactionType type, int amount, double price) {
        // The default provider is fetched again rather than passed in, and a null provider ends
        // the method before anything is shown or stored as pending.
        EconomyProvider econ = plugin.getEconomyManager().getDefaultProvider();
        
        if (econ == null) return;
        
        // The CONFIRMATION holder type makes clicks go to handleConfirmationClick and makes
        // closing this inventory discard the pending transaction.
        ShopHolder holder = new ShopHolder(ShopType.CONFIRMATION);
        
        String title = getConfigString(PATH + "confirmation.title", "&e&lConfirmation");
        // The size is fixed at three rows. The confirm and cancel positions, 11 and 15, are
        // hard-coded both here and in handleConfirmationClick, so the two must change together.
        Inventory inv = Bukkit.createInventory(holder, 27, ColorUtils.translate(title));
        holder.setInventory(inv);
        
        // Every slot is filled with a plain pane first, and the three active items then replace
        // their slots.
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", null, null);
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, filler);
        }
        
        Map<String, String> placeholders = new HashMap<>();
        // {amount} is the dotted block count and {price} is the provider-formatted total. For a
        // purchase of 1500 blocks at 2.0 each, the values are "1.500" and the provider's rendering
        // of 3000.0.
        placeholders.put("{amount}", formatNumber(amount));
        placeholders.put("{price}", econ.format(price));
        
        Material infoMat = type == TransactionType.BUY ? Material.EMERALD : Material.GOLD_INGOT;
        String infoName = type == TransactionType.BUY ? "&a&l{amount} Blocks kaufen" : "&6&l{amount} Blocks verkaufen";
        List<String> infoLore = Arrays.asList(
            "",
            type == TransactionType.BUY ? "&7Kosten: &a{price}" : "&7Verdienst: &6{price}",
            "",
            "&7Bist du sicher?"
        );
        inv.setItem(13, createItem(infoMat, infoName, infoLore, placeholders));
        
        List<String> confirmLore = Arrays.asList("", "&a➜ Click to confirm");
        inv.setItem(11, createItem(Material.LIME_CONCRETE, "&a&l✓ Bestätigen", confirmLore, null));
        
        List<String> cancelLore = Arrays.asList("", "&c➜ Click to cancel");
        inv.setItem(15, createItem(Material.RED_CONCRETE, "&c&l✕ Cancel", cancelLore, null));
        
        // The pending entry is stored before the inventory opens so it already exists at the first
        // click. Because the map is keyed by UUID, it replaces any older pending trade of the same
        // player.
        pendingConfirmations.put(player.getUniqueId(), new PendingTransaction(type, amount, price));
        player.openInventory(inv);
    }
    
    // GUI Building
    
    void fillBackground(Inventory inv, int size) {
        // The filler reads the shared "general.filler" section, not the shop prefix, so it follows
        // the general filler setting.
        ItemStack filler = createItemFromConfig(
            "general.filler", "material", 
            Material.BLACK_STAINED_GLASS_PANE, " ", null, null
        );
        for (int i = 0; i < size; i++) {
            inv.setItem(i, filler);
        }
    }
    
    /**
     * Border panes go only on corner slots; the rest of the background stays as the filler.
     */
    private void addDecorativeBorders(Inventory inv, int size) {
        ItemStack border = createItemFromConfig(
            PATH + "border", "material", 
            Material.GRAY_STAINED_GLASS_PANE, " ", null, null
        );
        
        inv.setItem(0, border);
        inv.setItem(8, border);
        // The bottom corners are set only with five or six rows. A 54-slot shop gets panes in 0,
        // 8, 45 and 53, while 27 and 36 slots get only the top two.
        if (size >= 45) {
            inv.setItem(size - 9, border);
            inv.setItem(size - 1, border);
        }
    }
    
    private void addInfoItem(Inventory inv, Map<String, String> placeholders, int size) {
        // The default slot 4 is the middle of the top row. A configured slot outside the inventory
        // hides the info item instead of failing.
        int slot = config.getGuiSlot(PATH + "items.info.slot", 4);
        if (slot < 0 || slot >= size) return;
        
        String name = getConfigString(PATH + "items.info.name", "&e&l✦ Your Status ✦");
        List<String> lore = getConfigLore(PATH + "items.info.lore",
            "",
            "&8\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac",
            "&7Claim Blocks:",
            "  &a● &fAvailable: &a{available}",
            "  &c● &fVerwendet: &c{used}",
            "  &e● &fGesamt: &e{total}",
            "&8\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac",
            "&7Guthaben: &6{balance}",
            "&8\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac",
            "&7Kaufpreis: &a{buy_price} &8/ Block",
            "&7Verkaufspreis: &6{sell_price} &8/ Block"
        );
        
        // The {available}, {used}, {total}, {balance}, {buy_price} and {sell_price} tokens in this
        // lore are filled from the map built by createPlaceholders.
        inv.setItem(slot, createItemFromConfig(PATH + "items.info", "material", Material.GOLD_INGOT, name, lore, placeholders));
    }
    
    private void addSectionHeader(Inventory inv, String configPath, int defaultSlot, Material defaultMat, 
                                  String defaultName, int size) {
        // The headers default to slots 10 and 28. In a 27-slot shop the sell header's default 28
        // is past the end, so that header is hidden unless a slot is configured.
        int slot = config.getGuiSlot(configPath + ".slot", defaultSlot);
        if (slot < 0 || slot >= size) return;
        
        String name = getConfigString(configPath + ".name", defaultName);
        inv.setItem(slot, createItemFromConfig(configPath, "material", defaultMat, name, null, null));
    }
    
    // Buy Buttons
    private void loadBuyButtons(Inventory inv, ShopSession session, PlayerEconomyData data, 
                                EconomyProvider econ, Map<String, String> basePlaceholders, int size) {
        // Get all buy-* keys from config
        List<String> buyKeys = config.getGuiKeys(PATH + "items", "buy-");
        
        // Default slots if none specified in config
        int[] defaultSlots = {19, 20, 21, 22, 23};
        // slotIndex advances for every key that is processed, including those skipped for a bad
        // slot or amount. The n-th listed key therefore keeps the n-th default slot, and a sixth
        // key or later has no default, so it needs a configured slot.
        int slotIndex = 0;
        
        // If no config keys found, try default keys
        if (buyKeys.isEmpty()) {
            // With no buy keys in the config, these five keys are used. Without an "amount" entry,
            // parseAmountFromKey turns them into 10, 50, 100, 500 and 1000 blocks.
            buyKeys = Arrays.asList("buy-10", "buy-50", "buy-100", "buy-500", "buy-1000");
        }
        
        for (String key : buyKeys) {
            // Skip buy-max and buy-header as they're handled separately
            if (key.equals("buy-max") || key.equals("buy-header")) continue;
            
            String itemPath = PATH + "items." + key;
            
            // Get slot from config or use default
            int slot = config.getGuiSlot(itemPath + ".slot", 
                slotIndex < defaultSlots.length ? defaultSlots[slotIndex] : -1);
            
            // A slot of -1, from running out of defaults, or a slot beyond the inventory skips
            // this key but still uses up its default position.
            if (slot < 0 || slot >= size) {
                slotIndex++;
                continue;
            }
            
            // Get amount from config or parse from key
            int amount = config.getGuiInt(itemPath + ".amount", parseAmountFromKey(key));
            // A zero or negative amount skips the key, for example one like "buy-abc" with no
            // amount entry, since parsing that gives 0.
            if (amount <= 0) {
                slotIndex++;
                continue;
            }
            
            double pricePerBlock = config.getEconomyBuyPrice();
            // For example, 100 blocks at 2.5 per block cost 250.0, which is shown through the
            // provider's format as {price}.
            double totalPrice = amount * pricePerBlock;
            
            // The button is affordable only when buying is enabled as well, so turning buying off
            // greys every buy button whatever the balance.
            boolean canAfford = data.balance >= totalPrice && config.isEconomyBuyEnabled();
            boolean wouldExceedMax = wouldExceedMaxBlocks(data, amount);
            
            // Prepare placeholders
            Map<String, String> placeholders = new HashMap<>(basePlaceholders);
            placeholders.put("{amount}", formatNumber(amount));
            placeholders.put("{price}", econ.format(totalPrice));
            
            // Determine appearance based on state
            Material mat;
            String materialKey;
            String name;
            List<String> lore;
            
            // Only buttons that are affordable and within the block limit get the amount-based
            // material; every other button is grey concrete, unless the config sets
            // "material-disabled".
            if (canAfford && !wouldExceedMax) {
                // Enabled state
                mat = getMaterialForAmount(amount, true);
                materialKey = "material";
                name = getConfigString(itemPath + ".name", "&a&l+" + formatNumber(amount) + " Blocks");
                lore = getConfigLore(itemPath + ".lore",
                    "&7Kosten: &a{price}",
                    "",
                    "&a✓ Klicke zum Kaufen",
                    "&8Shift-Klick: Sofort kaufen"
                );
            } else {
                // Disabled state
                mat = Material.GRAY_CONCRETE;
                materialKey = "material-disabled";
                name = getConfigString(itemPath + ".name-disabled", "&7&l+" + formatNumber(amount) + " Blocks");
                
                // When several reasons apply, disabled buying is shown first, then the block
                // limit, and lack of money only when neither of the others holds.
                if (!config.isEconomyBuyEnabled()) {
                    lore = getConfigLore(itemPath + ".lore-disabled-buying",
                        "&7Kosten: &a{price}",
                        "",
                        "&c✗ Kaufen deaktiviert"
                    );
                } else if (wouldExceedMax) {
                    lore = getConfigLore(itemPath + ".lore-max-reached",
                        "&7Kosten: &a{price}",
                        "",
                        "&c✗ Block-Limit erreicht"
                    );
                } else {
                    lore = getConfigLore(itemPath + ".lore-disabled",
                        "&7Kosten: &a{price}",
                        "",
                        "&c✗ Nicht genug Geld"
                    );
                }
            }
            
            inv.setItem(slot, createItemFromConfig(itemPath, materialKey, mat, name, lore, placeholders));
            // The slot is registered even when the button is greyed out. Clicking it still reaches
            // executeBuy, which repeats the checks and tells the player the exact reason.
            session.buyButtons.put(slot, amount);
            slotIndex++;
        }
    }
    
    // Sell Buttons
    private void loadSellButtons(Inventory inv, ShopSession session, PlayerEconomyData data, 
                                 EconomyProvider econ, Map<String, String> basePlaceholders, int size) {
        // Get all sell-* keys from config
        List<String> sellKeys = config.getGuiKeys(PATH + "items", "sell-");
        
        // Default slots if none specified in config
        int[] defaultSlots = {37, 38, 39, 40, 41};
        // As with buying, the index advances for skipped keys so that each key keeps its
        // positional default slot among 37 to 41.
        int slotIndex = 0;
        
        // If no config keys found, try default keys
        if (sellKeys.isEmpty()) {
            // The default sell keys mirror the buy keys and parse to 10, 50, 100, 500 and 1000
            // blocks.
            sellKeys = Arrays.asList("sell-10", "sell-50", "sell-100", "sell-500", "sell-1000");
        }
        
        for (String key : sellKeys) {
            // Skip sell-all and sell-header as they're handled separately
            if (key.equals("sell-all") || key.equals("sell-header")) continue;
            
            String itemPath = PATH + "items." + key;
            
            // Get slot from config or use default
            int slot = config.getGuiSlot(itemPath + ".slot", 
                slotIndex < defaultSlots.length ? defaultSlots[slotIndex] : -1);
            
            // An invalid or missing slot skips the key but consumes its default position, keeping
            // later keys aligned.
            if (slot < 0 || slot >= size) {
                slotIndex++;
                continue;
            }
            
            // Get amount from config or parse from key
            int amount = config.getGuiInt(itemPath + ".amount", parseAmountFromKey(key));
            // A non-positive amount, such as from a key whose last dash part is not a number,
            // leaves no sell button for that key.
            if (amount <= 0) {
                slotIndex++;
                continue;
            }
            
            double pricePerBlock = config.getEconomySellPrice();
            // For example, 50 blocks at 1.2 per block earn 60.0.
            double earnings = amount * pricePerBlock;
            
            // hasEnough is false when the player has fewer available blocks than the amount or
            // when selling is disabled. Blocks already counted as used are not part of available.
            boolean hasEnough = data.available >= amount && config.isEconomySellEnabled();
            
            // Prepare placeholders
            Map<String, String> placeholders = new HashMap<>(basePlaceholders);
            placeholders.put("{amount}", formatNumber(amount));
            placeholders.put("{price}", econ.format(earnings));
            // {price} and {earnings} carry the same value, so configured sell texts may use either
            // token.
            placeholders.put("{earnings}", econ.format(earnings));
            
            // Determine appearance based on state
            Material mat;
            String materialKey;
            String name;
            List<String> lore;
            
            if (hasEnough) {
                // Enabled state
                mat = getMaterialForAmount(amount, false);
                materialKey = "material";
                name = getConfigString(itemPath + ".name", "&6&l-" + formatNumber(amount) + " Blocks");
                lore = getConfigLore(itemPath + ".lore",
                    "&7Verdienst: &6{price}",
                    "",
                    "&a✓ Klicke zum Verkaufen",
                    "&8Shift-Klick: Sofort verkaufen"
                );
            } else {
                // Disabled state
                mat = Material.GRAY_CONCRETE;
                materialKey = "material-disabled";
                name = getConfigString(itemPath + ".name-disabled", "&7&l-" + formatNumber(amount) + " Blocks");
                
                // Disabled selling takes priority over lack of blocks when choosing the lore.
                if (!config.isEconomySellEnabled()) {
                    lore = getConfigLore(itemPath + ".lore-disabled-selling",
                        "&7Verdienst: &6{price}",
                        "",
                        "&c✗ Verkaufen deaktiviert"
                    );
                } else {
                    lore = getConfigLore(itemPath + ".lore-disabled",
                        "&7Verdienst: &6{price}",
                        "",
                        "&c✗ Nicht genug Blocks",
                        "&7Available: &e{available}"
                    );
                }
            }
            
            inv.setItem(slot, createItemFromConfig(itemPath, materialKey, mat, name, lore, placeholders));
            // Greyed sell buttons stay clickable, so executeSell can explain why the sale is
            // refused.
            session.sellButtons.put(slot, amount);
            slotIndex++;
        }
    }

    // Buy Max / Sell All
    private void addBuyMaxButton(Inventory inv, ShopSession session, PlayerEconomyData data, 
                                 EconomyProvider econ, Map<String, String> basePlaceholders, int size) {
        // The default is slot 25. Unlike the numbered buttons, this item is left out entirely
        // while buying is disabled, leaving the background pane there.
        int slot = config.getGuiSlot(PATH + "items.buy-max.slot", 25);
        if (slot < 0 || slot >= size || !config.isEconomyBuyEnabled()) return;
        
        double pricePerBlock = config.getEconomyBuyPrice();
        // The cast truncates, so a balance of 1234.5 at 10.0 per block allows 123 blocks. A price
        // of zero or less gives 0, which shows the greyed variant.
        int maxAffordable = pricePerBlock > 0 ? (int) (data.balance / pricePerBlock) : 0;
        
        int maxAllowed = config.getEconomyMaxTotalBlocks();
        if (maxAllowed > 0) {
            // With a total limit of 1000 and 950 blocks owned, only 50 more may be bought, so 123
            // affordable becomes 50. The max with zero keeps owners above the limit at 0.
            int canBuy = Math.max(0, maxAllowed - data.total);
            maxAffordable = Math.min(maxAffordable, canBuy);
        }
        
        int buyMax = config.getEconomyBuyMaximum();
        // A per-purchase maximum of zero or less means no cap here.
        if (buyMax > 0) {
            maxAffordable = Math.min(maxAffordable, buyMax);
        }
        
        // Prepare placeholders
        Map<String, String> placeholders = new HashMap<>(basePlaceholders);
        placeholders.put("{max_amount}", formatNumber(maxAffordable));
        // {max_price} is the truncated block count times the per-block price, so it never exceeds
        // the balance used for the calculation.
        placeholders.put("{max_price}", econ.format(maxAffordable * pricePerBlock));
        
        Material mat;
        String materialKey;
        String name;
        List<String> lore;
        
        if (maxAffordable > 0) {
            mat = Material.DIAMOND;
            materialKey = "material";
            name = getConfigString(PATH + "items.buy-max.name", "&b&l⬆ MAX KAUFEN");
            lore = getConfigLore(PATH + "items.buy-max.lore",
                "&7Buy as many as possible",
                "",
                "&7Menge: &a{max_amount} Blocks",
                "&7Kosten: &a{max_price}",
                "",
                "&a✓ Klicke zum Kaufen"
            );
            // The slot becomes clickable only when something can be bought. Otherwise buyMaxSlot
            // stays -1 from the new session, and clicking the coal item does nothing.
            session.buyMaxSlot = slot;
        } else {
            mat = Material.COAL;
            materialKey = "material-disabled";
            name = getConfigString(PATH + "items.buy-max.name-disabled", "&7&l⬆ MAX KAUFEN");
            lore = getConfigLore(PATH + "items.buy-max.lore-disabled",
                "&7Buy as many as possible",
                "",
                "&c✗ Nicht möglich"
            );
        }
        
        inv.setItem(slot, createItemFromConfig(PATH + "items.buy-max", materialKey, mat, name, lore, placeholders));
    }
    
    private void addSellAllButton(Inventory inv, ShopSession session, PlayerEconomyData data, 
                                  EconomyProvider econ, Map<String, String> basePlaceholders, int size) {
        int slot = config.getGuiSlot(PATH + "items.sell-all.slot", 43);
        // The default is slot 43, and the button is left out entirely while selling is disabled.
        if (slot < 0 || slot >= size || !config.isEconomySellEnabled()) return;
        
        double pricePerBlock = config.getEconomySellPrice();
        // Only available blocks count toward selling everything; blocks in use are never offered.
        int sellAmount = data.available;
        
        int sellMax = config.getEconomySellMaximum();
        if (sellMax > 0) {
            sellAmount = Math.min(sellAmount, sellMax);
        }
        
        // For example, 300 available blocks with a per-sale maximum of 200 at 1.5 per block show
        // 200 blocks for 300.0.
        double totalEarnings = sellAmount * pricePerBlock;
        
        // Prepare placeholders
        Map<String, String> placeholders = new HashMap<>(basePlaceholders);
        placeholders.put("{sell_amount}", formatNumber(sellAmount));
        placeholders.put("{sell_earnings}", econ.format(totalEarnings));
        
        Material mat;
        String materialKey;
        String name;
        List<String> lore;
        
        if (sellAmount > 0) {
            mat = Material.GOLD_BLOCK;
            materialKey = "material";
            name = getConfigString(PATH + "items.sell-all.name", "&6&l⬇ ALLES VERKAUFEN");
            lore = getConfigLore(PATH + "items.sell-all.lore",
                "&7Sell all available blocks",
                "",
                "&7Menge: &6{sell_amount} Blocks",
                "&7Verdienst: &6{sell_earnings}",
                "",
                "&a✓ Klicke zum Verkaufen"
            );
            // The slot is registered only when there is something to sell, mirroring the buy-max
            // button.
            session.sellAllSlot = slot;
        } else {
            mat = Material.COAL;
            materialKey = "material-disabled";
            name = getConfigString(PATH + "items.sell-all.name-disabled", "&7&l⬇ ALLES VERKAUFEN");
            lore = getConfigLore(PATH + "items.sell-all.lore-disabled",
                "&7Sell all available blocks",
                "",
                "&c✗ Keine Blocks verfügbar"
            );
        }
        
        inv.setItem(slot, createItemFromConfig(PATH + "items.sell-all", materialKey, mat, name, lore, placeholders));
    }
    
    // Statistik
    private void addStatisticsButton(Inventory inv, Player player, EconomyProvider econ, 
                                     Map<String, String> basePlaceholders, int size) {
        // The default slot 49 exists only in a six-row shop. With 45 slots or fewer the statistics
        // item is hidden unless another slot is configured.
        int slot = config.getGuiSlot(PATH + "items.statistics.slot", 49);
        if (slot < 0 || slot >= size) return;
        
        // Each opening reads four stored statistics for the player; logTransaction is what
        // increases them after each trade.
        int totalBought = plugin.getDatabaseManager().getPlayerStatistic(player.getUniqueId(), "blocks_bought");
        int totalSold = plugin.getDatabaseManager().getPlayerStatistic(player.getUniqueId(), "blocks_sold");
        double totalSpent = plugin.getDatabaseManager().getPlayerStatisticDouble(player.getUniqueId(), "money_spent");
        double totalEarned = plugin.getDatabaseManager().getPlayerStatisticDouble(player.getUniqueId(), "money_earned");
        
        Map<String, String> placeholders = new HashMap<>(basePlaceholders);
        placeholders.put("{total_bought}", formatNumber(totalBought));
        placeholders.put("{total_sold}", formatNumber(totalSold));
        placeholders.put("{total_spent}", econ.format(totalSpent));
        placeholders.put("{total_earned}", econ.format(totalEarned));
        
        String name = getConfigString(PATH + "items.statistics.name", "&e&l📊 Statistics");
        List<String> lore = getConfigLore(PATH + "items.statistics.lore",
            "",
            "&7Gekaufte Blocks: &a{total_bought}",
            "&7Verkaufte Blocks: &6{total_sold}",
            "",
            "&7Ausgegeben: &c{total_spent}",
            "&7Verdient: &a{total_earned}"
        );
        
        inv.setItem(slot, createItemFromConfig(PATH + "items.statistics", "material", Material.BOOK, name, lore, placeholders));
    }
    
    private void addCloseButton(Inventory inv, ShopSession session, int size) {
        // The default is the third slot from the end, which no other default button takes. For
        // example, 27 gives 24 and 54 gives 51.
        int slot = config.getGuiSlot(PATH + "items.close.slot", size - 3);
        if (slot < 0 || slot >= size) return;
        
        String name = getConfigString(PATH + "items.close.name", "&c&l✕ Close");
        List<String> lore = getConfigLore(PATH + "items.close.lore", "&7Click to close");
        
        inv.setItem(slot, createItemFromConfig(PATH + "items.close", "material", Material.BARRIER, name, lore, null));
        // closeSlot is set only when the item was placed, so an out-of-range configured slot
        // leaves it at -1 and no slot closes the shop.
        session.closeSlot = slot;
    }
    
    // Event Handlers
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks by anything other than a player are left untouched.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        
        // Shop inventories are recognised by their holder type, not by title, so other plugins'
        // menus with the same title are not affected.
        if (!(event.getInventory().getHolder() instanceof ShopHolder holder)) return;
        
        // The event is cancelled before the cooldown and slot checks. Even ignored clicks, and
        // clicks in the player's own inventory below the shop, therefore move no items.
        event.setCancelled(true);
        
        // Rejected clicks do not refresh the timestamp. Clicks at 0 ms and 200 ms leave the second
        // ignored, and a click at 260 ms is accepted again.
        if (isOnCooldown(player)) return;
        updateCooldown(player);
        
        int slot = event.getRawSlot();
        // Raw slots at or past the shop's size lie in the player's own inventory, and negative raw
        // slots lie outside the window; both are ignored.
        if (slot < 0 || slot >= event.getInventory().getSize()) return;
        
        if (holder.type == ShopType.CONFIRMATION) {
            handleConfirmationClick(player, slot);
        } else {
            handleMainShopClick(player, slot, event.getClick());
        }
    }
    
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        // Dragging across the shop is cancelled as a whole, since drags do not go through the
        // click handler.
        if (event.getInventory().getHolder() instanceof ShopHolder) {
            event.setCancelled(true);
        }
    }
    
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Inventories without a ShopHolder are skipped, so closing other menus leaves the shop
        // state unchanged.
        if (!(event.getInventory().getHolder() instanceof ShopHolder)) return;
        
        UUID uuid = event.getPlayer().getUniqueId();
        ShopSession session = sessions.get(uuid);
        
        // The identity check matters when a shop replaces an older shop or dialog. The close event
        // for the old inventory then arrives after the new session is stored and must not remove
        // it.
        if (session != null && session.inventory == event.getInventory()) {
            sessions.remove(uuid);
            lastClicks.remove(uuid);
        }
        
        // Closing the dialog in any way discards the pending trade, so reopening the shop never
        // resumes an old confirmation.
        if (event.getInventory().getHolder() instanceof ShopHolder holder && holder.type == ShopType.CONFIRMATION) {
            pendingConfirmations.remove(uuid);
        }
    }
    
    // Click Handling
    private void handleMainShopClick(Player player, int slot, ClickType clickType) {
        // Without a stored session, for example after shutdown cleared it, the click is ignored.
        ShopSession session = sessions.get(player.getUniqueId());
        if (session == null) return;
        
        EconomyProvider econ = plugin.getEconomyManager().getDefaultProvider();
        // A provider that is not available makes every button inert until the shop is reopened.
        if (!econ.isAvailable()) return;
        
        // Shift-clicking only skips the confirmation dialog; executeBuy and executeSell still run
        // all their other checks.
        boolean skipConfirmation = clickType.isShiftClick();
        
        // The buy map is checked before the sell map, and both come before the special slots, so a
        // slot listed twice acts as its first match.
        if (session.buyButtons.containsKey(slot)) {
            int amount = session.buyButtons.get(slot);
            executeBuy(player, amount, econ, skipConfirmation);
            return;
        }
        
        if (session.sellButtons.containsKey(slot)) {
            int amount = session.sellButtons.get(slot);
            executeSell(player, amount, econ, skipConfirmation);
            return;
        }
        
        if (slot == session.buyMaxSlot) {
            // The buy-max amount is recomputed at click time from fresh data with the same formula
            // as addBuyMaxButton. It can therefore differ from the amount shown if the balance or
            // block count changed since rendering.
            PlayerEconomyData data = getPlayerData(player, econ);
            double pricePerBlock = config.getEconomyBuyPrice();
            int maxAffordable = pricePerBlock > 0 ? (int) (data.balance / pricePerBlock) : 0;
            
            int maxAllowed = config.getEconomyMaxTotalBlocks();
            if (maxAllowed > 0) {
                maxAffordable = Math.min(maxAffordable, Math.max(0, maxAllowed - data.total));
            }
            
            int buyMax = config.getEconomyBuyMaximum();
            if (buyMax > 0) {
                maxAffordable = Math.min(maxAffordable, buyMax);
            }
            
            if (maxAffordable > 0) {
                executeBuy(player, maxAffordable, econ, skipConfirmation);
            } else {
                playSound(player, Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
            }
            return;
        }
        
        // Sell-all likewise uses the current available count, capped by the per-sale maximum, not
        // the number shown on the item.
        if (slot == session.sellAllSlot) {
            PlayerEconomyData data = getPlayerData(player, econ);
            int sellAmount = data.available;
            
            int sellMax = config.getEconomySellMaximum();
            if (sellMax > 0) {
                sellAmount = Math.min(sellAmount, sellMax);
            }
            
            if (sellAmount > 0) {
                executeSell(player, sellAmount, econ, skipConfirmation);
            } else {
                playSound(player, Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
            }
            return;
        }
        
        // closeSlot stays -1 when no close item was placed, and raw slots are never negative at
        // this point, so that case matches nothing.
        if (slot == session.closeSlot) {
            player.closeInventory();
            playSound(player, Sound.BLOCK_CHEST_CLOSE, 0.5f, 1.2f);
        }
    }
    
    private void handleConfirmationClick(Player player, int slot) {
        // The entry is taken out at once, so any click uses it up. A click on a filler slot drops
        // the trade while the dialog stays open, and the next click then finds nothing and closes
        // the dialog.
        PendingTransaction pending = pendingConfirmations.remove(player.getUniqueId());
        
        if (pending == null) {
            player.closeInventory();
            return;
        }
        
        // 300000 ms is five minutes after openConfirmation created the entry.
        if (System.currentTimeMillis() - pending.createdAt > 300000) {
            player.sendMessage(config.getMessage("economy.error.confirmation-expired"));
            player.closeInventory();
            return;
        }
        
        EconomyProvider econ = plugin.getEconomyManager().getDefaultProvider();
        if (!econ.isAvailable()) {
            player.closeInventory();
            return;
        }
        
        // Confirming calls processBuy or processSell directly with the stored amount. The money
        // involved is recomputed there from the current per-block price rather than taken from the
        // stored price.
        if (slot == 11) {
            if (pending.type == TransactionType.BUY) {
                processBuy(player, pending.amount, econ);
            } else {
                processSell(player, pending.amount, econ);
            }
        } else if (slot == 15) {
            player.sendMessage(config.getMessage("economy.cancelled"));
            playSound(player, Sound.BLOCK_NOTE_BLOCK_BASS, 0.5f, 0.5f);
            openShop(player);
        }
    }
    
    // ========================================
    // TRANSACTION PROCESSING
    // ========================================
    
    private void executeBuy(Player player, int amount, EconomyProvider econ, boolean skipConfirmation) {
        // The checks run in a fixed order, and the first failure sends its message and stops:
        // buying enabled, minimum, maximum, total block limit, balance, and then the confirmation
        // decision.
        if (!config.isEconomyBuyEnabled()) {
            player.sendMessage(config.getMessage("economy.buy.disabled"));
            playSound(player, Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
            return;
        }
        
        int min = config.getEconomyBuyMinimum();
        int max = config.getEconomyBuyMaximum();
        
        // With a minimum of 10, a request for 5 blocks is refused before any balance lookup.
        if (amount < min) {
            player.sendMessage(config.getMessage("economy.buy.minimum", "{min}", String.valueOf(min)));
            playSound(player, Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
            return;
        }
        
        // A maximum of zero or less disables the upper bound.
        if (max > 0 && amount > max) {
            player.sendMessage(config.getMessage("economy.buy.maximum", "{max}", String.valueOf(max)));
            playSound(player, Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
            return;
        }
        
        // Check max blocks limit
        PlayerEconomyData data = getPlayerData(player, econ);
        // The message shows the limit and the remaining room. A limit of 1000 with 980 owned
        // reports that 20 can still be bought.
        if (wouldExceedMaxBlocks(data, amount)) {
            int maxAllowed = config.getEconomyMaxTotalBlocks();
            int canBuy = Math.max(0, maxAllowed - data.total);
            player.sendMessage(config.getMessage("economy.buy.max-blocks-reached", 
                "{max}", formatNumber(maxAllowed),
                "{can_buy}", formatNumber(canBuy)));
            playSound(player, Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
            return;
        }
        
        double pricePerBlock = config.getEconomyBuyPrice();
        double totalPrice = amount * pricePerBlock;
        
        // The balance is fetched live from the provider rather than from the data snapshot taken
        // above.
        if (econ.getBalance(player) < totalPrice) {
            player.sendMessage(config.getMessage("economy.buy.not-enough-money",
                "{price}", econ.format(totalPrice),
                "{balance}", econ.format(econ.getBalance(player))));
            playSound(player, Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
            return;
        }
        
        // Check if confirmation is needed
        int confirmThreshold = config.getEconomyConfirmThreshold();
        // For buys the threshold is compared with the total price. With a threshold of 1000, 500
        // blocks at 2.5 cost 1250 and open the dialog, while a shift-click goes straight to
        // processBuy.
        if (!skipConfirmation && confirmThreshold > 0 && totalPrice >= confirmThreshold) {
            // The shop is closed first, which removes its session in onInventoryClose before the
            // dialog opens.
            player.closeInventory();
            openConfirmation(player, TransactionType.BUY, amount, totalPrice);
            return;
        }
        
        processBuy(player, amount, econ);
    }
    
    private void processBuy(Player player, int amount, EconomyProvider econ) {
        // add returns false when the UUID is already present, so a purchase already running for
        // this player makes this call a no-op.
        if (!processingTransaction.add(player.getUniqueId())) return;
        
        try {
            double pricePerBlock = config.getEconomyBuyPrice();
            double totalPrice = amount * pricePerBlock;
            
            // The money is withdrawn first. If that fails nothing else has changed, and the shop
            // is reopened to show current values.
            if (!econ.withdraw(player, totalPrice)) {
                player.sendMessage(config.getMessage("economy.error.transaction-failed"));
                playSound(player, Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
                openShop(player);
                return;
            }
            
            // Blocks are granted only after the withdrawal succeeded, and the statistics are
            // updated after that.
            plugin.getDatabaseManager().addClaimBlocks(player.getUniqueId(), player.getName(), amount);
            logTransaction(player, TransactionType.BUY, amount, totalPrice);
            
            player.sendMessage(config.getMessage("economy.buy.success",
                "{amount}", formatNumber(amount),
                "{price}", econ.format(totalPrice)));
            playSound(player, Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.5f);
            
            // The shop is reopened five ticks later to show the new counts. The online check
            // avoids opening an inventory for a player who left in between.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) {
                    openShop(player);
                }
            }, 5L);
            
        } finally {
            // The finally block clears the in-progress flag even when a step throws, so the player
            // can trade again.
            processingTransaction.remove(player.getUniqueId());
        }
    }
    
    private void executeSell(Player player, int amount, EconomyProvider econ, boolean skipConfirmation) {
        // Selling runs the same sequence as buying: enabled, minimum, maximum, enough available
        // blocks, then the confirmation decision.
        if (!config.isEconomySellEnabled()) {
            player.sendMessage(config.getMessage("economy.sell.disabled"));
            playSound(player, Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
            return;
        }
        
        int min = config.getEconomySellMinimum();
        int max = config.getEconomySellMaximum();
        
        if (amount < min) {
            player.sendMessage(config.getMessage("economy.sell.minimum", "{min}", String.valueOf(min)));
            playSound(player, Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
            return;
        }
        
        if (max > 0 && amount > max) {
            player.sendMessage(config.getMessage("economy.sell.maximum", "{max}", String.valueOf(max)));
            playSound(player, Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
            return;
        }
        
        PlayerEconomyData data = getPlayerData(player, econ);
        
        // Only available blocks can be sold. With 40 available, a request for 50 is refused and
        // both numbers are shown.
        if (data.available < amount) {
            player.sendMessage(config.getMessage("economy.sell.not-enough-blocks",
                "{amount}", formatNumber(amount),
                "{available}", formatNumber(data.available)));
            playSound(player, Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
            return;
        }
        
        double totalPrice = amount * config.getEconomySellPrice();
        
        // Check if confirmation is needed
        int confirmThreshold = config.getEconomyConfirmThreshold();
        // For sells the threshold is compared with the block count, not the money. With a
        // threshold of 1000, selling 1000 blocks opens the dialog whatever the price.
        if (!skipConfirmation && confirmThreshold > 0 && amount >= confirmThreshold) {
            player.closeInventory();
            openConfirmation(player, TransactionType.SELL, amount, totalPrice);
            return;
        }
        
        processSell(player, amount, econ);
    }
    
    private void processSell(Player player, int amount, EconomyProvider econ) {
        // The same per-player guard as in processBuy prevents two overlapping sales.
        if (!processingTransaction.add(player.getUniqueId())) return;
        
        try {
            double pricePerBlock = config.getEconomySellPrice();
            double totalPrice = amount * pricePerBlock;
            
            // Blocks are removed before any money is paid, so a failed removal leaves both blocks
            // and balance as they were.
            if (!plugin.getDatabaseManager().removeClaimBlocks(player.getUniqueId(), amount)) {
                player.sendMessage(config.getMessage("economy.error.transaction-failed"));
                playSound(player, Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
                openShop(player);
                return;
            }
            
            if (!econ.deposit(player, totalPrice)) {
                // If the deposit fails, the removed blocks are added back before the error is
                // shown.
                plugin.getDatabaseManager().addClaimBlocks(player.getUniqueId(), player.getName(), amount);
                player.sendMessage(config.getMessage("economy.error.transaction-failed"));
                playSound(player, Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
                openShop(player);
                return;
            }
            
            logTransaction(player, TransactionType.SELL, amount, totalPrice);
            
            player.sendMessage(config.getMessage("economy.sell.success",
                "{amount}", formatNumber(amount),
                "{price}", econ.format(totalPrice)));
            playSound(player, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.7f, 1.2f);
            
            // As with buying, the refreshed shop opens five ticks later, only if the player is
            // still online.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) {
                    openShop(player);
                }
            }, 5L);
            
        } finally {
            processingTransaction.remove(player.getUniqueId());
        }
    }
    
    // ========================================
    // HELPER METHODS
    // ========================================
    
    private PlayerEconomyData getPlayerData(Player player, EconomyProvider econ) {
        // total is derived, not stored: 120 available plus 80 used gives 200. The balance comes
        // from the provider passed in.
        int available = plugin.getDatabaseManager().getClaimBlocks(player.getUniqueId());
        int used = plugin.getDatabaseManager().getUsedClaimBlocks(player.getUniqueId());
        int total = available + used;
        double balance = econ.getBalance(player);
        return new PlayerEconomyData(total, used, available, balance);
    }
    
    private Map<String, String> createPlaceholders(PlayerEconomyData data, EconomyProvider econ) {
        // These base placeholders are copied into each button's own map, which then adds
        // button-specific tokens.
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{total}", formatNumber(data.total));
        placeholders.put("{used}", formatNumber(data.used));
        placeholders.put("{available}", formatNumber(data.available));
        placeholders.put("{balance}", econ.format(data.balance));
        placeholders.put("{buy_price}", econ.format(config.getEconomyBuyPrice()));
        placeholders.put("{sell_price}", econ.format(config.getEconomySellPrice()));
        return placeholders;
    }
    
    private boolean wouldExceedMaxBlocks(PlayerEconomyData data, int amount) {
        int maxBlocks = config.getEconomyMaxTotalBlocks();
        // A configured limit of zero or less means no limit.
        if (maxBlocks <= 0) return false;
        // The limit itself is allowed: with a limit of 1000 and 980 owned, 20 blocks pass and 21
        // are refused.
        return (data.total + amount) > maxBlocks;
    }
    
    // Log
    private void logTransaction(Player player, TransactionType type, int amount, double price) {
        // Buys add to blocks_bought and money_spent, and sells add to blocks_sold and
        // money_earned. These are the four values read back by addStatisticsButton.
        if (type == TransactionType.BUY) {
            plugin.getDatabaseManager().incrementPlayerStatistic(player.getUniqueId(), "blocks_bought", amount);
            plugin.getDatabaseManager().incrementPlayerStatisticDouble(player.getUniqueId(), "money_spent", price);
        } else {
            plugin.getDatabaseManager().incrementPlayerStatistic(player.getUniqueId(), "blocks_sold", amount);
            plugin.getDatabaseManager().incrementPlayerStatisticDouble(player.getUniqueId(), "money_earned", price);
        }
    }
    
    private int parseAmountFromKey(String key) {
        // The amount is the part after the last dash: "buy-500" gives 500. "buy-1-000" gives 0
        // because "000" parses to 0, and a key without a dash also gives 0.
        String[] parts = key.split("-");
        if (parts.length >= 2) {
            try {
                return Integer.parseInt(parts[parts.length - 1]);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
    
    private Material getMaterialForAmount(int amount, boolean isBuy) {
        if (isBuy) {
            // Thresholds are inclusive. 1000 or more gives the block, 500 to 999 the emerald, 100
            // to 499 concrete, and smaller amounts terracotta.
            if (amount >= 1000) return Material.EMERALD_BLOCK;
            if (amount >= 500) return Material.EMERALD;
            if (amount >= 100) return Material.LIME_CONCRETE;
            return Material.LIME_TERRACOTTA;
        } else {
            // Selling uses the same 1000, 500 and 100 thresholds with gold and orange materials.
            if (amount >= 1000) return Material.GOLD_BLOCK;
            if (amount >= 500) return Material.GOLD_INGOT;
            if (amount >= 100) return Material.ORANGE_CONCRETE;
            return Material.ORANGE_TERRACOTTA;
        }
    }
    
    private boolean isOnCooldown(Player player) {
        Long lastClick = lastClicks.get(player.getUniqueId());
        // A player with no recorded click is never on cooldown.
        return lastClick != null && (System.currentTimeMillis() - lastClick) < CLICK_COOLDOWN_MS;
    }
    
    private void updateCooldown(Player player) {
        lastClicks.put(player.getUniqueId(), System.currentTimeMillis());
    }
    
    // ========================================
    // CONFIG HELPERS
    // ========================================
    
    String getConfigString(String path, String fallback) {
        // An empty configured string counts as missing, so blanking a name in the config restores
        // the built-in text rather than showing an empty name.
        String value = config.getGuiString(path);
        return (value != null && !value.isEmpty()) ? value : fallback;
    }
    
    List<String> getConfigLore(String path, String... fallback) {
        // A null or empty configured list falls back to the built-in lines.
        List<String> lore = config.getGuiLore(path);
        if (lore != null && !lore.isEmpty()) {
            return lore;
        }
        return Arrays.asList(fallback);
    }
    
    private ItemStack createItem(Material material, String name, List<String> lore, Map<String, String> placeholders) {
        ItemStack item = new ItemStack(material);
        return applyItemMeta(item, name, lore, placeholders);
    }
    
    ItemStack createItemFromConfig(String configPath, String materialKey, Material fallback, 
                                           String name, List<String> lore, Map<String, String> placeholders) {
        ConfigurationSection section = config.getGuiSection(configPath);
        // materialKey selects which entry of the section names the item, for example "material" or
        // "material-disabled", so enabled and greyed states can use different items; fallback is
        // passed along as the default material.
        ItemStack item = CustomItemSupport.parseFromConfig(section, materialKey, fallback);
        return applyItemMeta(item, name, lore, placeholders);
    }
    
    private ItemStack createItemFromString(String materialString, Material fallback, 
                                           String name, List<String> lore, Map<String, String> placeholders) {
        ItemStack item = null;
        // An empty or null material string, or one that does not parse to an item, falls back to a
        // plain stack of the given material.
        if (materialString != null && !materialString.isEmpty()) {
            item = CustomItemSupport.parseCustomItem(materialString);
        }
        if (item == null) {
            item = new ItemStack(fallback);
        }
        return applyItemMeta(item, name, lore, placeholders);
    }
    
    /**
     * Placeholders are replaced as literal text in the name and in each lore line before colour
     * codes are translated. The tokens are therefore matched in their raw form, such as "{price}".
     */
    ItemStack applyItemMeta(ItemStack item, String name, List<String> lore, Map<String, String> placeholders) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String finalName = name;
            if (placeholders != null) {
                for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                    finalName = finalName.replace(entry.getKey(), entry.getValue());
                }
            }
            // The name has no null check; every caller in this class passes one.
            meta.setDisplayName(ColorUtils.translate(finalName));
            
            // A null or empty lore leaves the item's existing lore, if any, unchanged.
            if (lore != null && !lore.isEmpty()) {
                List<String> coloredLore = new ArrayList<>();
                for (String line : lore) {
                    String finalLine = line;
                    if (placeholders != null) {
                        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                            finalLine = finalLine.replace(entry.getKey(), entry.getValue());
                        }
                    }
                    coloredLore.add(ColorUtils.translate(finalLine));
                }
                meta.setLore(coloredLore);
            }
            
            // Hiding attributes and enchantments keeps custom items' stat lines out of the button
            // tooltip.
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);
        }
        return item;
    }
    
    private String formatNumber(int number) {
        // Grouping commas become dots, so under a locale that groups with commas 1234567 displays
        // as "1.234.567".
        return String.format("%,d", number).replace(',', '.');
    }
    
    private void playSound(Player player, Sound sound, float volume, float pitch) {
        player.playSound(player.getLocation(), sound, volume, pitch);
    }
    
    // ========================================
    // INNER CLASSES & ENUMS
    // ========================================
    
    private enum ShopType {
        MAIN,
        CONFIRMATION
    }
    
    private enum TransactionType {
        BUY, SELL
    }
    
    /**
     * The holder marks an inventory as belonging to this shop, and its type says whether it is the
     * main shop or the confirmation dialog.
     */
    private static class ShopHolder implements InventoryHolder {
        private final ShopType type;
        private Inventory inventory;
        
        ShopHolder(ShopType type) {
            this.type = type;
        }
        
        @Override
        public Inventory getInventory() {
            return inventory;
        }
        
        void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }
    
    private static class ShopSession {
        /**
         * These maps hold slot to block amount, filled while the buttons are rendered and read on
         * click.
         */
        final Map<Integer, Integer> buyButtons = new HashMap<>();
        final Map<Integer, Integer> sellButtons = new HashMap<>();
        /**
         * -1 marks a special button that is absent or greyed; negative raw slots are rejected
         * before any comparison, so -1 never matches.
         */
        int buyMaxSlot = -1;
        int sellAllSlot = -1;
        int closeSlot = -1;
        Inventory inventory;
    }
    
    /**
     * An immutable snapshot taken by getPlayerData. total is always available plus used at the
     * moment of reading.
     */
    private static class PlayerEconomyData {
        final int total;
        final int used;
        final int available;
        final double balance;
        
        PlayerEconomyData(int total, int used, int available, double balance) {
            this.total = total;
            this.used = used;
            this.available = available;
            this.balance = balance;
        }
    }
    
    /**
     * createdAt is taken at construction and checked against the five-minute expiry when the
     * dialog is clicked.
     */
    private static class PendingTransaction {
        final TransactionType type;
        final int amount;
        final double price;
        final long createdAt;
        
        PendingTransaction(TransactionType type, int amount, double price) {
            this.type = type;
            this.amount = amount;
            this.price = price;
            this.createdAt = System.currentTimeMillis();
        }
    }
}
