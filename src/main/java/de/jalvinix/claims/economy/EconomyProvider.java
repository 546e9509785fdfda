package de.jalvinix.claims.economy;

import org.bukkit.entity.Player;

/**
 * A source of money for buying and selling claim blocks.
 */
public interface EconomyProvider {

    /**
     * False when no economy is there; callers then answer economy.vault-not-found.
     */
    boolean isAvailable();

    double getBalance(Player player);

    /**
     * False when the economy refuses, e.g. an amount beyond the balance.
     */
    boolean withdraw(Player player, double amount);

    /**
     * False when the economy refuses the payment.
     */
    boolean deposit(Player player, double amount);

    String format(double amount);
}
