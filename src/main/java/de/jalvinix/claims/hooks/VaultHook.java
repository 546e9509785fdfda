/*
 * Adapts the economy that Vault registers to EconomyProvider. The constructor looks up the Vault
 * plugin and its registered Economy provider once and keeps the provider. Without either, the
 * field stays null and every method acts as if no economy existed: not available, a balance of 0,
 * refused withdrawals and deposits, and amounts formatted with two decimals.
 */
package de.jalvinix.claims.hooks;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.economy.EconomyProvider;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Integration with Vault: the economy registered as Vault's Economy service pays for claim blocks.
 */
public class VaultHook implements EconomyProvider {

    /**
     * Stays null unless Vault is present with a registered economy; every transaction is then
     * refused.
     */
    private Economy economy;

    public VaultHook(HorizonsClaims plugin) {
        // Without the Vault plugin nothing is logged and the economy stays unset.
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            return;
        }

        RegisteredServiceProvider<Economy> registration =
                plugin.getServer().getServicesManager().getRegistration(Economy.class);
        // Vault is present but no economy plugin has registered with it, so a warning is logged.
        if (registration == null) {
            plugin.getLogger().warning("Vault found but no economy plugin registered. Economy disabled.");
            return;
        }

        economy = registration.getProvider();
        plugin.getLogger().info("Vault found! Economy: " + economy.getName());
    }

    @Override
    public boolean isAvailable() {
        return economy != null;
    }

    @Override
    public double getBalance(Player player) {
        return economy != null ? economy.getBalance(player) : 0;
    }

    @Override
    public boolean withdraw(Player player, double amount) {
        // Success requires both a present economy and a successful transaction response. Any
        // failure reported by the economy returns false.
        return economy != null && economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    @Override
    public boolean deposit(Player player, double amount) {
        return economy != null && economy.depositPlayer(player, amount).transactionSuccess();
    }

    @Override
    public String format(double amount) {
        // Without an economy, amounts use two decimals, for example 12.5 becomes "12.50".
        return economy != null ? economy.format(amount) : String.format("%.2f", amount);
    }
}
