// Stand-in for the Citizens API (no Citizens here): only the members HorizonsClaims calls.
package net.citizensnpcs.api.npc;

public class MemoryNPCDataStore implements NPCDataStore {

    private int lastId;

    @Override
    public synchronized int createUniqueNPCId(NPCRegistry registry) {
        return lastId++;
    }
}
