// Stand-in Citizens plugin for the stand-in server: NPC registries whose NPCs are entities of the stand-in world.
package standin.plugins;

import net.citizensnpcs.api.CitizensPlugin;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.MetadataStore;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCDataStore;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.api.trait.Trait;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Each registry keeps its NPCs in an id-ordered map, with ids drawn from the caller's data store.
 * An NPC owns at most one entity, made through the world's spawnEntity. On despawn it keeps the
 * entity's last location, so getStoredLocation and /npc list still answer.
 */
public class Citizens extends JavaPlugin implements CitizensPlugin, Listener {

    private final List<Registry> registries = new CopyOnWriteArrayList<>();

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        registries.forEach(Registry::deregisterAll);
        registries.clear();
    }

    @Override
    public NPCRegistry createAnonymousNPCRegistry(NPCDataStore store) {
        Registry registry = new Registry(store);
        registries.add(registry);
        return registry;
    }

    // A right click on an NPC's entity fires NPCRightClickEvent; cancelling it cancels the interaction
    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        for (Registry registry : registries) {
            for (NPC npc : registry) {
                if (npc.getEntity() != null && npc.getEntity() == event.getRightClicked()) {
                    NPCRightClickEvent click = new NPCRightClickEvent(npc, event.getPlayer());
                    getServer().getPluginManager().callEvent(click);
                    if (click.isCancelled()) {
                        event.setCancelled(true);
                    }
                    return;
                }
            }
        }
    }

    // /npc list: every NPC of every registry
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1 || !args[0].equalsIgnoreCase("list")) {
            return false;
        }
        List<Npc> all = new ArrayList<>();
        registries.forEach(registry -> registry.npcs.values().forEach(all::add));
        sender.sendMessage("NPCs: " + all.size());
        for (Npc npc : all) {
            Location loc = npc.getStoredLocation();
            String where = loc == null || loc.getWorld() == null ? "nowhere"
                    : loc.getWorld().getName() + " " + loc.getX() + ", " + loc.getY() + ", " + loc.getZ();
            sender.sendMessage("#" + npc.id + " \"" + npc.name + "\" " + npc.type + " at " + where
                    + (npc.isSpawned() ? " spawned" : " despawned") + (npc.isProtected ? " protected" : "")
                    + " traits " + npc.traits.values() + " data " + npc.metadata.values);
        }
        return true;
    }

    private static final class Registry implements NPCRegistry {

        private final NPCDataStore store;
        private final Map<Integer, Npc> npcs = new ConcurrentSkipListMap<>();

        Registry(NPCDataStore store) {
            this.store = store;
        }

        @Override
        public NPC createNPC(EntityType type, String name) {
            Npc npc = new Npc(this, store.createUniqueNPCId(this), type, name);
            npcs.put(npc.id, npc);
            return npc;
        }

        @Override
        public void deregister(NPC npc) {
            npc.despawn();
            npcs.remove(npc.getId(), npc);
        }

        @Override
        public void deregisterAll() {
            new ArrayList<NPC>(npcs.values()).forEach(this::deregister);
        }

        @Override
        public NPC getById(int id) {
            return npcs.get(id);
        }

        @Override
        public Iterator<NPC> iterator() {
            return new ArrayList<NPC>(npcs.values()).iterator();
        }
    }

    private static final class Npc implements NPC {

        private final Registry registry;
        private final int id;
        private final EntityType type;
        private final Metadata metadata = new Metadata();
        private final Map<Class<?>, Trait> traits = new ConcurrentHashMap<>();
        private String name;
        private Entity entity;
        private Location storedLocation;
        /**
         * This flag is only recorded and shown by /npc list; nothing here stops the entity from
         * taking damage, as Citizens does for a protected NPC.
         */
        private boolean isProtected = true;

        Npc(Registry registry, int id, EntityType type, String name) {
            this.registry = registry;
            this.id = id;
            this.type = type;
            this.name = name;
        }

        @Override
        public MetadataStore data() {
            return metadata;
        }

        // Spawns the NPC's entity in the stand-in world through the Bukkit API
        @Override
        public boolean spawn(Location location) {
            if (entity != null || location == null || location.getWorld() == null) {
                return false;
            }
            entity = location.getWorld().spawnEntity(location, type);
            if (entity == null) {
                return false;
            }
            entity.setCustomName(name);
            entity.setCustomNameVisible(true);
            storedLocation = location.clone();
            return true;
        }

        @Override
        public boolean despawn() {
            if (entity == null) {
                return false;
            }
            storedLocation = entity.getLocation();
            entity.remove();
            entity = null;
            return true;
        }

        @Override
        public void destroy() {
            registry.deregister(this);
        }

        @Override
        public Entity getEntity() {
            return entity;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public <T extends Trait> T getOrAddTrait(Class<T> trait) {
            // The trait is built with its no-argument constructor and stored as is; Citizens also
            // links an added trait to its NPC and calls its attach hook, which this stub never
            // does.
            return trait.cast(traits.computeIfAbsent(trait, cls -> {
                try {
                    return trait.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Cannot create trait " + trait.getName(), e);
                }
            }));
        }

        @Override
        public Location getStoredLocation() {
            return entity != null ? entity.getLocation() : storedLocation;
        }

        @Override
        public boolean isSpawned() {
            return entity != null;
        }

        @Override
        public void setName(String name) {
            this.name = name;
            if (entity != null) {
                entity.setCustomName(name);
            }
        }

        @Override
        public void setProtected(boolean isProtected) {
            this.isProtected = isProtected;
        }

        /**
         * The teleport cause is ignored. The stored location is updated even when the NPC is
         * despawned, so a later spawn elsewhere uses its own location.
         */
        @Override
        public void teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
            if (entity != null) {
                entity.teleport(location);
            }
            storedLocation = location.clone();
        }
    }

    private static final class Metadata implements MetadataStore {

        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String key) {
            return (T) values.get(key);
        }

        @Override
        public boolean has(String key) {
            return values.containsKey(key);
        }

        @Override
        public void set(String key, Object data) {
            if (data == null) {
                values.remove(key);
            } else {
                values.put(key, data);
            }
        }
    }
}
