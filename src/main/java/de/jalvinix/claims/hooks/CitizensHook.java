package de.jalvinix.claims.hooks;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.models.Claim;
import de.jalvinix.claims.utils.ColorUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.MemoryNPCDataStore;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.trait.LookClose;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Hook für Citizens NPC Management
 * 
 * Verwendet eine anonyme NPC Registry, damit Claim-NPCs getrennt von
 * anderen Citizens-NPCs verwaltet und vollständig gelöscht werden können.
 */
public class CitizensHook {
    
    private final HorizonsClaims plugin;
    /**
     * Both this flag and the registry must be set for isEnabled() to return true; shutdown()
     * clears both.
     */
    private volatile boolean enabled = false;
    
    /**
     * NPC Registry für Claim-NPCs.
     * Verwendet einen MemoryNPCDataStore, die NPCs werden also nicht
     * persistent gespeichert.
     */
    private volatile NPCRegistry registry;
    
    /**
     * Speichert die NPCs pro Claim für schnellen Zugriff
     * Key: Claim ID, Value: NPC Instanz
     */
    private final Map<Integer, NPC> claimNpcCache = new ConcurrentHashMap<>();
    
    public CitizensHook(HorizonsClaims plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Initialisiert die Citizens-Integration mit anonymer NPC Registry
     */
    public void initialize() {
        // Without Citizens the registry stays null, so isEnabled() is false and every public
        // operation returns early.
        if (!Bukkit.getPluginManager().isPluginEnabled("Citizens")) {
            plugin.getLogger().info("Citizens nicht gefunden - Claim-NPCs deaktiviert");
            enabled = false;
            return;
        }
        
        // The anonymous registry keeps claim NPCs out of Citizens' global registry. With a
        // MemoryNPCDataStore nothing is saved across restarts, so NPCs must be recreated from
        // claim data, e.g. through respawnNPC.
        try {
            // Erstelle anonyme NPC Registry - NPCs werden NICHT in Citizens' globaler Registry gespeichert
            // Verwende einfachen MemoryNPCDataStore - NPCs werden nicht persistent gespeichert
            registry = CitizensAPI.createAnonymousNPCRegistry(new MemoryNPCDataStore());
            
            enabled = true;
            plugin.getLogger().info("Citizens Integration aktiviert (anonyme Registry)");
        } catch (Exception e) {
            plugin.getLogger().warning("Citizens konnte nicht initialisiert werden: " + e.getMessage());
            e.printStackTrace();
            enabled = false;
        }
    }
    
    /**
     * Löscht alle NPCs beim Server-Shutdown
     */
    public void shutdown() {
        // Cached NPCs are removed first, then anything still left in the registry.
        // destroyNPCCompletely deregisters each NPC, so the second pass only sees NPCs that were
        // not in the cache.
        plugin.getLogger().info("Cleaning up claim NPCs...");
        
        int deleted = 0;
        
        // 1. Lösche alle NPCs aus dem Cache (best effort)
        List<Integer> claimIds = new ArrayList<>(claimNpcCache.keySet());
        for (Integer claimId : claimIds) {
            if (forceDeleteNPC(claimId)) {
                deleted++;
            }
        }
        claimNpcCache.clear();
        
        // 2. Lösche alle NPCs aus der Registry (best effort)
        if (registry != null) {
            try {
                // Sammle zuerst alle NPCs, damit beim Löschen nicht über die Registry iteriert wird
                List<NPC> toDelete = new ArrayList<>();
                // Collect everything before deleting, because destroyNPCCompletely deregisters
                // NPCs and would change the registry during iteration.
                Iterator<NPC> iterator = registry.iterator();
                while (iterator.hasNext()) {
                    toDelete.add(iterator.next());
                }
                
                // Lösche NPCs mit vollständiger Zerstörung
                for (NPC npc : toDelete) {
                    destroyNPCCompletely(npc);
                    // Counted even if individual steps fail, since destroyNPCCompletely swallows
                    // every error.
                    deleted++;
                }
                
                // Deregistriere alle NPCs in der Registry
                registry.deregisterAll();
            } catch (Exception e) {
                plugin.getLogger().warning("Error cleaning up registry: " + e.getMessage());
            }
        }
        
        plugin.getLogger().info(deleted + " claim NPCs deleted.");
        
        // After this, isEnabled() is false until initialize() creates a new registry.
        enabled = false;
        registry = null;
    }
    
    /**
     * Löscht einen NPC vollständig (Best Effort)
     * 
     * @param npc Der NPC zum Löschen
     */
    private void destroyNPCCompletely(NPC npc) {
        // Each step has its own try block, so a failure in one still lets the later steps run. The
        // order is entity removal, despawn, destroy, then deregister. A null NPC is ignored.
        if (npc == null) {
            return;
        }
        
        try {
            if (npc.isSpawned()) {
                Entity entity = npc.getEntity();
                if (entity != null) {
                    entity.remove();
                }
            }
        } catch (Exception e) {
            // Ignoriere Fehler beim Löschen der Entity
        }
        
        try {
            if (npc.isSpawned()) {
                npc.despawn();
            }
        } catch (Exception e) {
            // Ignoriere Fehler beim Despawnen
        }
        
        try {
            npc.destroy();
        } catch (Exception e) {
            // Ignoriere Fehler beim Zerstören
        }
        
        // Wenn NPC noch in Registry ist, deregistriere es
        try {
            if (registry != null) {
                registry.deregister(npc);
            }
        } catch (Exception e) {
            // Ignoriere Fehler beim Deregistrieren
        }
    }
    
    /**
     * Erzwingt das endgültige Löschen eines NPCs
     */
    public boolean forceDeleteNPC(int claimId) {
        // The NPC is removed from the cache before it is destroyed, so the cache never points to
        // an NPC being torn down. Returns true only if an NPC was cached for this claim.
        NPC npc = claimNpcCache.remove(claimId);
        if (npc != null) {
            destroyNPCCompletely(npc);
            plugin.getLogger().fine("NPC for claim #" + claimId + " deleted");
            return true;
        }
        return false;
    }
    
    public boolean isEnabled() {
        return enabled && registry != null;
    }
    
    /**
     * Erstellt einen neuen NPC für einen Claim
     * 
     * Eine ungültige Y-Koordinate wird auf die Position über dem höchsten Block korrigiert.
     * 
     * @param claim Der Claim
     * @param location Die Spawn-Position
     * @param name Der Anzeigename des NPCs
     * @param entityType Der EntityType des NPCs
     * @param skinName Der Skin-Name (nur für PLAYER EntityType)
     * @return true wenn der NPC erfolgreich erstellt wurde
     */
    public boolean createNPC(Claim claim, Location location, String name, EntityType entityType, String skinName) {
        if (!isEnabled()) {
            plugin.getLogger().warning("NPC-System nicht aktiviert!");
            return false;
        }
        
        if (claim == null) {
            plugin.getLogger().warning("Claim ist null!");
            return false;
        }
        
        if (location == null || location.getWorld() == null) {
            plugin.getLogger().warning("Location is invalid for claim #" + claim.getId());
            return false;
        }
        
        // SICHERHEITSMASSNAHME: Stelle sicher, dass der Chunk geladen ist
        if (!location.getChunk().isLoaded()) {
            location.getChunk().load();
        }
        
        // SICHERHEITSMASSNAHME: Position validieren für alle EntityType-Typen (nicht nur PLAYER)
        int minY = location.getWorld().getMinHeight();
        int maxY = location.getWorld().getMaxHeight();
        // Valid range is minY inclusive to maxY exclusive. With min height -64 and max height 320,
        // Y=-64 is kept and Y=320 is corrected.
        if (location.getBlockY() < minY || location.getBlockY() >= maxY) {
            plugin.getLogger().warning("NPC Y-coordinate invalid for claim #" + claim.getId() + ": " +
                    "Y=" + location.getBlockY() + " (erlaubt: " + minY + "-" + maxY + ")");
            // Verwende Position über dem höchsten Block statt ungültiger Y-Koordinate
            int safeY = location.getWorld().getHighestBlockYAt(
                    location.getBlockX(), location.getBlockZ()) + 1;
            // Only Y is replaced, with one above the highest block, so the NPC stands on top of
            // it. X, Z, yaw and pitch keep their exact values.
            location = new Location(location.getWorld(), location.getX(), safeY, location.getZ(),
                    location.getYaw(), location.getPitch());
            plugin.getLogger().info("NPC Y-coordinate corrected to Y=" + safeY +
                    " for claim #" + claim.getId());
        }
        
        // SICHERHEITSMASSNAHME: Lösche alten NPC komplett bevor neuer erstellt wird
        forceDeleteNPC(claim.getId());
        
        // The earlier forceDeleteNPC keeps one NPC per claim ID. The old NPC is gone even if
        // creating the new one fails below.
        try {
            if (entityType == null) {
                // A null type becomes PLAYER, which also makes the skin step below apply.
                entityType = EntityType.PLAYER;
            }
            
            // A null name falls back to a default colored title.
            String displayName = ColorUtils.translate(name != null ? name : "&6Claim-Verwaltung");
            
            // NPC erstellen, noch ohne ihn zu spawnen
            NPC npc = registry.createNPC(entityType, displayName);
            if (npc == null) {
                plugin.getLogger().warning("Registry konnte NPC nicht erstellen for claim #" + claim.getId());
                return false;
            }
            
            // Metadaten für Zuordnung und spätere Erkennung setzen
            npc.data().set("horizonsclaims_claim_id", claim.getId());
            // isClaimNPC and getClaimIdFromNPC read these keys back when the NPC is not found in
            // the cache.
            npc.data().set("horizonsclaims_npc", true);
            
            // BLICKVERHALTEN konfigurieren
            configureLookClose(npc, claim.isNpcLookAtPlayers());
            
            // Skin setzen nur für PLAYER-Entities
            if (entityType == EntityType.PLAYER) {
                // Skins only apply to player entities. applySkin falls back to the configured
                // default skin.
                applySkin(npc, skinName);
            }
            
            // Spawn an EINGEGEBENER Position
            boolean spawned = npc.spawn(location);
            
            // Only a successfully spawned NPC is protected and cached. On failure it is destroyed
            // and nothing is cached, so hasNPCForClaim stays false.
            if (spawned) {
                // NPC als geschützt markieren
                npc.setProtected(true);
                
                // Im Cache speichern
                claimNpcCache.put(claim.getId(), npc);
                
                plugin.getLogger().fine("NPC erstellt for claim #" + claim.getId() + 
                        " at " + location.getWorld().getName() + " " +
                        location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ());
                
                return true;
            } else {
                plugin.getLogger().warning("NPC konnte nicht gespawnt werden for claim #" + claim.getId() +
                        " at " + location.getWorld().getName() + " " +
                        location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ() + 
                        " (Chunk geladen: " + location.getChunk().isLoaded() + ")");
                
                // NPC wieder löschen wenn Spawn fehlgeschlagen
                destroyNPCCompletely(npc);
                return false;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Erstellen des NPCs for claim #" + claim.getId() + 
                    ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Löscht den NPC für einen Claim
     */
    public void deleteNPCForClaim(int claimId) {
        // Same as forceDeleteNPC; whether an NPC existed is discarded.
        forceDeleteNPC(claimId);
    }
    
    public NPC getNPCForClaim(int claimId) {
        // May return an NPC that is cached but not currently spawned.
        return claimNpcCache.get(claimId);
    }
    
    public boolean hasNPCForClaim(int claimId) {
        // True only if an NPC is cached and currently spawned. An exception counts as not spawned.
        NPC npc = claimNpcCache.get(claimId);
        if (npc == null) {
            return false;
        }
        
        // Prüfe ob NPC noch gespawnt ist
        try {
            return npc.isSpawned();
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Konfiguriert das LookClose-Verhalten eines NPCs
     * Der NPC soll Spieler in Reichweite ansehen
     */
    private void configureLookClose(NPC npc, boolean enabled) {
        if (npc == null) return;
        
        try {
            // Prüfe ob das Feature allgemein deaktiviert ist
            if (!plugin.getConfigManager().isNpcLookAtPlayersEnabled()) {
                return;
            }
            
            // Trait erstellen falls nicht vorhanden und konfigurieren
            LookClose lookClose = npc.getOrAddTrait(LookClose.class);
            lookClose.setRange(plugin.getConfigManager().getNpcLookRange()); // Konfigurierbare Reichweite
            lookClose.setRealisticLooking(true); // Realistisches Blickverhalten
            lookClose.lookClose(enabled); // NPC schaut Spieler an
        } catch (Exception e) {
            // Ignoriere Fehler - das Plugin sollte auch ohne LookClose funktionieren
        }
    }
    
    /**
     * Aktualisiert das Blickverhalten eines existierenden NPCs
     */
    public void updateLookAtPlayers(int claimId, boolean enabled) {
        if (!isEnabled()) return;
        
        NPC npc = getNPCForClaim(claimId);
        if (npc == null) {
            return;
        }
        
        try {
            // Only toggles looking. It does not check the global switch or set the range, and adds
            // the trait with its defaults if it was never configured.
            LookClose lookClose = npc.getOrAddTrait(LookClose.class);
            lookClose.lookClose(enabled);
        } catch (Exception e) {
            // Ignoriere Fehler
        }
    }
    
    /**
     * Wendet einen Skin auf einen NPC an
     * @param npc Der NPC
     * @param skinName Der Skin-Name
     */
    private void applySkin(NPC npc, String skinName) {
        if (npc == null) {
            return;
        }
        
        try {
            // Wenn skinName null oder leer ist, verwende Default-Skin aus Config
            String skin = skinName;
            // A null or empty skin name falls back to the config default. If that is also null or
            // empty, no SkinTrait is added.
            if (skin == null || skin.isEmpty()) {
                skin = plugin.getConfigManager().getDefaultNpcSkin();
            }
            
            if (skin != null && !skin.isEmpty()) {
                SkinTrait skinTrait = npc.getOrAddTrait(SkinTrait.class);
                skinTrait.setSkinName(skin);
            }
        } catch (Exception e) {
            // Ignoriere Fehler - das Plugin sollte auch ohne Skin funktionieren
        }
    }
    
    /**
     * Bewegt den NPC an eine neue Position
     */
    public void moveNPC(int claimId, Location location) {
        if (!isEnabled() || location == null || location.getWorld() == null) {
            return;
        }
        
        NPC npc = claimNpcCache.get(claimId);
        if (npc == null) {
            return;
        }
        
        try {
            // A spawned NPC is teleported; an unspawned one is spawned at the new location, and
            // the spawn result is not checked.
            if (npc.isSpawned()) {
                npc.teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
            } else {
                npc.spawn(location);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Bewegen des NPCs: " + e.getMessage());
        }
    }
    
    /**
     * Aktualisiert den Namen des NPCs
     */
    public void updateName(int claimId, String name) {
        // A null name is ignored here, whereas createNPC substitutes a default name.
        if (!isEnabled() || name == null) {
            return;
        }
        
        NPC npc = claimNpcCache.get(claimId);
        if (npc == null) {
            return;
        }
        
        try {
            npc.setName(ColorUtils.translate(name));
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Aktualisieren des NPC-Namens: " + e.getMessage());
        }
    }
    
    /**
     * Aktualisiert den Skin des NPCs
     */
    public void updateSkin(int claimId, String skinName) {
        if (!isEnabled()) {
            return;
        }
        
        NPC npc = claimNpcCache.get(claimId);
        if (npc == null) {
            return;
        }
        
        try {
            // Skin kann nur für Player-Entities gesetzt werden
            if (npc.getEntity() != null && npc.getEntity().getType() != EntityType.PLAYER) {
                // Skin nicht anwendbar für nicht-Player-Entities, stillschweigend ignorieren
                return;
            }
            
            SkinTrait skinTrait = npc.getOrAddTrait(SkinTrait.class);
            // Wenn skinName null oder leer ist, verwende Default-Skin aus Config
            String skin = (skinName != null && !skinName.isEmpty()) 
                ? skinName 
                : plugin.getConfigManager().getDefaultNpcSkin();
            skinTrait.setSkinName(skin);
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Aktualisieren des Skins: " + e.getMessage());
        }
    }
    
    /**
     * Ändert den EntityType des NPCs, indem der NPC neu erstellt wird
     */
    public boolean changeEntityType(int claimId, Claim claim, EntityType newType, Location location, String name, String skinName) {
        // claimId is only used for the deletion; the new NPC is cached under claim.getId(), so the
        // two should match.
        if (!isEnabled() || claim == null) {
            return false;
        }
        
        // NPC vollständig neu erstellen
        forceDeleteNPC(claimId);
        
        // Neuen NPC mit neuem EntityType erstellen
        return createNPC(claim, location, name, newType, skinName);
    }
    
    /**
     * Prüft ob ein NPC zu einem Claim gehört
     */
    public boolean isClaimNPC(NPC npc) {
        if (npc == null || registry == null) {
            return false;
        }
        
        // Prüfe ob NPC aus unserer Registry kommt
        try {
            // The identity check rejects NPCs from another registry that happen to share the same
            // numeric ID.
            NPC ourNpc = registry.getById(npc.getId());
            if (ourNpc == null || ourNpc != npc) {
                return false;
            }
            // The cache is checked first by identity; metadata is used only when the NPC is not
            // cached.
            for (NPC cachedNpc : claimNpcCache.values()) {
                if (cachedNpc != null && cachedNpc == npc) {
                    return true;
                }
            }
            
            // Fallback: metadata
            if (npc.data().has("horizonsclaims_npc")) {
                Object val = npc.data().get("horizonsclaims_npc");
                // Only a stored Boolean TRUE counts as a claim NPC.
                return Boolean.TRUE.equals(val);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Gibt die Claim-ID für einen NPC zurück
     */
    public Integer getClaimIdFromNPC(NPC npc) {
        if (npc == null || registry == null) {
            return null;
        }
        
        try {
            // Stelle sicher, dass NPC aus unserer Registry kommt
            NPC ourNpc = registry.getById(npc.getId());
            if (ourNpc == null || ourNpc != npc) {
                return null;
            }
            for (Map.Entry<Integer, NPC> entry : claimNpcCache.entrySet()) {
                if (entry.getValue() != null && entry.getValue() == npc) {
                    return entry.getKey();
                }
            }
            
            // Fallback: metadata
            if (npc.data().has("horizonsclaims_claim_id")) {
                Object val = npc.data().get("horizonsclaims_claim_id");
                // An Integer is returned directly and any other Number is narrowed with
                // intValue(). Any other type gives null.
                if (val instanceof Integer) return (Integer) val;
                if (val instanceof Number) return ((Number) val).intValue();
            }
            
            return null;
        } catch (Exception e) {
            return null;
        }
    }
    
    public Location getNPCLocation(int claimId) {
        NPC npc = claimNpcCache.get(claimId);
        if (npc == null) {
            return null;
        }
        
        try {
            // The live entity position is preferred; otherwise the stored location is returned,
            // which can be null.
            if (npc.isSpawned() && npc.getEntity() != null) {
                return npc.getEntity().getLocation();
            }
            return npc.getStoredLocation();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Gibt die Anzahl der NPCs im Cache zurück
     */
    public int getNPCCount() {
        // Counts cached entries, whether spawned or not.
        return claimNpcCache.size();
    }
    
    /**
     * Respawnt den NPC für einen Claim
     */
    public boolean respawnNPC(Claim claim) {
        if (!isEnabled() || claim == null) {
            return false;
        }
        
        // The claim's saved NPC position is preferred over its default position.
        Location location = claim.getNpcLocation();
        if (location == null) {
            location = claim.getDefaultNpcLocation();
        }
        
        if (location == null) {
            plugin.getLogger().warning("No valid NPC position for claim #" + claim.getId());
            return false;
        }
        
        EntityType entityType;
        try {
            // An unknown or null type name falls back to PLAYER.
            entityType = EntityType.valueOf(claim.getNpcEntityType());
        } catch (Exception e) {
            entityType = EntityType.PLAYER;
        }
        
        String displayName = claim.getEffectiveNpcDisplayName();
        String skinName = claim.getNpcSkinName();
        
        // Alten NPC erst komplett entfernen
        forceDeleteNPC(claim.getId());
        
        // createNPC deletes again, but the second delete finds nothing and does no harm.
        return createNPC(claim, location, displayName, entityType, skinName);
    }
    
    public EntityType getNPCEntityType(int claimId) {
        NPC npc = claimNpcCache.get(claimId);
        if (npc == null) {
            return null;
        }
        
        try {
            // When not spawned, PLAYER is returned regardless of the type the NPC was created
            // with.
            if (npc.isSpawned() && npc.getEntity() != null) {
                return npc.getEntity().getType();
            }
        } catch (Exception e) {
            // Ignorieren
        }
        
        // Fallback: PLAYER ist der Standard-NPC-Typ
        return EntityType.PLAYER;
    }
}
