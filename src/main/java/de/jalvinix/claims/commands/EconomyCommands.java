/*
 * Buys and sells claim blocks for money and opens the claim block shop, with one executor serving
 * several command names. onCommand requires a player sender, the economy enabled in config and an
 * available default provider. It then routes by the command's registered name rather than by
 * arguments. Buying checks the balance, withdraws, then adds blocks; selling removes blocks first,
 * deposits, and adds the blocks back if the deposit fails.
 */
package de.jalvinix.claims.commands;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.economy.EconomyProvider;
import de.jalvinix.claims.managers.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * HorizonsClaims - Economy Commands (Buy/Sell ClaimBlocks)
 */
public class EconomyCommands implements CommandExecutor, TabCompleter {

    private final HorizonsClaims plugin;
    private final ConfigManager config;

    /**
     * Fixed quantities offered by tab completion. They are only hints and are still checked
     * against the configured limits.
     */
    private static final List<String> AMOUNT_SUGGESTIONS = Arrays.asList("10", "50", "100", "500", "1000");

    public EconomyCommands(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(config.getMessage("player-only"));
            return true;
        }

        // The provider is fetched before the economy-enabled check, so getEconomyManager must
        // return a manager even when the economy is off.
        EconomyProvider econ = plugin.getEconomyManager().getDefaultProvider();

        if (!config.isEconomyEnabled()) {
            player.sendMessage(config.getMessage("economy.not-enabled"));
            return true;
        }

        if (!econ.isAvailable()) {
            player.sendMessage(config.getMessage("economy.vault-not-found"));
            return true;
        }

        // Dispatch uses the name the command was registered under, not the label the player typed.
        // The cases here must match those registered names.
        String cmd = command.getName().toLowerCase();

        switch (cmd) {
            case "claimblockbuy", "cbbuy", "buyclaimblocks" -> {
                return handleBuy(player, args);
            }
            case "claimblocksell", "cbsell", "sellclaimblocks" -> {
                return handleSell(player, args);
            }
            case "claimblockshop", "cbshop", "claimshop" -> {
                return handleShop(player);
            }
        }

        // Returning false for an unrecognised command name makes Bukkit show the command's usage
        // message.
        return false;
    }

    private boolean handleBuy(Player player, String[] args) {
        if (!config.isEconomyBuyEnabled()) {
            player.sendMessage(config.getMessage("economy.buy.disabled"));
            return true;
        }

        // The amount is the first argument; anything after it is ignored.
        if (args.length < 1) {
            player.sendMessage(config.getMessage("economy.usage.buy", "{command}", "claimblockbuy"));
            return true;
        }

        int amount;
        try {
            amount = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            player.sendMessage(config.getMessage("error.invalid-number"));
            return true;
        }

        // The minimum always applies, but the maximum only when configured above zero, so 0 means
        // unlimited. With minimum 10 and maximum 1000, 5 and 1500 are refused and 500 passes.
        if (amount < config.getEconomyBuyMinimum()) {
            player.sendMessage(config.getMessage("economy.buy.minimum", "{min}", config.getEconomyBuyMinimum()));
            return true;
        }

        int max = config.getEconomyBuyMaximum();
        if (max > 0 && amount > max) {
            player.sendMessage(config.getMessage("economy.buy.maximum", "{max}", max));
            return true;
        }

        EconomyProvider econ = plugin.getEconomyManager().getDefaultProvider();
        double pricePerBlock = config.getEconomyBuyPrice();
        // The int amount is multiplied by the double price, so 250 blocks at 0.5 cost 125.0. No
        // rounding is applied here.
        double totalPrice = amount * pricePerBlock;

        double balance = econ.getBalance(player);
        // Checked before withdrawing, so the player sees the price and balance instead of a failed
        // withdrawal.
        if (balance < totalPrice) {
            player.sendMessage(config.getMessage("economy.buy.not-enough-money",
                "{price}", econ.format(totalPrice),
                "{balance}", econ.format(balance)));
            return true;
        }

        // Blocks are granted only after withdraw reports success; if it fails, nothing is added.
        if (econ.withdraw(player, totalPrice)) {
            plugin.getDatabaseManager().addClaimBlocks(player.getUniqueId(), player.getName(), amount);
            player.sendMessage(config.getMessage("economy.buy.success",
                "{amount}", amount,
                "{price}", econ.format(totalPrice)));
        } else {
            player.sendMessage(config.getMessage("error.unknown"));
        }

        return true;
    }

    private boolean handleSell(Player player, String[] args) {
        if (!config.isEconomySellEnabled()) {
            player.sendMessage(config.getMessage("economy.sell.disabled"));
            return true;
        }

        if (args.length < 1) {
            player.sendMessage(config.getMessage("economy.usage.sell", "{command}", "claimblocksell"));
            return true;
        }

        int amount;
        try {
            amount = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            player.sendMessage(config.getMessage("error.invalid-number"));
            return true;
        }

        // The same minimum and optional maximum rule as buying, using the sell settings.
        if (amount < config.getEconomySellMinimum()) {
            player.sendMessage(config.getMessage("economy.sell.minimum", "{min}", config.getEconomySellMinimum()));
            return true;
        }

        int max = config.getEconomySellMaximum();
        if (max > 0 && amount > max) {
            player.sendMessage(config.getMessage("economy.sell.maximum", "{max}", max));
            return true;
        }

        // The stored block count is checked before removal. For example, with 80 available and 100
        // requested, the player is refused and shown 80.
        int available = plugin.getDatabaseManager().getClaimBlocks(player.getUniqueId());

        if (available < amount) {
            player.sendMessage(config.getMessage("economy.sell.not-enough-blocks",
                "{available}", available));
            return true;
        }

        EconomyProvider econ = plugin.getEconomyManager().getDefaultProvider();
        double pricePerBlock = config.getEconomySellPrice();
        double totalPrice = amount * pricePerBlock;

        // Blocks are removed before money is paid. If the deposit fails, the removed amount is
        // added back under the player's current name.
        if (!plugin.getDatabaseManager().removeClaimBlocks(player.getUniqueId(), amount)) {
            player.sendMessage(config.getMessage("error.unknown"));
        } else if (econ.deposit(player, totalPrice)) {
            player.sendMessage(config.getMessage("economy.sell.success",
                "{amount}", amount,
                "{price}", econ.format(totalPrice)));
        } else {
            // Refund the removed blocks when the deposit fails
            plugin.getDatabaseManager().addClaimBlocks(player.getUniqueId(), player.getName(), amount);
            player.sendMessage(config.getMessage("error.unknown"));
        }

        return true;
    }

    /**
     * Opens the shop GUI held by the plugin; command arguments are not used.
     */
    private boolean handleShop(Player player) {
        plugin.getShopGUI().openShop(player);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, by prefix, so "1" yields 10, 100 and 1000. This
        // applies to every command name this executor serves.
        if (args.length == 1) {
            String input = args[0].toLowerCase();
            List<String> suggestions = new ArrayList<>();
            for (String amount : AMOUNT_SUGGESTIONS) {
                if (amount.startsWith(input)) {
                    suggestions.add(amount);
                }
            }
            return suggestions;
        }
        // No suggestions are given after the first argument.
        return new ArrayList<>();
    }
}
