// Stand-in for the Citizens API (no Citizens here): only the members HorizonsClaims calls.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCDataStore;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class CitizensAPI {

    private CitizensAPI() {
    }

    // The implementation is the enabled Citizens plugin of the running server
    public static NPCRegistry createAnonymousNPCRegistry(NPCDataStore store) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("Citizens");
        if (!(plugin instanceof CitizensPlugin citizens) || !plugin.isEnabled()) {
            throw new IllegalStateException("no implementation set");
        }
        return citizens.createAnonymousNPCRegistry(store);
    }
}
