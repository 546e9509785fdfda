// Stand-in for the Citizens API (no Citizens here): only the members HorizonsClaims calls.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCDataStore;
import net.citizensnpcs.api.npc.NPCRegistry;

public interface CitizensPlugin {

    NPCRegistry createAnonymousNPCRegistry(NPCDataStore store);
}
