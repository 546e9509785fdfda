// Stand-in for the Citizens API (no Citizens here): only the members HorizonsClaims calls.
package net.citizensnpcs.api.npc;

public interface NPCDataStore {

    int createUniqueNPCId(NPCRegistry registry);
}
