package de.jalvinix.claims.economy;

import de.jalvinix.claims.HorizonsClaims;

/**
 * Hands out the economy that claim block purchases and sales go through.
 */
public class EconomyManager {

    private final HorizonsClaims plugin;

    public EconomyManager(HorizonsClaims plugin) {
        this.plugin = plugin;
    }

    /**
     * Never null: the Vault provider, whose isAvailable() is false when VaultHook found no economy.
     */
    public EconomyProvider getDefaultProvider() {
        return plugin.getVaultHook();
    }
}
