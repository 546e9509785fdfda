/*
 * Counts each online player's session time in seconds with a one-second main-thread timer, and
 * grants claim blocks every configured number of minutes up to a cap. Two maps hold the state: the
 * session seconds and the session second of the last reward. onPlayerJoin resets both for a player
 * and onPlayerQuit writes the session to the database before removing them. stop saves every
 * online player's session and clears the maps. start must run before any time is counted.
 */
package de.jalvinix.claims.managers;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.utils.ClaimVisualizer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class PlaytimeTracker {
    private final HorizonsClaims plugin;
    private final ConfigManager config;
    private final DatabaseManager database;
    private final ClaimVisualizer visualizer;
    
    // Tracking für aktive Spieler
    private final Map<UUID, Long> sessionPlaytime = new HashMap<>(); // Gesamte Session-Zeit
    /**
     * The session second at which the last reward was given, in the same unit as sessionPlaytime;
     * 0 means no reward yet this session.
     */
    private final Map<UUID, Long> lastRewardTime = new HashMap<>(); // Letzte Belohnung
    
    private BukkitTask trackingTask;

    public PlaytimeTracker(HorizonsClaims plugin, ClaimVisualizer visualizer) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.database = plugin.getDatabaseManager();
        this.visualizer = visualizer;
    }

    /**
     * Startet Playtime-Tracking
     */
    public void start() {
        // Jede Sekunde prüfen
        trackingTask = new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    trackPlayer(player);
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
        
        plugin.getLogger().info("Playtime tracker started.");
    }

    /**
     * Stoppt Playtime-Tracking
     */
    public void stop() {
        if (trackingTask != null) {
            trackingTask.cancel();
            trackingTask = null;
        }
        
        // Speichere alle aktiven Sessions
        for (Player player : Bukkit.getOnlinePlayers()) {
            savePlayerSession(player);
        }
        
        sessionPlaytime.clear();
        lastRewardTime.clear();
    }

    /**
     * Trackt einen Spieler (wird jede Sekunde aufgerufen)
     */
    private void trackPlayer(Player player) {
        UUID uuid = player.getUniqueId();
        
        // Session-Zeit erhöhen
        long currentTime = sessionPlaytime.getOrDefault(uuid, 0L) + 1;
        sessionPlaytime.put(uuid, currentTime);
        
        // Prüfe ob Belohnung fällig
        int minutesPerReward = config.getClaimBlocksRewardInterval();
        int blocksPerReward = config.getClaimBlocksPerInterval();
        int maxClaimBlocks = config.getMaxAccruedClaimBlocks();
        
        // Wenn Belohnungen deaktiviert (Intervall oder Blockanzahl <= 0)
        if (minutesPerReward <= 0 || blocksPerReward <= 0) {
            return;
        }
        
        // With a 10-minute interval this is 600 seconds; from lastReward 0 the first reward comes
        // at session second 600, the next at 1200.
        long secondsPerReward = minutesPerReward * 60L;
        long lastReward = lastRewardTime.getOrDefault(uuid, 0L);
        long timeSinceReward = currentTime - lastReward;
        
        if (timeSinceReward >= secondsPerReward) {
            int currentBlocks = database.getClaimBlocks(uuid);
            
            // Prüfe Maximum
            if (currentBlocks < maxClaimBlocks) {
                // With 990 blocks, 50 per reward and a cap of 1000, newBlocks is 1000 and only 10
                // are awarded.
                int newBlocks = Math.min(currentBlocks + blocksPerReward, maxClaimBlocks);
                int awarded = newBlocks - currentBlocks;

                database.addClaimBlocks(uuid, awarded);
                lastRewardTime.put(uuid, currentTime);
                
                // Nachricht an Spieler
                player.sendMessage(config.getMessage("claimblocks.earned",
                        "{amount}", String.valueOf(awarded),
                        "{total}", String.valueOf(newBlocks)));
                
                // Sound
                visualizer.playClaimBlockEarnedSound(player);
            }
        }
    }

    /**
     * Initialisiert Tracking für einen Spieler
     */
    public void onPlayerJoin(Player player) {
        UUID uuid = player.getUniqueId();
        // A rejoining player starts from zero, so any partial interval from an earlier session
        // does not count toward the next reward.
        sessionPlaytime.put(uuid, 0L);
        lastRewardTime.put(uuid, 0L);

        database.updatePlayer(uuid, player.getName());
    }

    /**
     * Speichert Playtime-Session bei Logout
     */
    public void onPlayerQuit(Player player) {
        // Saved before the entries are removed; a session of 0 seconds is not written.
        savePlayerSession(player);
        sessionPlaytime.remove(player.getUniqueId());
        lastRewardTime.remove(player.getUniqueId());
    }

    /**
     * Speichert Playtime-Session in Datenbank
     */
    private void savePlayerSession(Player player) {
        Long playtime = sessionPlaytime.get(player.getUniqueId());
        if (playtime != null && playtime > 0) {
            database.addPlaytime(player.getUniqueId(), playtime);
        }
    }

    /**
     * Holt Session-Playtime eines Spielers
     * 
     * @param playerUUID Spieler-UUID
     * @return Playtime in Sekunden
     */
    public long getSessionPlaytime(UUID playerUUID) {
        return sessionPlaytime.getOrDefault(playerUUID, 0L);
    }

    /**
     * Formatiert Sekunden zu lesbarem Text
     * 
     * @param seconds Sekunden
     * @return Formatierter String
     */
    public String formatPlaytime(long seconds) {
        // 3725 seconds gives "1h 2m 5s", 3600 gives "1h 0m 0s" and 59 gives "59s".
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        if (hours > 0) {
            return String.format("%dh %dm %ds", hours, minutes, secs);
        } else if (minutes > 0) {
            return String.format("%dm %ds", minutes, secs);
        } else {
            return String.format("%ds", secs);
        }
    }
}
