package de.jalvinix.claims.managers;

import de.jalvinix.claims.HorizonsClaims;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Verwaltet alle Konfigurationsdateien (config.yml, messages_XX.yml, gui_XX.yml)
 * Mit Support für mehrere Sprachen
 */
public class ConfigManager {

    private final HorizonsClaims plugin;
    private FileConfiguration config;
    private FileConfiguration messages;
    private FileConfiguration gui;
    private String currentLanguage;

    // Cache für häufig benötigte Werte
    private Map<String, Object> cache = new HashMap<>();

    /**
     * Loads everything at once, so the plugin's data folder and bundled resources must be
     * available at construction time.
     */
    public ConfigManager(HorizonsClaims plugin) {
        this.plugin = plugin;
        loadConfigs();
    }

    /**
     * Lädt alle Konfigurationsdateien
     */
    public void loadConfigs() {
        // Stelle sicher, dass config.yml existiert mit korrekten Defaults
        plugin.saveDefaultConfig();

        // WICHTIG: reloadConfig() lädt von Disk neu - verwende plugin.getConfig() direkt
        plugin.reloadConfig();
        // reloadConfig replaces the plugin's config object, so the reference is taken afterwards;
        // one taken earlier would keep reading the previous values.
        config = plugin.getConfig();

        // Lade Sprache aus config
        currentLanguage = config.getString("language", "de_DE");

        // WICHTIG: config.yml wird NICHT überschrieben - Benutzer-Änderungen bleiben erhalten!

        // Extrahiere und lade Sprachdateien
        saveDefaultLanguageFiles();
        loadLanguageFiles();

        // Cleared on every load so no entry outlives a reload.
        cache.clear();

        // Logs the configured language, which may differ from the files actually loaded after a
        // fallback.
        plugin.getLogger().info("Configuration loaded! Language: " + currentLanguage);
    }

    /**
     * Speichert Standard-Sprachdateien aus der JAR-Datei
     */
    private void saveDefaultLanguageFiles() {
        // Folder names match the resource folders in the JAR, which loadLanguageFiles reads from
        // again.
        File messagesDir = new File(plugin.getDataFolder(), "messages");
        File guiDir = new File(plugin.getDataFolder(), "gui");

        // Erstelle Verzeichnisse
        if (!messagesDir.exists()) {
            messagesDir.mkdirs();
        }
        if (!guiDir.exists()) {
            guiDir.mkdirs();
        }

        // Extrahiere alle unterstützten Sprachdateien
        String[] languages = {"de_DE", "en_US"};
        for (String lang : languages) {
            // Only these two languages are extracted. Any other language needs its files placed by
            // hand, or loading falls back to de_DE.
            extractResource("messages/messages_" + lang + ".yml", messagesDir);
            extractResource("gui/gui_" + lang + ".yml", guiDir);
        }
    }

    /**
     * Extrahiert eine einzelne Ressource aus der JAR
     */
    private void extractResource(String resourcePath, File targetDir) {
        // try-with-resources closes the stream also when copying fails.
        try (InputStream is = plugin.getResource(resourcePath)) {
            if (is != null) {
                // Keeps the last path segment. For example "messages/messages_en_US.yml" becomes
                // "messages_en_US.yml", saved in targetDir.
                String fileName = resourcePath.substring(resourcePath.lastIndexOf('/') + 1);
                File destination = new File(targetDir, fileName);
                // Existing files are never overwritten, so user edits survive. New keys reach them
                // only through mergeWithDefaults.
                if (!destination.exists()) {
                    Files.copy(is, destination.toPath());
                    plugin.getLogger().info("Extracted: " + resourcePath);
                }
            }
        } catch (IOException e) {
            // A failure is only logged, and the loop goes on with the next resource.
            plugin.getLogger().warning("Could not extract: " + resourcePath);
        }
    }

    /**
     * Lädt Sprachdateien basierend auf der konfigurierten Sprache
     */
    private void loadLanguageFiles() {
        File messagesDir = new File(plugin.getDataFolder(), "messages");
        File guiDir = new File(plugin.getDataFolder(), "gui");

        // Lade messages
        File messagesFile = new File(messagesDir, "messages_" + currentLanguage + ".yml");
        if (messagesFile.exists()) {
            messages = YamlConfiguration.loadConfiguration(messagesFile);

            // Merge mit Standard-Datei aus JAR
            int added = mergeWithDefaults(messagesFile, "messages/messages_" + currentLanguage + ".yml", messages);
            if (added > 0) {
                plugin.getLogger().info("Added " + added + " new entries to messages_" + currentLanguage + ".yml");
            }

            plugin.getLogger().info("Loaded: messages/messages_" + currentLanguage + ".yml");
        } else {
            // Fallback zu de_DE
            File fallback = new File(messagesDir, "messages_de_DE.yml");
            if (fallback.exists()) {
                messages = YamlConfiguration.loadConfiguration(fallback);
                plugin.getLogger().warning("Language '" + currentLanguage + "' not found, using de_DE");
            } else {
                // An empty configuration keeps messages non-null, so message getters return ""
                // instead of throwing.
                messages = new YamlConfiguration();
                plugin.getLogger().severe("No message files found!");
            }
        }

        // Lade gui
        File guiFile = new File(guiDir, "gui_" + currentLanguage + ".yml");
        if (guiFile.exists()) {
            gui = YamlConfiguration.loadConfiguration(guiFile);

            // Merge mit Standard-Datei aus JAR
            int added = mergeWithDefaults(guiFile, "gui/gui_" + currentLanguage + ".yml", gui);
            if (added > 0) {
                plugin.getLogger().info("Added " + added + " new entries to gui_" + currentLanguage + ".yml");
            }

            plugin.getLogger().info("Loaded: gui/gui_" + currentLanguage + ".yml");
        } else {
            // Fallback zu de_DE
            File fallback = new File(guiDir, "gui_de_DE.yml");
            if (fallback.exists()) {
                gui = YamlConfiguration.loadConfiguration(fallback);
                plugin.getLogger().warning("GUI language '" + currentLanguage + "' not found, using de_DE");
            } else {
                // An empty configuration keeps gui non-null, so GUI getters return their defaults.
                gui = new YamlConfiguration();
                plugin.getLogger().severe("No GUI files found!");
            }
        }

        // Merge auch config.yml mit Defaults aus JAR für neue Optionen
        mergeMainConfig();
    }

    /**
     * Merged eine Sprachdatei mit ihrer Standard-Version aus der JAR und fügt fehlende Keys hinzu
     * @param userFile Die Benutzer-Datei
     * @param resourcePath Pfad zur Standard-Ressource in der JAR
     * @param userConfig Die geladene Benutzer-Konfiguration
     * @return Anzahl der hinzugefügten Einträge
     */
    private int mergeWithDefaults(File userFile, String resourcePath, FileConfiguration userConfig) {
        InputStream defaultStream = null;
        try {
            defaultStream = plugin.getResource(resourcePath);
            if (defaultStream == null) {
                return 0;
            }

            // Lade die Standard-Konfiguration aus der JAR mit UTF-8 Encoding
            YamlConfiguration defaultConfig = new YamlConfiguration();
            try {
                // Explicit UTF-8 makes non-ASCII text in the bundled file read the same whatever
                // the platform's default charset is.
                defaultConfig.load(new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            } finally {
                // Stream explizit schließen nach dem Laden
                defaultStream.close();
                // Set to null so the outer finally does not close it again.
                defaultStream = null; // Verhindert doppeltes Schließen im finally
            }

            // Prüfe auf fehlende Einträge
            boolean debug = plugin.getConfig().getBoolean("debug", false);
            int addedCount = 0;

            // getKeys(true) lists every nested path, such as "a" and "a.b". Container sections are
            // skipped and only leaf values are compared, so a key missing inside a section the
            // user already has is still added. Copying at section level would skip it, because
            // contains("a") is already true.
            for (String key : defaultConfig.getKeys(true)) {
                // Überspringe Sektionen die nur Container sind
                if (defaultConfig.isConfigurationSection(key)) {
                    continue;
                }

                // Wenn der Key in der Benutzer-Config fehlt, füge ihn hinzu
                if (!userConfig.contains(key)) {
                    userConfig.set(key, defaultConfig.get(key));
                    addedCount++;

                    if (debug) {
                        plugin.getLogger().info("  + Adding new key: " + key);
                    }
                }
            }

            // Speichere die Datei nur wenn Änderungen vorgenommen wurden
            if (addedCount > 0) {
                // The file is written only when keys were added, so an unchanged file is never
                // touched.
                userConfig.save(userFile);
                plugin.getLogger().info("Added " + addedCount + " new entries to " + userFile.getName());
            }

            return addedCount;

        } catch (Exception e) {
            plugin.getLogger().warning("Could not merge config: " + resourcePath + " - " + e.getMessage());
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
            return 0;
        } finally {
            // Doppelte Absicherung: Stream nochmal schließen falls noch offen
            if (defaultStream != null) {
                try {
                    defaultStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Merged die config.yml mit der Standard-Version aus der JAR
     * So werden neue Optionen automatisch hinzugefügt
     */
    private void mergeMainConfig() {
        InputStream defaultStream = null;
        try {
            File configFile = new File(plugin.getDataFolder(), "config.yml");
            // Without a config.yml on disk nothing is merged. saveDefaultConfig in loadConfigs
            // normally creates it first.
            if (!configFile.exists()) {
                return;
            }

            defaultStream = plugin.getResource("config.yml");
            if (defaultStream == null) {
                return;
            }

            // Lade die Standard-Konfiguration aus der JAR mit UTF-8 Encoding
            YamlConfiguration defaultConfig = new YamlConfiguration();
            try {
                // Explicit UTF-8, for the same reason as in mergeWithDefaults.
                defaultConfig.load(new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            } finally {
                // Stream explizit schließen nach dem Laden
                defaultStream.close();
                // Set to null so the outer finally does not close it again.
                defaultStream = null; // Verhindert doppeltes Schließen im finally
            }

            // Prüfe auf fehlende Einträge
            boolean debug = config.getBoolean("debug", false);
            int addedCount = 0;

            for (String key : defaultConfig.getKeys(true)) {
                // Überspringe Sektionen die nur Container sind
                if (defaultConfig.isConfigurationSection(key)) {
                    continue;
                }

                // Wenn der Key in der Benutzer-Config fehlt, füge ihn hinzu
                if (!config.contains(key)) {
                    config.set(key, defaultConfig.get(key));
                    addedCount++;

                    if (debug) {
                        plugin.getLogger().info("  + Adding new config key: " + key);
                    }
                }
            }

            // WICHTIG: Speichere die config.yml nur wenn Änderungen vorgenommen wurden
            if (addedCount > 0) {
                // Requires config to be the same instance as plugin.getConfig(), which loadConfigs
                // sets up; only then does saveConfig write the added keys. The reload after saving
                // replaces that instance, so config is fetched again or it would keep reading the
                // old object.
                plugin.saveConfig();
                plugin.reloadConfig(); // Lade NEU von Disk
                config = plugin.getConfig(); // Hole frische Instanz nach reloadConfig()
                plugin.getLogger().info("Added " + addedCount + " new entries to config.yml");
            }

        } catch (Exception e) {
            plugin.getLogger().warning("Could not merge main config: " + e.getMessage());
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        } finally {
            // Doppelte Absicherung: Stream nochmal schließen falls noch offen
            if (defaultStream != null) {
                try {
                    defaultStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Gibt die aktuelle Sprache zurück
     */
    public String getCurrentLanguage() {
        // This is the configured language even when the de_DE files were loaded as a fallback.
        return currentLanguage;
    }

    /**
     * Lädt Konfigurationen neu
     */
    public void reload() {
        // Also re-reads the language, so a changed language setting takes effect here.
        loadConfigs();
    }

    // ===== ALLGEMEINE EINSTELLUNGEN =====

    /**
     * Prüft, ob Debug-Modus aktiviert ist
     */
    public boolean isDebugEnabled() {
        // All getters read config live, so file changes take effect only after reload().
        return config.getBoolean("debug", false);
    }

    // ===== GUI-SPEZIFISCHE METHODEN =====

    /**
     * Gibt die gui.yml Konfiguration zurück
     */
    public FileConfiguration getGuiConfig() {
        // This instance is replaced on every load, so a reference kept across reload() keeps the
        // old values.
        return gui;
    }

    /**
     * Lädt einen String aus gui.yml
     */
    public String getGuiString(String path) {
        // A missing key gives "" after colorize.
        return colorize(gui.getString(path, ""));
    }

    public String getGuiString(String path, String def) {
        return colorize(gui.getString(path, def));
    }

    /**
     * Lädt Lore aus gui.yml
     */
    public java.util.List<String> getGuiLore(String path) {
        // A missing path gives an empty list. Each line is colorized separately.
        return gui.getStringList(path).stream()
                .map(this::colorize)
                .collect(java.util.stream.Collectors.toList());
    }

    /**
     * Lädt Material aus gui.yml
     */
    public Material getGuiMaterial(String path, Material def) {
        // def must not be null, because its name is the default string. Upper-casing lets
        // lower-case names in the file match.
        String materialName = gui.getString(path, def.name());
        try {
            return Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid material in gui.yml: " + materialName + " at " + path);
            return def;
        }
    }

    /**
     * Lädt Material-String aus gui.yml (für dynamische Materialien)
     */
    public String getGuiMaterialString(String path, String def) {
        // Returned raw, without the validation getGuiMaterial does.
        return gui.getString(path, def);
    }

    /**
     * Lädt eine Section aus gui.yml
     */
    public org.bukkit.configuration.ConfigurationSection getGuiSection(String path) {
        // Null when the path is missing or not a section.
        return gui.getConfigurationSection(path);
    }

    /**
     * Lädt Slot-Nummer aus gui.yml
     */
    public int getGuiSlot(String path, int def) {
        return gui.getInt(path, def);
    }

    /**
     * Gibt einen Integer-Wert aus gui.yml zurück
     */
    public int getGuiInt(String path, int def) {
        return gui.getInt(path, def);
    }

    /**
     * Lädt GUI-Inventar-Größe
     */
    public int getGuiSize(String path, int def) {
        int size = gui.getInt(path, def);
        if (size % 9 != 0) {
            // Rounds up to the next multiple of 9. For example 20 becomes (2 + 1) * 9 = 27. A
            // negative value such as -5 becomes 9, because -5 / 9 is 0.
            size = (size / 9 + 1) * 9;
        }
        // Clamped to 9..54. For example 60 rounds to 63 and ends as 54, and 0 ends as 9.
        return Math.min(54, Math.max(9, size));
    }

    /**
     * Lädt alle Schlüssel einer Section mit bestimmtem Präfix
     */
    public java.util.List<String> getGuiKeys(String path, String prefix) {
        java.util.List<String> keys = new java.util.ArrayList<>();
        // A missing path, or one that is not a section, gives an empty list, never null.
        if (!gui.isConfigurationSection(path)) {
            return keys;
        }

        // Only direct children are checked, and the prefix match is case-sensitive.
        for (String key : gui.getConfigurationSection(path).getKeys(false)) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    // ===== ECONOMY-EINSTELLUNGEN =====

    public int getEconomyMaxTotalBlocks() {
        return config.getInt("economy.max-total-blocks", 0);
    }

    public int getEconomyConfirmThreshold() {
        return config.getInt("economy.confirm-threshold", 0);
    }

    // ===== DATENBANK-EINSTELLUNGEN =====

    public String getDatabaseType() {
        // Upper-cased so "sqlite" and "mysql" also match. Any other value makes both isSQLite and
        // isMySQL false.
        return config.getString("database.type", "SQLITE").toUpperCase();
    }

    public boolean isSQLite() {
        return getDatabaseType().equals("SQLITE");
    }

    public boolean isMySQL() {
        return getDatabaseType().equals("MYSQL");
    }

    public String getSQLiteFile() {
        return config.getString("database.sqlite.file", "claims.db");
    }

    public String getDatabaseHost() {
        return config.getString("database.mysql.host", "localhost");
    }

    public int getDatabasePort() {
        return config.getInt("database.mysql.port", 3306);
    }

    public String getDatabaseName() {
        return config.getString("database.mysql.database", "horizons_claims");
    }

    public String getDatabaseUsername() {
        return config.getString("database.mysql.username", "root");
    }

    public String getDatabasePassword() {
        return config.getString("database.mysql.password", "password");
    }

    public String getTablePrefix() {
        return config.getString("database.table-prefix", "hc_");
    }

    // Pool-Einstellungen
    public int getPoolMaxSize() {
        return config.getInt("database.pool.maximum-pool-size", 10);
    }

    public int getPoolMinIdle() {
        return config.getInt("database.pool.minimum-idle", 2);
    }

    public long getPoolConnectionTimeout() {
        return config.getLong("database.pool.connection-timeout", 30000);
    }

    public long getPoolIdleTimeout() {
        return config.getLong("database.pool.idle-timeout", 600000);
    }

    public long getPoolMaxLifetime() {
        return config.getLong("database.pool.max-lifetime", 1800000);
    }

    // ===== CLAIM-EINSTELLUNGEN =====

    public int getMinClaimWidth() {
        return config.getInt("claims.min-size.width", 5);
    }

    public int getMinClaimLength() {
        return config.getInt("claims.min-size.length", 5);
    }

    public int getMaxClaimWidth() {
        return config.getInt("claims.max-size.width", 500);
    }

    public int getMaxClaimLength() {
        return config.getInt("claims.max-size.length", 500);
    }

    public int getMaxClaimsPerPlayer() {
        return config.getInt("claims.max-claims-per-player", 5);
    }

    // ===== SUBCLAIM-EINSTELLUNGEN =====

    public int getMinSubclaimSize() {
        return config.getInt("subclaims.min-size", 3);
    }

    public int getMaxSubclaimsPerClaim() {
        return config.getInt("subclaims.max-per-claim", 20);
    }

    public boolean isSubclaimEnterLeaveMessages() {
        return config.getBoolean("subclaims.enter-leave-messages", true);
    }

    public boolean isSubclaimAutoVisualize() {
        return config.getBoolean("subclaims.auto-visualize", true);
    }

    public boolean isSubclaimIndependentFlags() {
        return config.getBoolean("subclaims.independent-flags", true);
    }

    // ===== CLAIM-BLÖCKE =====

    public int getStartingClaimBlocks() {
        return config.getInt("claims.starting-claim-blocks", 1000);
    }

    public int getClaimBlocksPerHour() {
        return config.getInt("claims.claim-blocks-per-hour", 100);
    }

    public int getMaxAccruedClaimBlocks() {
        return config.getInt("claims.max-accrued-claim-blocks", 50000);
    }

    public int getClaimBlocksRewardInterval() {
        return config.getInt("claims.reward-interval-minutes", 30);
    }

    public int getClaimBlocksPerInterval() {
        return config.getInt("claims.claim-blocks-per-reward", 50);
    }

    public boolean isClaimBlocksEnabled() {
        return config.getBoolean("claims.claim-blocks-enabled", true);
    }

    /**
     * Gibt die Kosten pro Claim-Block zurück
     */
    public int getClaimBlockCost() {
        return config.getInt("claims.blocks-cost-per-block", 1);
    }

    public double getRefundPercentage() {
        // Read as a double with default 0.8, unlike expiration.refund-percentage, which is read as
        // an int with default 50.
        return config.getDouble("claims.refund-percentage", 0.8);
    }

    // ===== NACHRICHTEN-EINSTELLUNGEN =====

    public boolean isEnterLeaveMessagesEnabled() {
        return config.getBoolean("claims.enter-leave-messages", true);
    }

    public boolean isSubclaimMessagesEnabled() {
        // Reads the same key as isSubclaimEnterLeaveMessages, so both always return the same
        // value.
        return config.getBoolean("subclaims.enter-leave-messages", true);
    }

    public boolean isSubclaimVisualizationEnabled() {
        // Reads the same key as isSubclaimAutoVisualize, so both always return the same value.
        return config.getBoolean("subclaims.auto-visualize", true);
    }

    public String getEnterLeaveMessageType() {
        return config.getString("claims.enter-leave-type", "title");
    }

    public int getTitleFadeIn() {
        return config.getInt("claims.title-fade-in", 10);
    }

    public int getTitleStay() {
        return config.getInt("claims.title-stay", 40);
    }

    public int getTitleFadeOut() {
        return config.getInt("claims.title-fade-out", 10);
    }

    // ===== TELEPORT-EINSTELLUNGEN =====

    public int getTeleportWarmup() {
        return config.getInt("claims.teleport-warmup", 3);
    }

    public int getNearbyClaimsRadius() {
        return config.getInt("claims.nearby-search-radius", 50);
    }

    // ===== VISUALISIERUNG-EINSTELLUNGEN =====

    public int getGlowstoneInterval() {
        return config.getInt("visualization.glowstone-interval", 5);
    }

    // ===== WORLDGUARD-INTEGRATION =====

    public boolean isWorldGuardProtectionEnabled() {
        return config.getBoolean("protection.worldguard-regions", true);
    }

    // ===== WELT-EINSTELLUNGEN =====

    public java.util.List<String> getDisabledWorlds() {
        // Empty list when the key is unset.
        return config.getStringList("claims.disabled-worlds");
    }

    public boolean isWorldDisabled(String worldName) {
        // Exact, case-sensitive match against the world name.
        return getDisabledWorlds().contains(worldName);
    }

    // ===== CLAIM TOOL EINSTELLUNGEN =====

    public Material getClaimToolMaterial() {
        String materialName = config.getString("claim-tool.material", "GOLDEN_SHOVEL");
        try {
            // Upper-cased so lower-case names work. An unknown name logs a warning on every call.
            return Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid claim tool material: " + materialName + ". Using GOLDEN_SHOVEL.");
            return Material.GOLDEN_SHOVEL;
        }
    }

    public String getClaimToolName() {
        return colorize(config.getString("claim-tool.name", "&6&lClaim Tool"));
    }

    public java.util.List<String> getClaimToolLore() {
        return config.getStringList("claim-tool.lore").stream()
                .map(this::colorize)
                .collect(java.util.stream.Collectors.toList());
    }

    public boolean isClaimToolGlowing() {
        return config.getBoolean("claim-tool.glowing", true);
    }

    public int getToolCooldown() {
        return config.getInt("claim-tool.cooldown", 60);
    }

    // ===== SUBCLAIM TOOL EINSTELLUNGEN =====

    public Material getSubclaimToolMaterial() {
        String materialName = config.getString("subclaim-tool.material", "GOLDEN_SHOVEL");
        try {
            // Upper-cased so lower-case names work. An unknown name logs a warning on every call.
            return Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid subclaim tool material: " + materialName + ". Using GOLDEN_SHOVEL.");
            return Material.GOLDEN_SHOVEL;
        }
    }

    public String getSubclaimToolName() {
        return colorize(config.getString("subclaim-tool.name", "&d&lSubclaim Tool"));
    }

    public java.util.List<String> getSubclaimToolLore() {
        return config.getStringList("subclaim-tool.lore").stream()
                .map(this::colorize)
                .collect(java.util.stream.Collectors.toList());
    }

    public boolean isSubclaimToolGlowing() {
        return config.getBoolean("subclaim-tool.glowing", true);
    }

    // ===== PROTECTION-EINSTELLUNGEN =====

    public boolean isProtectionEnabled(String type) {
        // The type is appended to "protection.", so "pvp" reads "protection.pvp". An unset key
        // counts as enabled.
        return config.getBoolean("protection." + type, true);
    }

    public boolean isBlockBreakProtected() {
        return isProtectionEnabled("block-break");
    }

    public boolean isBlockPlaceProtected() {
        return isProtectionEnabled("block-place");
    }

    public boolean isContainerAccessProtected() {
        return isProtectionEnabled("container-access");
    }

    public boolean isEntityInteractProtected() {
        return isProtectionEnabled("entity-interact");
    }

    public boolean isEntityDamageProtected() {
        return isProtectionEnabled("entity-damage");
    }

    public boolean isPvpProtected() {
        return isProtectionEnabled("pvp");
    }

    public boolean isExplosionProtected() {
        return isProtectionEnabled("explosions");
    }

    public boolean isFireSpreadProtected() {
        return isProtectionEnabled("fire-spread");
    }

    public boolean isPistonProtected() {
        return isProtectionEnabled("piston-protection");
    }

    public int getDenyMessageCooldown() {
        return config.getInt("protection.deny-message-cooldown", 1000);
    }

    // ===== NPC EINSTELLUNGEN =====

    /**
     * Prüft ob das NPC-System aktiviert ist
     */
    public boolean isNpcSystemEnabled() {
        return config.getBoolean("claim-npc.enabled", true);
    }

    /**
     * Gibt zurück ob NPCs standardmäßig aktiviert sind
     */
    public boolean isNpcDefaultEnabled() {
        return config.getBoolean("claim-npc.default-enabled-per-claim", true);
    }

    /**
     * Gibt den Standard-Namen für NPCs zurück
     */
    public String getDefaultNpcName() {
        return config.getString("claim-npc.default-name", "&6Claim-Verwaltung");
    }

    /**
     * Gibt den Standard-Entity-Type für NPCs zurück
     */
    public String getDefaultNpcEntityType() {
        return config.getString("claim-npc.default-entity-type", "PLAYER");
    }

    /**
     * Gibt den Standard-Skin für NPCs zurück (für PLAYER-Entity)
     */
    public String getDefaultNpcSkin() {
        return config.getString("claim-npc.default-skin", "MHF_Chest");
    }

    /**
     * Prüft ob NPCs den Spieler anschauen sollen
     */
    public boolean isNpcLookAtPlayersEnabled() {
        return config.getBoolean("claim-npc.look-at-players", true);
    }

    /**
     * Gibt die Look-Range für NPCs zurück
     */
    public int getNpcLookRange() {
        return config.getInt("claim-npc.look-range", 10);
    }

    // ===== VISUALISIERUNG (PARTIKEL) =====

    /**
     * Prüft ob die Partikel-Visualisierung aktiviert ist
     */
    public boolean isVisualizationEnabled() {
        return config.getBoolean("visualization.enabled", true);
    }

    /**
     * Gibt den Corner-Partikel-Typ zurück
     */
    public String getVisualizationCornerParticle() {
        return config.getString("visualization.corner-particle", "FLAME");
    }

    /**
     * Gibt den Edge-Partikel-Typ zurück
     */
    public String getVisualizationEdgeParticle() {
        return config.getString("visualization.edge-particle", "DUST");
    }

    /**
     * Gibt die Dauer der Partikel-Visualisierung in Sekunden zurück
     */
    public int getVisualizationDuration() {
        return config.getInt("visualization.duration-seconds", 10);
    }


    // ===== GLOW ENTITY VISUALISIERUNG =====

    /**
     * Prüft ob Glow Entity Visualisierung aktiviert ist (leuchtende Entities)
     */
    public boolean isGlowVisualizationEnabled() {
        return config.getBoolean("visualization.glow-entities.enabled", true);
    }

    /**
     * Gibt das Update-Interval zurück
     */
    public int getGlowEntityInterval() {
        return config.getInt("visualization.glow-entities.interval", 10);
    }

    /**
     * Gibt die Skalierung der Glow-Entities zurück
     */
    public float getGlowEntityScale() {
        // Read as a double and narrowed to float.
        return (float) config.getDouble("visualization.glow-entities.scale", 0.6);
    }

    /**
     * Gibt die View-Range der Glow-Entities zurück
     */
    public float getGlowEntityViewRange() {
        return (float) config.getDouble("visualization.glow-entities.view-range", 1.5);
    }

    // ===== DYNMAP-INTEGRATION =====

    /**
     * Prüft ob Dynmap-Integration aktiviert ist
     */
    public boolean isDynmapEnabled() {
        return config.getBoolean("dynmap.enabled", true);
    }

    /**
     * Prüft ob Labels auf der Karte angezeigt werden sollen
     */
    public boolean isDynmapShowLabels() {
        return config.getBoolean("dynmap.show-labels", true);
    }

    /**
     * Gibt die Füll-Transparenz zurück
     */
    public double getDynmapFillOpacity() {
        return config.getDouble("dynmap.fill-opacity", 0.35);
    }

    /**
     * Gibt das Update-Interval zurück
     */
    public int getDynmapUpdateInterval() {
        return config.getInt("dynmap.update-interval", 300);
    }

    // ===== BLUEMAP-INTEGRATION =====

    /**
     * Prüft ob BlueMap-Integration aktiviert ist
     */
    public boolean isBlueMapEnabled() {
        return config.getBoolean("bluemap.enabled", true);
    }

    /**
     * Gibt das Update-Interval zurück
     */
    public int getBlueMapUpdateInterval() {
        return config.getInt("bluemap.update-interval", 300);
    }

    /**
     * Gibt die Füll-Transparenz zurück
     */
    public double getBlueMapFillOpacity() {
        return config.getDouble("bluemap.fill-opacity", 0.35);
    }

    /**
     * Prüft ob Labels auf der Karte angezeigt werden sollen
     */
    public boolean isBlueMapShowLabels() {
        return config.getBoolean("bluemap.show-labels", true);
    }

    // ===== ECONOMY-INTEGRATION =====

    /**
     * Prüft ob die Economy-Integration aktiviert ist
     */
    public boolean isEconomyEnabled() {
        return config.getBoolean("economy.enabled", true);
    }

    // ===== EINZELNE KAUF-/VERKAUF-SYSTEME =====

    /**
     * Prüft ob das Kauf-System aktiviert ist
     */
    public boolean isEconomyBuyEnabled() {
        return config.getBoolean("economy.buy-enabled", true);
    }

    /**
     * Gibt den Kaufpreis pro Block zurück
     */
    public double getEconomyBuyPrice() {
        return config.getDouble("economy.buy-price-per-block", 10.0);
    }

    /**
     * Gibt die minimale Anzahl Blöcke zum Kaufen zurück
     */
    public int getEconomyBuyMinimum() {
        return config.getInt("economy.buy-minimum", 10);
    }

    /**
     * Gibt die maximale Anzahl Blöcke zum Kaufen zurück
     */
    public int getEconomyBuyMaximum() {
        return config.getInt("economy.buy-maximum", 1000);
    }

    /**
     * Prüft ob das Verkaufs-System aktiviert ist
     */
    public boolean isEconomySellEnabled() {
        return config.getBoolean("economy.sell-enabled", true);
    }

    /**
     * Gibt den Verkaufspreis pro Block zurück
     */
    public double getEconomySellPrice() {
        return config.getDouble("economy.sell-price-per-block", 5.0);
    }

    /**
     * Gibt die minimale Anzahl Blöcke zum Verkaufen zurück
     */
    public int getEconomySellMinimum() {
        return config.getInt("economy.sell-minimum", 10);
    }

    /**
     * Gibt die maximale Anzahl Blöcke zum Verkaufen zurück
     */
    public int getEconomySellMaximum() {
        return config.getInt("economy.sell-maximum", 1000);
    }

    /**
     * Gibt den Befehl zum Kaufen von Blöcken zurück
     */
    public String getEconomyBuyCommand() {
        return config.getString("economy.buy-command", "claimblockbuy");
    }

    /**
     * Gibt den Befehl zum Verkaufen von Blöcken zurück
     */
    public String getEconomySellCommand() {
        return config.getString("economy.sell-command", "claimblocksell");
    }

    /**
     * Gibt den Befehl zum Shop zurück
     */
    public String getEconomyShopCommand() {
        return config.getString("economy.shop-command", "claimblockshop");
    }

    // ===== CLAIM EXPIRATION =====

    public boolean isExpirationEnabled() {
        return config.getBoolean("expiration.enabled", false);
    }

    public int getExpirationDays() {
        return config.getInt("expiration.days-until-expiration", 90);
    }

    public int getExpirationProtectionDays() {
        return config.getInt("expiration.new-player-protection-days", 30);
    }

    public int getExpirationMinClaimSize() {
        return config.getInt("expiration.min-claim-size-for-expiration", 0);
    }

    public boolean isExpirationDeleteAdminClaims() {
        return config.getBoolean("expiration.delete-admin-claims", false);
    }

    public boolean isExpirationRefundBlocks() {
        return config.getBoolean("expiration.refund-blocks-on-expiration", true);
    }

    public int getExpirationRefundPercent() {
        // Read as an int with default 50, unlike claims.refund-percentage, which is a double with
        // default 0.8.
        return config.getInt("expiration.refund-percentage", 50);
    }

    public boolean isExpirationNotifyOnExpire() {
        return config.getBoolean("expiration.notify-on-expiration", true);
    }

    public int getExpirationCheckInterval() {
        return config.getInt("expiration.check-interval-minutes", 60);
    }

    public boolean isExpirationLogEnabled() {
        return config.getBoolean("expiration.log-expirations", true);
    }

    // ===== PLACEHOLDERAPI-INTEGRATION =====

    /**
     * Prüft ob PlaceholderAPI-Integration aktiviert ist
     */
    public boolean isPlaceholderAPIEnabled() {
        return config.getBoolean("placeholderapi.enabled", true);
    }

    // ===== NACHRICHTEN-METHODEN =====

    /**
     * Lädt eine Nachricht mit Präfix
     */
    public String getMessage(String path) {
        // Verwende nur messages.yml
        String message = messages.getString(path, null);

        // Wenn Key nicht existiert, gib leeren String zurück (NO-OP)
        if (message == null || message.isEmpty()) {
            // A missing or empty key gives "" with no prefix, so setting a message to empty in the
            // file turns it off.
            return "";
        }

        // A missing prefix key falls back to this default. Prefix and message are colorized
        // together.
        String prefix = messages.getString("prefix", "&8[&6Claims&8] &7");
        return colorize(prefix + message);
    }

    /**
     * Lädt eine Nachricht ohne Präfix
     */
    public String getMessageNoPrefix(String path) {
        // Verwende nur messages.yml
        String message = messages.getString(path, null);

        // Wenn Key nicht existiert, gib leeren String zurück (NO-OP)
        if (message == null || message.isEmpty()) {
            // A missing or empty key gives "", so an empty message in the file turns it off.
            return "";
        }
        return colorize(message);
    }

    /**
     * Lädt eine Nachricht ohne Präfix mit Platzhaltern
     */
    public String getMessageNoPrefix(String path, Object... replacements) {
        // With no varargs this call resolves to the fixed-arity getMessageNoPrefix(String), not
        // back to this method. The result is already colorized and never null.
        String message = getMessageNoPrefix(path);

        // Wenn Key nicht existiert, gib leeren String zurück
        if (message == null || message.isEmpty()) {
            return "";
        }

        // Replacements come in pairs of search text and value. For example ("%count%", 5) replaces
        // every "%count%" with "5". A trailing unpaired element is ignored. Pairs apply in order,
        // so a later key can also match text inserted by an earlier value.
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace(String.valueOf(replacements[i]), String.valueOf(replacements[i + 1]));
            }
        }
        return message;
    }

    /**
     * Lädt eine Nachricht mit Platzhaltern und Präfix
     */
    public String getMessage(String path, Object... replacements) {
        String message = getMessage(path);

        // Wenn Key nicht existiert, gib leeren String zurück
        if (message == null || message.isEmpty()) {
            return "";
        }

        // Values are inserted after getMessage has colorized the text, so they are not passed
        // through colorize. The prefix is part of the text here, so its placeholders are replaced
        // too.
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace(String.valueOf(replacements[i]), String.valueOf(replacements[i + 1]));
            }
        }
        return message;
    }

    /**
     * Lädt eine Nachricht mit Player-spezifischen Platzhaltern und Präfix
     */
    public String getMessage(Player player, String path, Object... replacements) {
        // Verwende nur messages.yml
        String message = messages.getString(path, null);

        // Wenn Key nicht existiert, gib leeren String zurück
        if (message == null || message.isEmpty()) {
            return "";
        }

        String prefix = messages.getString("prefix", "&8[&6Claims&8] &7");
        // The prefix is joined before the replacements, so placeholder keys inside the prefix are
        // replaced as well. Color translation and player placeholders run last, over the whole
        // text.
        message = prefix + message;

        // Primäre Platzhalter
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace(String.valueOf(replacements[i]), String.valueOf(replacements[i + 1]));
            }
        }

        // Player-Platzhalter & PlaceholderAPI
        return de.jalvinix.claims.utils.ColorUtils.translateWithPlaceholders(message, player);
    }

    /**
     * Lädt eine Nachricht mit Player-spezifischen Platzhaltern OHNE Präfix
     */
    public String getMessageNoPrefix(Player player, String path, Object... replacements) {
        // Verwende nur messages.yml
        String message = messages.getString(path, null);

        // Wenn Key nicht existiert, gib leeren String zurück
        if (message == null || message.isEmpty()) {
            return "";
        }

        // Primäre Platzhalter
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace(String.valueOf(replacements[i]), String.valueOf(replacements[i + 1]));
            }
        }

        // Player-Platzhalter & PlaceholderAPI
        return de.jalvinix.claims.utils.ColorUtils.translateWithPlaceholders(message, player);
    }

    /**
     * Sendet eine Nachricht an einen Spieler (NO-OP wenn leer)
     * Nutzung: ConfigManager.sendMessage(player, configManager.getMessage("key"))
     */
    public static void sendMessage(Player player, String message) {
        // Empty or null text is dropped, which pairs with the "" the message getters return for
        // missing keys. A null player is skipped too.
        if (message != null && !message.isEmpty() && player != null) {
            player.sendMessage(message);
        }
    }

    /**
     * Prüft ob ein Message-Key existiert
     * @param path Der Message-Pfad
     * @return true wenn die Nachricht existiert, false sonst
     */
    public boolean isMessageEnabled(String path) {
        String message = messages.getString(path, null);
        // Uses the same rule as the message getters: null or empty counts as absent.
        return message != null && !message.isEmpty();
    }

    /**
     * Gibt den Prefix zurück
     */
    public String getPrefix() {
        return colorize(messages.getString("prefix", "&8[&6Claims&8] &7"));
    }

    // ===== HILFSMETHODEN =====

    /**
     * Konvertiert Farbcodes mit ColorUtils
     */
    private String colorize(String text) {
        // Null becomes "" so callers never receive null from colorize.
        if (text == null) return "";
        return de.jalvinix.claims.utils.ColorUtils.translate(text);
    }

    // ===== PVP TOGGLE =====

    public boolean isPvPToggleEnabled() {
        return config.getBoolean("pvp-toggle.enabled", true);
    }

    public boolean isPvPEnabledByDefault() {
        return config.getBoolean("pvp-toggle.default-enabled", true);
    }

    // ===== PLAYER FEATURES =====

    public boolean isLoginMessagesEnabled() {
        return config.getBoolean("player-features.login-messages", true);
    }

    public boolean isRespawnInClaimEnabled() {
        return config.getBoolean("player-features.respawn-in-claim", true);
    }

    public boolean isAntiClaimCampingEnabled() {
        return config.getBoolean("player-features.anti-claim-camping.enabled", true);
    }

    public int getAntiClaimCampingDistance() {
        return config.getInt("player-features.anti-claim-camping.min-distance", 5);
    }
}
