// Stand-in for the Citizens API (no Citizens here): only the members HorizonsClaims calls.
package net.citizensnpcs.api.npc;

import net.citizensnpcs.api.trait.Trait;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent;

public interface NPC {

    MetadataStore data();

    boolean despawn();

    void destroy();

    Entity getEntity();

    int getId();

    <T extends Trait> T getOrAddTrait(Class<T> trait);

    Location getStoredLocation();

    boolean isSpawned();

    void setName(String name);

    void setProtected(boolean isProtected);

    boolean spawn(Location location);

    void teleport(Location location, PlayerTeleportEvent.TeleportCause cause);
}
