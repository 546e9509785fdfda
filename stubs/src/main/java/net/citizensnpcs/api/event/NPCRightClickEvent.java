// Stand-in for the Citizens API (no Citizens here): only the members HorizonsClaims calls.
package net.citizensnpcs.api.event;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.entity.Player;

public class NPCRightClickEvent extends NPCClickEvent {

    public NPCRightClickEvent(NPC npc, Player rightClicker) {
        super(npc, rightClicker);
    }
}
