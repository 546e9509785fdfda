/*
 * Mirrors the plugin's claims onto the BlueMap web map as rectangular shape markers, and reaches
 * BlueMap only through reflection. The constructor schedules initialize. initialize checks the
 * config and whether the plugin is present, then fetches the API instance, retrying once through
 * initializeWithAPI. Once a non-null API object is stored, it sets enabled and runs a full
 * updateAllClaims. Each claim passes from addClaimMarker to getBlueMapWorld, then to the marker
 * set of every map of that world, then to createClaimShape, which tries three marker-building
 * strategies in turn. The public add, update and remove methods do nothing until enabled is true
 * and blueMapAPI is non-null, and shutdown turns enabled off again.
 */
package de.jalvinix.claims.hooks;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.models.Claim;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Hook für BlueMap Integration.
 * 
 * WICHTIG: Diese Klasse nutzt absichtlich KEINE direkten BlueMap-Imports,
 * damit das Plugin auch funktioniert wenn BlueMap nicht installiert ist.
 * BlueMap-Klassen werden nur per Reflection geladen.
 * 
 * Zeigt Claims als Rechtecke auf der BlueMap-Webkarte an.
 * Admin-Claims erhalten eine eigene Farbe.
 * 
 * Kompatibel mit BlueMap v3.x+ und v2.x
 */
public class BlueMapHook {
    
    /**
     * Source of the config values, the claim manager, the logger, and the owner of every scheduled
     * task.
     */
    private final HorizonsClaims plugin;
    /**
     * Gate checked by every public operation and by the repeating refresh task. It becomes true
     * only after a non-null API object has been stored, and shutdown sets it back to false.
     */
    private boolean enabled = false;
    
    // BlueMap API Objekte (nur zur Runtime geladen)
    private Object blueMapAPI;
    
    // Marker-Tracking
    private final Map<Integer, Object> claimMarkers = new HashMap<>();
    
    // Konfiguration
    private static final String MARKER_SET_ID = "horizonsclaims";
    
    // Farben für Claims (mit Alpha für Transparenz)
    private static final Color COLOR_OTHER = new Color(255, 255, 0, 100);     // Gelb, halbtransparent
    /**
     * Alpha 100 of 255 makes the fill roughly 39% opaque. Each builder picks this color instead of
     * COLOR_OTHER when isAdminClaim is true.
     */
    private static final Color COLOR_ADMIN = new Color(255, 0, 0, 100);       // Rot für Admin
    /**
     * Outline color for every claim, with alpha 200 so the border stays more opaque than the fill.
     */
    private static final Color COLOR_LINE = new Color(255, 255, 255, 200);    // Weiße Umrandung
    
    /**
     * The constructor only stores the plugin and defers all BlueMap access, so creating the hook
     * loads no BlueMap class.
     */
    public BlueMapHook(HorizonsClaims plugin) {
        this.plugin = plugin;
        
        // Prüfe ob BlueMap verfügbar ist
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs on the server thread 60 ticks later, which is 3 seconds at 20 ticks per
                // second.
                initialize();
            }
        }.runTaskLater(plugin, 60L);
    }
    
    /**
     * Initialisiert den bluemap-hook.
     */
    private void initialize() {
        // The config switch is checked before anything else. When it is off, enabled stays false
        // and every public method returns at once.
        if (!plugin.getConfigManager().isBlueMapEnabled()) {
            plugin.getLogger().info("BlueMap integration is disabled in config.");
            return;
        }
        
        // Prüfe ob BlueMap Plugin geladen ist (ohne direkte Abhängigkeit)
        if (Bukkit.getPluginManager().getPlugin("BlueMap") == null) {
            plugin.getLogger().info("BlueMap not found. BlueMap integration disabled.");
            return;
        }
        
        // Reflection failures are split into two cases: a missing API class is logged as info, and
        // every other failure is logged as a warning with only the exception message.
        try {
            // Versuche BlueMapAPI per Reflection zu laden
            Class<?> blueMapClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            // getInstance is static, so it is invoked with a null receiver. Its result is then
            // queried reflectively through isPresent and get.
            java.lang.reflect.Method getInstanceMethod = blueMapClass.getMethod("getInstance");
            
            // Die API wird asynchron verfügbar - liefert ein Optional
            Object optionalAPI = getInstanceMethod.invoke(null);
            
            // Prüfe ob isPresent true ist
            java.lang.reflect.Method isPresentMethod = optionalAPI.getClass().getMethod("isPresent");
            // The reflective result is unboxed into a primitive boolean here.
            boolean isPresent = (boolean) isPresentMethod.invoke(optionalAPI);
            
            // When the API is not yet present, exactly one retry is scheduled 200 ticks later,
            // which is 10 seconds. That retry performs a single attempt plus an initial update and
            // schedules nothing further.
            if (!isPresent) {
                plugin.getLogger().info("BlueMap API not yet available. Will retry...");
                // Retry nach kurzer Verzögerung
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        initializeWithAPI();
                    }
                }.runTaskLater(plugin, 200L); // 10 Sekunden warten
                return;
            }
            
            // Hole die BlueMapAPI aus dem Optional
            java.lang.reflect.Method getMethod = optionalAPI.getClass().getMethod("get");
            // The object stored here is the receiver for all later reflective calls on the API.
            blueMapAPI = getMethod.invoke(optionalAPI);
            
            if (blueMapAPI != null) {
                // enabled must be set before updateAllClaims runs, because updateAllClaims returns
                // immediately while enabled is false.
                enabled = true;
                // The detected version is used only in the log message.
                String bmVersion = detectBlueMapVersion();
                plugin.getLogger().info("BlueMap integration enabled successfully! (BlueMap " + bmVersion + ")");
                
                // Erstes Update sofort
                updateAllClaims();
                
                // Regelmäßiges Update (alle X Sekunden)
                int updateInterval = plugin.getConfigManager().getBlueMapUpdateInterval();
                // The interval is configured in seconds and converted to ticks. For example, 30
                // seconds becomes 600 ticks, used both as the first delay and as the period. The
                // task runs asynchronously, off the server thread.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // Checking enabled inside the task lets shutdown stop the refresh work
                        // without holding a handle to cancel the task.
                        if (enabled) {
                            updateAllClaims();
                        }
                    }
                }.runTaskTimerAsynchronously(plugin, updateInterval * 20L, updateInterval * 20L);
            }
        } catch (ClassNotFoundException e) {
            // The plugin lookup above succeeded, but the API class could not be loaded.
            plugin.getLogger().info("BlueMap API not found. Integration disabled.");
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to initialize BlueMap integration: " + e.getMessage());
        }
    }
    
    /**
     * Versucht die BlueMap API zu initialisieren (mit Retry).
     */
    private void initializeWithAPI() {
        // Repeats the lookup sequence from initialize: load the class, call getInstance, then
        // check isPresent and call get.
        try {
            Class<?> blueMapClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            java.lang.reflect.Method getInstanceMethod = blueMapClass.getMethod("getInstance");
            Object optionalAPI = getInstanceMethod.invoke(null);
            
            java.lang.reflect.Method isPresentMethod = optionalAPI.getClass().getMethod("isPresent");
            boolean isPresent = (boolean) isPresentMethod.invoke(optionalAPI);
            
            // A second absence ends the attempt for good; no further retry is scheduled.
            if (!isPresent) {
                plugin.getLogger().warning("BlueMap API still not available.");
                return;
            }
            
            java.lang.reflect.Method getMethod = optionalAPI.getClass().getMethod("get");
            blueMapAPI = getMethod.invoke(optionalAPI);
            
            if (blueMapAPI != null) {
                // As in initialize, enabled is set first so that the following update is not
                // skipped.
                enabled = true;
                String bmVersion = detectBlueMapVersion();
                plugin.getLogger().info("BlueMap integration enabled successfully! (BlueMap " + bmVersion + ")");
                updateAllClaims();
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to initialize BlueMap: " + e.getMessage());
        }
    }
    
    /**
     * Prüft ob BlueMap aktiviert ist.
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Erkennt die BlueMap-Version anhand verfügbarer Klassen.
     */
    private String detectBlueMapVersion() {
        // The version string declared by the BlueMap plugin is preferred. Only when that lookup
        // yields nothing or throws are package names probed.
        try {
            // Versuche Plugin-Version zu erhalten
            org.bukkit.plugin.Plugin bmPlugin = Bukkit.getPluginManager().getPlugin("BlueMap");
            if (bmPlugin != null) {
                return bmPlugin.getDescription().getVersion();
            }
        } catch (Exception ignored) {}
        
        // Fallback: Prüfe ob v3 API vorhanden ist
        try {
            // The plural "markers" package is treated as version 3 or later, and the singular
            // "marker" package below as version 2.
            Class.forName("de.bluecolored.bluemap.api.markers.ShapeMarker");
            return "v3.x+";
        } catch (ClassNotFoundException e) {
            try {
                Class.forName("de.bluecolored.bluemap.api.marker.ShapeMarker");
                return "v2.x";
            } catch (ClassNotFoundException e2) {
                return "unknown";
            }
        }
    }
    
    /**
     * Aktualisiert alle Claim-Marker auf BlueMap.
     */
    public void updateAllClaims() {
        // Every claim is re-added on each run. Because createClaimShape replaces a marker with the
        // same id, repeated runs do not duplicate markers, but a deleted claim is only cleared
        // through removeClaimMarker. addClaimMarker catches its own errors, so this catch mainly
        // covers getAllClaims failing.
        if (!enabled || blueMapAPI == null) return;
        
        try {
            Collection<Claim> claims = plugin.getClaimManager().getAllClaims();
            
            for (Claim claim : claims) {
                addClaimMarker(claim);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error updating BlueMap markers: " + e.getMessage());
        }
    }
    
    /**
     * Fügt einen einzelnen Claim als Marker hinzu.
     */
    public void addClaimMarker(Claim claim) {
        // Looks up the claim's world and its BlueMap counterpart, then places the claim's shape in
        // the Claims marker set of each map of that world.
        if (!enabled || blueMapAPI == null) return;
        
        try {
            // Hole Bukkit-Welt
            World world = Bukkit.getWorld(claim.getWorldName());
            // A claim whose world is not loaded in Bukkit is skipped silently.
            if (world == null) return;
            
            // Finde die entsprechende BlueMap-Welt
            Object blueMapWorld = getBlueMapWorld(world, claim.getWorldName());
            // No matching BlueMap world means no marker, and nothing is logged.
            if (blueMapWorld == null) return;
            
            // Hole die Maps der Welt
            java.lang.reflect.Method getMapsMethod = blueMapWorld.getClass().getMethod("getMaps");
            @SuppressWarnings("unchecked")
            Collection<Object> maps = (Collection<Object>) getMapsMethod.invoke(blueMapWorld);
            
            // A BlueMap world without maps has nowhere to show markers.
            if (maps.isEmpty()) return;
            
            // Füge Marker zu jeder Map hinzu
            for (Object map : maps) {
                // Hole oder erstelle das Marker-Set
                java.lang.reflect.Method getMarkerSetsMethod = map.getClass().getMethod("getMarkerSets");
                @SuppressWarnings("unchecked")
                Map<String, Object> markerSets = (Map<String, Object>) getMarkerSetsMethod.invoke(map);
                
                // Marker sets belong to individual maps, so each map of the world gets its own set
                // under the same key.
                Object markerSet = markerSets.get(MARKER_SET_ID);
                if (markerSet == null) {
                    markerSet = createMarkerSet();
                    // If no set can be built, the whole method returns, so the remaining maps of
                    // this world are left without the claim as well.
                    if (markerSet == null) return;
                    // The set is stored under MARKER_SET_ID so that later calls and
                    // removeClaimMarker find it by that key.
                    markerSets.put(MARKER_SET_ID, markerSet);
                    // Logged only when the set was missing on that map, so this appears once per
                    // map where it had to be created.
                    plugin.getLogger().info("BlueMap: Created marker set 'Claims'");
                }
                
                // Erstelle das Shape für den Claim
                createClaimShape(markerSet, claim);
            }
            
        } catch (Exception e) {
            // Failures are logged with the claim id and the exception message, and do not stop
            // updateAllClaims from processing the next claim.
            plugin.getLogger().log(Level.WARNING, "Error adding BlueMap marker for claim " + claim.getId() + ": " + e.getMessage());
        }
    }
    
    /**
     * Erstellt ein neues Marker-Set.
     * Kompatibel mit BlueMap v2.x und v3.x
     */
    private Object createMarkerSet() {
        // Versuche V3 API zuerst
        try {
            // Tries the version 3 package first. Any failure in this block, including a missing
            // class or a missing method, falls through to the version 2 attempt.
            Class<?> markerSetClass = Class.forName("de.bluecolored.bluemap.api.markers.MarkerSet");
            java.lang.reflect.Method builderMethod = markerSetClass.getMethod("builder");
            Object builder = builderMethod.invoke(null);
            
            java.lang.reflect.Method labelMethod = builder.getClass().getMethod("label", String.class);
            // "Claims" is the set label; the builder result is ignored because the same builder
            // instance is reused.
            labelMethod.invoke(builder, "Claims");
            
            // Optional: defaultHidden und toggleable
            tryInvokeMethod(builder, "defaultHidden", new Class<?>[]{boolean.class}, false);
            // These settings are optional: when a builder lacks either method, that setting is
            // skipped silently.
            tryInvokeMethod(builder, "toggleable", new Class<?>[]{boolean.class}, true);
            
            java.lang.reflect.Method buildMethod = builder.getClass().getMethod("build");
            // The built set is returned without being registered; the caller stores it in the
            // map's marker sets.
            return buildMethod.invoke(builder);
        } catch (Exception e) {
            // Versuche V2 API
            try {
                // Same builder sequence as above, using the singular package name.
                Class<?> markerSetClass = Class.forName("de.bluecolored.bluemap.api.marker.MarkerSet");
                java.lang.reflect.Method builderMethod = markerSetClass.getMethod("builder");
                Object builder = builderMethod.invoke(null);
                
                java.lang.reflect.Method labelMethod = builder.getClass().getMethod("label", String.class);
                labelMethod.invoke(builder, "Claims");
                
                tryInvokeMethod(builder, "defaultHidden", new Class<?>[]{boolean.class}, false);
                tryInvokeMethod(builder, "toggleable", new Class<?>[]{boolean.class}, true);
                
                java.lang.reflect.Method buildMethod = builder.getClass().getMethod("build");
                return buildMethod.invoke(builder);
            } catch (Exception e2) {
                // A null result tells addClaimMarker to stop.
                return null;
            }
        }
    }
    
    /**
     * Versucht eine Methode aufzurufen (ignoriert Fehler).
     */
    private void tryInvokeMethod(Object obj, String methodName, Class<?>[] paramTypes, Object... args) {
        // getMethod matches only public methods with exactly these parameter types. A primitive
        // such as boolean.class accepts the boxed argument during invoke. Any failure is
        // swallowed, so the call simply has no effect.
        try {
            java.lang.reflect.Method method = obj.getClass().getMethod(methodName, paramTypes);
            method.invoke(obj, args);
        } catch (Exception ignored) {}
    }
    
    /**
     * Versucht eine Methode aufzurufen und gibt true zurück bei Erfolg.
     */
    private boolean tryInvokeMethodReturn(Object obj, String methodName, Class<?>[] paramTypes, Object... args) {
        // Returns true only when both the lookup and the invocation succeed. This lets a caller
        // try one signature and fall back to another.
        try {
            java.lang.reflect.Method method = obj.getClass().getMethod(methodName, paramTypes);
            method.invoke(obj, args);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
    
    /**
     * Setzt das Shape mit verschiedenen Methoden-Signaturen (V2 und V3 kompatibel).
     */
    private boolean trySetShape(Object builder, Object shape, Class<?> shapeClass) {
        // shape(Shape, float) - Y-Level als float
        try {
            // Signatures are tried in a fixed order: float, double, int, then shape alone. The
            // first one the builder declares wins, and 64 is passed as the height in each variant
            // that takes one.
            java.lang.reflect.Method shapeMethod = builder.getClass().getMethod("shape", shapeClass, float.class);
            shapeMethod.invoke(builder, shape, 64.0f);
            return true;
        } catch (Exception ignored) {}
        
        // shape(Shape, double) - Y-Level als double
        try {
            java.lang.reflect.Method shapeMethod = builder.getClass().getMethod("shape", shapeClass, double.class);
            shapeMethod.invoke(builder, shape, 64.0);
            return true;
        } catch (Exception ignored) {}
        
        // shape(Shape, int) - Y-Level als int
        try {
            java.lang.reflect.Method shapeMethod = builder.getClass().getMethod("shape", shapeClass, int.class);
            shapeMethod.invoke(builder, shape, 64);
            return true;
        } catch (Exception ignored) {}
        
        // shape(Shape) - nur Shape ohne Y-Level
        try {
            // The single-argument form is the last resort, and it passes no height at all.
            java.lang.reflect.Method shapeMethod = builder.getClass().getMethod("shape", shapeClass);
            shapeMethod.invoke(builder, shape);
            return true;
        } catch (Exception ignored) {}
        
        // A false result makes the version 3 path give up, while the version 2 path ignores the
        // result and builds anyway.
        return false;
    }
    
    /**
     * Findet die BlueMap-Welt für eine Bukkit-Welt.
     * Kompatibel mit BlueMap v2.x und v3.x und Multiverse-Worlds.
     */
    private Object getBlueMapWorld(World bukkitWorld, String worldName) {
        // Four lookup strategies run in order, and the first one that yields a present world wins.
        // Each strategy swallows its own errors, so a missing method simply moves on to the next.
        try {
            // Methode 1: BlueMapAPI.getWorld(String id)
            try {
                // Looks up the world by the claim's world name as a string id.
                java.lang.reflect.Method getWorldMethod = blueMapAPI.getClass().getMethod("getWorld", String.class);
                Object optionalWorld = getWorldMethod.invoke(blueMapAPI, worldName);
                
                // If getWorld returned null, this call throws, the error is caught, and the next
                // strategy runs.
                java.lang.reflect.Method isPresentMethod = optionalWorld.getClass().getMethod("isPresent");
                if ((boolean) isPresentMethod.invoke(optionalWorld)) {
                    java.lang.reflect.Method getMethod = optionalWorld.getClass().getMethod("get");
                    return getMethod.invoke(optionalWorld);
                }
            } catch (Exception ignored) {}
            
            // Methode 2: BlueMapAPI.getWorld(World)
            try {
                // Looks up the world by the Bukkit World object.
                java.lang.reflect.Method getWorldMethod = blueMapAPI.getClass().getMethod("getWorld", World.class);
                Object optionalWorld = getWorldMethod.invoke(blueMapAPI, bukkitWorld);
                
                java.lang.reflect.Method isPresentMethod = optionalWorld.getClass().getMethod("isPresent");
                if ((boolean) isPresentMethod.invoke(optionalWorld)) {
                    java.lang.reflect.Method getMethod = optionalWorld.getClass().getMethod("get");
                    return getMethod.invoke(optionalWorld);
                }
            } catch (Exception ignored) {}
            
            // Methode 3: BlueMapAPI.getWorld(UUID)
            try {
                // Looks up the world by the Bukkit world's UID.
                java.lang.reflect.Method getWorldMethod = blueMapAPI.getClass().getMethod("getWorld", java.util.UUID.class);
                Object optionalWorld = getWorldMethod.invoke(blueMapAPI, bukkitWorld.getUID());
                
                java.lang.reflect.Method isPresentMethod = optionalWorld.getClass().getMethod("isPresent");
                if ((boolean) isPresentMethod.invoke(optionalWorld)) {
                    java.lang.reflect.Method getMethod = optionalWorld.getClass().getMethod("get");
                    return getMethod.invoke(optionalWorld);
                }
            } catch (Exception ignored) {}
            
            // Methode 4: BlueMapAPI.getWorlds() + manuelles Matching
            try {
                // Last resort: scan every BlueMap world and compare its id with the Bukkit world
                // name.
                java.lang.reflect.Method getWorldsMethod = blueMapAPI.getClass().getMethod("getWorlds");
                @SuppressWarnings("unchecked")
                Collection<Object> worlds = (Collection<Object>) getWorldsMethod.invoke(blueMapAPI);
                // A world that only contains the name is used when no other world matches
                Object containingWorld = null;
                
                // Worlds are visited in the order getWorlds returns them; that order decides which
                // world wins when several pass the same check.
                for (Object blueMapWorld : worlds) {
                    // Hole die BlueMap-Welt-ID
                    String bmWorldId = null;
                    try {
                        // The cast sits inside the try block, so an id that is missing or not a
                        // String leaves bmWorldId null and the world is skipped.
                        java.lang.reflect.Method getIdMethod = blueMapWorld.getClass().getMethod("getId");
                        bmWorldId = (String) getIdMethod.invoke(blueMapWorld);
                    } catch (Exception ignored) {}
                    
                    if (bmWorldId == null) continue;
                    
                    // BlueMap-Welt-IDs bei Multiverse: z.B. "Spielwelt_1/world" oder "custom:Spielwelt_1"
                    // Wir wollen nur den Welt-Namen extrahieren
                    String simpleBmId = bmWorldId;
                    
                    // Behalte nur den Teil vor dem ersten "/"
                    if (simpleBmId.contains("/")) {
                        // Keeps only the text before the first slash. For example,
                        // "survival/overworld" becomes "survival".
                        simpleBmId = simpleBmId.substring(0, simpleBmId.indexOf("/"));
                    }
                    
                    // Entferne Namespace-Teile (z.B. "custom:" oder "minecraft:")
                    if (simpleBmId.contains(":")) {
                        // Keeps only the text after the first colon. For example,
                        // "custom:survival" becomes "survival", and "ns:survival/x" becomes
                        // "survival" after both steps.
                        simpleBmId = simpleBmId.substring(simpleBmId.indexOf(":") + 1);
                    }
                    
                    // Match 1: Exakter Match der vollständigen ID
                    if (worldName.equals(bmWorldId) || worldName.equalsIgnoreCase(bmWorldId)) {
                        // The first three checks return at once. The full id is compared first,
                        // case-insensitively.
                        return blueMapWorld;
                    }
                    
                    // Match 2: Match mit bereinigter ID (ohne Pfad)
                    if (worldName.equals(simpleBmId) || worldName.equalsIgnoreCase(simpleBmId)) {
                        return blueMapWorld;
                    }
                    
                    // Match 3: BlueMap-ID beginnt mit Bukkit-Namen gefolgt von / oder :
                    if (bmWorldId.startsWith(worldName + "/") || bmWorldId.startsWith(worldName + ":")) {
                        // Catches ids where the name precedes a colon. With worldName "survival"
                        // and id "survival:end", the stripped id is "end", so check 2 fails, but
                        // this check matches.
                        return blueMapWorld;
                    }
                    
                    // Match 4: Bukkit-Name ist im BlueMap-Namen enthalten
                    if (containingWorld == null && bmWorldId.contains(worldName)) {
                        // Only the first world whose id contains the name is remembered, and it is
                        // used only after the loop when no world passed checks 1 to 3. With
                        // worldName "world" and ids "world_nether" followed by "world", the exact
                        // id still wins.
                        containingWorld = blueMapWorld;
                    }
                }
                if (containingWorld != null) return containingWorld;
            } catch (Exception ignored) {}
            
            // Keine passende Welt gefunden - nicht loggen um Spam zu vermeiden
            return null;
        } catch (Exception e) {
            // Debug-Log statt Warning um Log-Spam zu vermeiden
            plugin.getLogger().log(Level.FINE, "Error getting BlueMap world for " + worldName + ": " + e.getMessage());
            // Returning null makes addClaimMarker skip the claim.
            return null;
        }
    }
    
    /**
     * Erstellt einen rechteckigen ShapeMarker für einen Claim.
     * Ein vorhandener Marker desselben Claims wird ersetzt.
     */
    private void createClaimShape(Object markerSet, Claim claim) throws Exception {
        // Ids take the form "claim_" plus the claim id, for example "claim_42". removeClaimMarker
        // builds the same string, so the two must stay in step.
        String markerId = "claim_" + claim.getId();
        
        // Entferne alten Marker
        java.lang.reflect.Method getMarkersMethod = markerSet.getClass().getMethod("getMarkers");
        @SuppressWarnings("unchecked")
        Map<String, Object> markers = (Map<String, Object>) getMarkersMethod.invoke(markerSet);
        // The old marker is removed before any new one is built. If all three builders fail, the
        // claim ends up with no marker at all on this set.
        markers.remove(markerId);
        
        Object marker = null;
        
        // Versuche V3 API
        marker = tryCreateShapeMarkerV3(claim);
        
        // Versuche V2 API als Fallback
        if (marker == null) {
            // Called only when the version 3 builder returned null.
            marker = tryCreateShapeMarkerV2(claim);
        }
        
        // Versuche direkte Instanziierung als letzten Fallback
        if (marker == null) {
            // Called only when both builder paths above returned null.
            marker = tryCreateShapeMarkerDirect(claim);
        }
        
        // Füge Marker zum Set hinzu
        if (marker != null) {
            // The marker is recorded both in BlueMap's set under markerId and in claimMarkers
            // under the numeric claim id.
            markers.put(markerId, marker);
            claimMarkers.put(claim.getId(), marker);
        }
    }
    
    /**
     * Versucht einen ShapeMarker direkt zu erstellen.
     */
    private Object tryCreateShapeMarkerDirect(Claim claim) {
        // Uses the version 3 classes like tryCreateShapeMarkerV3. It differs in setting an
        // explicit center position and in building the marker even when no shape signature was
        // accepted.
        try {
            // Versuche ShapeMarker direkt
            Class<?> shapeMarkerClass = Class.forName("de.bluecolored.bluemap.api.markers.ShapeMarker");
            Class<?> shapeClass = Class.forName("de.bluecolored.bluemap.api.math.Shape");
            Class<?> vector2dClass = Class.forName("de.bluecolored.bluemap.api.math.Vector2d");
            Class<?> vector3dClass = Class.forName("de.bluecolored.bluemap.api.math.Vector3d");
            
            // Erstelle Shape
            java.lang.reflect.Method vector2dCreate = vector2dClass.getMethod("from", double.class, double.class);
            Object p1 = vector2dCreate.invoke(null, (double) claim.getMinX(), (double) claim.getMinZ());
            // Adding 1 moves the far corner to the outer edge of the last block. With minX 0 and
            // maxX 15, the corners lie at 0 and 16, covering all 16 blocks.
            Object p2 = vector2dCreate.invoke(null, claim.getMaxX() + 1.0, claim.getMaxZ() + 1.0);
            
            java.lang.reflect.Method createRect = shapeClass.getMethod("createRect", vector2dClass, vector2dClass);
            Object shape = createRect.invoke(null, p1, p2);
            
            // Position
            int centerX = (claim.getMinX() + claim.getMaxX()) / 2;
            // Integer division truncates toward zero. With minX 0 and maxX 15 the center is 7;
            // with minZ -16 and maxZ -1 the sum is -17 and the center is -8.
            int centerZ = (claim.getMinZ() + claim.getMaxZ()) / 2;
            java.lang.reflect.Method vector3dCreate = vector3dClass.getMethod("from", double.class, double.class, double.class);
            // The marker position uses a fixed height of 64, matching the height passed to the
            // shape.
            Object position = vector3dCreate.invoke(null, (double) centerX, 64.0, (double) centerZ);
            
            // Builder
            java.lang.reflect.Method builderMethod = shapeMarkerClass.getMethod("builder");
            Object builder = builderMethod.invoke(null);
            
            builder.getClass().getMethod("label", String.class).invoke(builder, buildLabel(claim));
            builder.getClass().getMethod("position", vector3dClass).invoke(builder, position);
            
            // Setze Shape - versuche verschiedene Signaturen
            tryInvokeMethod(builder, "shape", new Class<?>[]{shapeClass, float.class}, shape, 64.0f);
            tryInvokeMethod(builder, "shape", new Class<?>[]{shapeClass, double.class}, shape, 64.0);
            
            // Farben
            Color fillColor = claim.isAdminClaim() ? COLOR_ADMIN : COLOR_OTHER;
            // Colors are chosen the same way as in the other builders: the admin fill or the
            // normal fill, plus the common outline color.
            tryInvokeMethod(builder, "fillColor", new Class<?>[]{Color.class}, fillColor);
            tryInvokeMethod(builder, "lineColor", new Class<?>[]{Color.class}, COLOR_LINE);
            tryInvokeMethod(builder, "lineWidth", new Class<?>[]{float.class}, 2.0f);
            // Both lineWidth variants are attempted here, unlike the version 3 path, which tries
            // float only after int fails.
            tryInvokeMethod(builder, "lineWidth", new Class<?>[]{int.class}, 2);
            tryInvokeMethod(builder, "depthTestEnabled", new Class<?>[]{boolean.class}, false);
            
            // build is looked up without a fallback, so a builder that lacks it sends control to
            // the catch below.
            return builder.getClass().getMethod("build").invoke(builder);
            
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Versucht einen ShapeMarker mit V3 API zu erstellen.
     * Kompatibel mit verschiedenen BlueMap v3.x Versionen.
     */
    private Object tryCreateShapeMarkerV3(Claim claim) {
        // Builds the marker through the version 3 builder and returns null at the first step that
        // cannot be completed, which lets createClaimShape fall back to the version 2 path.
        try {
            Class<?> shapeMarkerClass = Class.forName("de.bluecolored.bluemap.api.markers.ShapeMarker");
            Class<?> shapeClass = Class.forName("de.bluecolored.bluemap.api.math.Shape");
            
            // Versuche zuerst Vector2d aus BlueMap API, dann Fallbacks
            Class<?> vector2dClass = null;
            // Candidate Vector2d classes, tried in order; the first one that loads is used.
            String[] vector2dPaths = {
                "de.bluecolored.bluemap.api.math.Vector2d",
                "com.flowpowered.math.vector.Vector2d",
                "de.bluecolored.bluemap.common.util.math.Vector2d"
            };
            
            for (String path : vector2dPaths) {
                try {
                    vector2dClass = Class.forName(path);
                    break;
                } catch (ClassNotFoundException ignored) {}
            }
            
            if (vector2dClass == null) {
                return null; // Kann keine Vector2d-Klasse finden
            }
            
            // Erstelle Shape-Punkte (2D-Koordinaten, gegenüberliegende Ecken)
            Object p1 = null, p3 = null;
            
            // Versuche Vector2d.from(double, double) oder new Vector2d(double, double)
            try {
                // The static factory from is preferred, and the constructor below is the fallback.
                java.lang.reflect.Method fromMethod = vector2dClass.getMethod("from", double.class, double.class);
                p1 = fromMethod.invoke(null, (double) claim.getMinX(), (double) claim.getMinZ());
                p3 = fromMethod.invoke(null, claim.getMaxX() + 1.0, claim.getMaxZ() + 1.0);
            } catch (Exception e) {
                try {
                    // Fallback: Konstruktor
                    java.lang.reflect.Constructor<?> vector2dConstructor = 
                        vector2dClass.getConstructor(double.class, double.class);
                    p1 = vector2dConstructor.newInstance((double) claim.getMinX(), (double) claim.getMinZ());
                    p3 = vector2dConstructor.newInstance(claim.getMaxX() + 1.0, claim.getMaxZ() + 1.0);
                } catch (Exception e2) {
                    return null;
                }
            }
            
            // Both corners must exist before the rectangle is built.
            if (p1 == null || p3 == null) return null;
            
            // Erstelle Rechteck-Shape
            java.lang.reflect.Method createShapeMethod = shapeClass.getMethod("createRect", vector2dClass, vector2dClass);
            // createRect must accept the chosen vector class exactly, or the catch returns null.
            Object shape = createShapeMethod.invoke(null, p1, p3);
            
            // Erstelle Marker Builder
            java.lang.reflect.Method builderMethod = shapeMarkerClass.getMethod("builder");
            Object builder = builderMethod.invoke(null);
            
            // Setze Label
            java.lang.reflect.Method labelMethod = builder.getClass().getMethod("label", String.class);
            // The popup text comes from buildLabel.
            labelMethod.invoke(builder, buildLabel(claim));
            
            // Setze Shape - versuche verschiedene Methoden-Signaturen
            boolean shapeSet = trySetShape(builder, shape, shapeClass);
            // A builder that accepts no shape signature yields null here, which leads
            // createClaimShape to try version 2.
            if (!shapeSet) return null;
            
            // Optional: depthTestEnabled(false)
            tryInvokeMethod(builder, "depthTestEnabled", new Class<?>[]{boolean.class}, false);
            
            // Optional: Farben setzen (wenn verfügbar)
            Color fillColor = claim.isAdminClaim() ? COLOR_ADMIN : COLOR_OTHER;
            tryInvokeMethod(builder, "fillColor", new Class<?>[]{Color.class}, fillColor);
            tryInvokeMethod(builder, "lineColor", new Class<?>[]{Color.class}, COLOR_LINE);
            
            // Versuche lineWidth mit int oder float
            if (!tryInvokeMethodReturn(builder, "lineWidth", new Class<?>[]{int.class}, 2)) {
                // The float variant is tried only when the int variant failed.
                tryInvokeMethod(builder, "lineWidth", new Class<?>[]{float.class}, 2.0f);
            }
            
            // Baue den Marker
            java.lang.reflect.Method buildMethod = builder.getClass().getMethod("build");
            // Returns the finished marker for createClaimShape to insert.
            return buildMethod.invoke(builder);
            
        } catch (Exception e) {
            // Stille Behandlung - Fallback zu V2
            return null;
        }
    }
    
    /**
     * Versucht einen ShapeMarker mit V2 API zu erstellen.
     */
    private Object tryCreateShapeMarkerV2(Claim claim) {
        // Version 2 path. Only the singular "marker" package is accepted for ShapeMarker, but the
        // Shape and Vector2d classes are searched across packages.
        try {
            Class<?> shapeMarkerClass = Class.forName("de.bluecolored.bluemap.api.marker.ShapeMarker");
            Class<?> shapeClass = null;
            
            // Versuche verschiedene Shape-Klassen-Namen
            String[] shapePaths = {
                "de.bluecolored.bluemap.api.marker.Shape",
                "de.bluecolored.bluemap.api.math.Shape"
            };
            
            // The shape class in the marker package takes precedence over the one in the math
            // package.
            for (String path : shapePaths) {
                try {
                    shapeClass = Class.forName(path);
                    break;
                } catch (ClassNotFoundException ignored) {}
            }
            
            // Without a shape class, no rectangle can be built.
            if (shapeClass == null) return null;
            
            // Versuche Vector2d aus verschiedenen Paketen
            Class<?> vector2dClass = null;
            String[] vector2dPaths = {
                "com.flowpowered.math.vector.Vector2d",
                "de.bluecolored.bluemap.api.math.Vector2d"
            };
            
            // The search order here differs from the version 3 path; the first class that loads
            // wins.
            for (String path : vector2dPaths) {
                try {
                    vector2dClass = Class.forName(path);
                    break;
                } catch (ClassNotFoundException ignored) {}
            }
            
            // Without a vector class, no corners can be built.
            if (vector2dClass == null) return null;
            
            // Erstelle Shape-Punkte (gegenüberliegende Ecken)
            java.lang.reflect.Constructor<?> vector2dConstructor = 
                vector2dClass.getConstructor(double.class, double.class);
            
            // Only a two-double constructor is tried here, with no static factory. The corners use
            // the same +1 edge rule as the other builders.
            Object p1 = vector2dConstructor.newInstance((double) claim.getMinX(), (double) claim.getMinZ());
            Object p3 = vector2dConstructor.newInstance(claim.getMaxX() + 1.0, claim.getMaxZ() + 1.0);
            
            // Erstelle Rechteck-Shape
            java.lang.reflect.Method createShapeMethod = shapeClass.getMethod("createRect", vector2dClass, vector2dClass);
            Object shape = createShapeMethod.invoke(null, p1, p3);
            
            // Erstelle Marker
            java.lang.reflect.Method builderMethod = shapeMarkerClass.getMethod("builder");
            Object builder = builderMethod.invoke(null);
            
            java.lang.reflect.Method labelMethod = builder.getClass().getMethod("label", String.class);
            labelMethod.invoke(builder, buildLabel(claim));
            
            // The result of trySetShape is not checked, so the marker is built even if no shape
            // signature matched.
            trySetShape(builder, shape, shapeClass);
            
            Color fillColor = claim.isAdminClaim() ? COLOR_ADMIN : COLOR_OTHER;
            tryInvokeMethod(builder, "fillColor", new Class<?>[]{Color.class}, fillColor);
            tryInvokeMethod(builder, "lineColor", new Class<?>[]{Color.class}, COLOR_LINE);
            
            java.lang.reflect.Method buildMethod = builder.getClass().getMethod("build");
            // A failing build, like any other failure in this method, leads to the null returned
            // below.
            return buildMethod.invoke(builder);
            
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Entfernt einen Claim von BlueMap.
     */
    public void removeClaimMarker(int claimId) {
        // Only the claim id is known here, so every map of every BlueMap world is searched.
        if (!enabled || blueMapAPI == null) return;
        
        // The tracking entry is dropped before BlueMap is touched, so it is gone even if the
        // removal below fails.
        claimMarkers.remove(claimId);
        
        // Versuche Marker aus allen Welten zu entfernen
        try {
            java.lang.reflect.Method getWorldsMethod = blueMapAPI.getClass().getMethod("getWorlds");
            @SuppressWarnings("unchecked")
            Collection<Object> worlds = (Collection<Object>) getWorldsMethod.invoke(blueMapAPI);
            
            for (Object blueMapWorld : worlds) {
                java.lang.reflect.Method getMapsMethod = blueMapWorld.getClass().getMethod("getMaps");
                @SuppressWarnings("unchecked")
                Collection<Object> maps = (Collection<Object>) getMapsMethod.invoke(blueMapWorld);
                
                for (Object map : maps) {
                    java.lang.reflect.Method getMarkerSetsMethod = map.getClass().getMethod("getMarkerSets");
                    @SuppressWarnings("unchecked")
                    Map<String, Object> markerSets = (Map<String, Object>) getMarkerSetsMethod.invoke(map);
                    
                    // A map without the Claims set is skipped; no set is created here.
                    Object markerSet = markerSets.get(MARKER_SET_ID);
                    if (markerSet != null) {
                        java.lang.reflect.Method getMarkersMethod = markerSet.getClass().getMethod("getMarkers");
                        @SuppressWarnings("unchecked")
                        Map<String, Object> markers = (Map<String, Object>) getMarkersMethod.invoke(markerSet);
                        // Uses the same "claim_" plus id key that createClaimShape stores.
                        markers.remove("claim_" + claimId);
                    }
                }
            }
        } catch (Exception e) {
            // The first failure ends the whole scan, so later worlds and maps keep their marker.
            plugin.getLogger().log(Level.WARNING, "Error removing BlueMap marker: " + e.getMessage());
        }
    }
    
    /**
     * Erstellt das Popup-Label für einen Claim.
     */
    private String buildLabel(Claim claim) {
        // The label is the claim name, prefixed with "[Admin] " for admin claims. Unnamed claims
        // fall back to the owner's name.
        StringBuilder sb = new StringBuilder();
        
        if (claim.isAdminClaim()) {
            // An admin claim named Spawn becomes "[Admin] Spawn".
            sb.append("[Admin] ");
        }
        
        String name = claim.getClaimName();
        // A null or empty name uses the owner. For example, an owner named Steve gives "Steve's
        // Claim".
        if (name != null && !name.isEmpty()) {
            sb.append(name);
        } else {
            sb.append(claim.getOwnerName()).append("'s Claim");
        }
        
        return sb.toString();
    }
    
    /**
     * Aufräumen beim Plugin-Stop.
     */
    public void shutdown() {
        // Clears only local state. Markers already placed in BlueMap's sets stay there, and the
        // repeating task keeps running but skips its work because enabled is false.
        claimMarkers.clear();
        enabled = false;
    }
}
