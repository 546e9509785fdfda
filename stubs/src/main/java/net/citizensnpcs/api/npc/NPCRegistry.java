// Stand-in for the Citizens API (no Citizens here): only the members HorizonsClaims calls.
package net.citizensnpcs.api.npc;

import org.bukkit.entity.EntityType;

public interface NPCRegistry extends Iterable<NPC> {

    NPC createNPC(EntityType type, String name);

    void deregister(NPC npc);

    void deregisterAll();

    NPC getById(int id);
}
