/*
 * Entry point of the Bukkit plugin. onEnable builds every manager, hook and GUI, then connects to
 * the database and stops early if that fails; otherwise it loads claims, starts the background
 * trackers, and registers listeners and commands, some only when config flags allow. onDisable
 * tears the same objects down and saves claims before the database disconnects. A static instance
 * and one getter per field give the rest of the plugin access to these shared services.
 */
package de.jalvinix.claims;

import de.jalvinix.claims.commands.ClaimAdminCommand;
import de.jalvinix.claims.commands.ClaimCommand;
import de.jalvinix.claims.commands.EconomyCommands;
import de.jalvinix.claims.commands.ShortcutCommands;
import de.jalvinix.claims.economy.EconomyManager;
import de.jalvinix.claims.gui.ClaimBlockShopGUI;
import de.jalvinix.claims.gui.ClaimGUI;
import de.jalvinix.claims.hooks.BlueMapHook;
import de.jalvinix.claims.hooks.CitizensHook;
import de.jalvinix.claims.hooks.DynmapHook;
import de.jalvinix.claims.hooks.PlaceholderAPIHook;
import de.jalvinix.claims.hooks.VaultHook;
import de.jalvinix.claims.hooks.WorldGuardHook;
import org.bstats.bukkit.Metrics;
import de.jalvinix.claims.listeners.ClaimToolListener;
import de.jalvinix.claims.listeners.PlayerListener;
import de.jalvinix.claims.listeners.ProtectionListener;
import de.jalvinix.claims.managers.ClaimExpirationManager;
import de.jalvinix.claims.managers.ClaimFlyManager;
import de.jalvinix.claims.managers.ClaimManager;
import de.jalvinix.claims.managers.ConfigManager;
import de.jalvinix.claims.managers.CooldownManager;
import de.jalvinix.claims.managers.DatabaseManager;
import de.jalvinix.claims.managers.PlaytimeTracker;
import de.jalvinix.claims.managers.TeleportManager;
import de.jalvinix.claims.managers.WildernessManager;
import de.jalvinix.claims.utils.ClaimVisualizer;
import de.jalvinix.claims.utils.CustomItemSupport;
import de.jalvinix.claims.utils.GlowEntityManager;

import org.bukkit.plugin.java.JavaPlugin;

public class HorizonsClaims extends JavaPlugin {
    
    /**
     * Holds the running plugin for getInstance(); it is assigned as the first statement of
     * onEnable, so the constructors called after it can already reach it.
     */
    private static HorizonsClaims instance;
    
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private ClaimManager claimManager;
    private ClaimVisualizer visualizer;
    private GlowEntityManager glowEntityManager;
    private PlaytimeTracker playtimeTracker;
    private ClaimFlyManager claimFlyManager;
    private TeleportManager teleportManager;
    private ClaimExpirationManager expirationManager;
    private WildernessManager wildernessManager;
    private CooldownManager cooldownManager;
    private ClaimGUI claimGUI;
    private ClaimBlockShopGUI shopGUI;
    private WorldGuardHook worldGuardHook;
    private DynmapHook dynmapHook;
    private BlueMapHook blueMapHook;
    private VaultHook vaultHook;
    private CitizensHook citizensHook;
    private EconomyManager economyManager;
    
    @Override
    public void onEnable() {
        // Set before any manager is built so anything they call during construction sees a
        // non-null instance.
        instance = this;
        
        // Initialize managers
        configManager = new ConfigManager(this);
        // Constructed before connect() is called, so the connection is only attempted once every
        // other object below exists too.
        databaseManager = new DatabaseManager(this);
        // The visualizer must exist before ClaimManager and PlaytimeTracker because both receive
        // this same instance rather than looking it up.
        visualizer = new ClaimVisualizer(this);
        glowEntityManager = new GlowEntityManager(this);
        claimManager = new ClaimManager(this, visualizer);
        playtimeTracker = new PlaytimeTracker(this, visualizer);
        claimFlyManager = new ClaimFlyManager(this);
        teleportManager = new TeleportManager(this);
        expirationManager = new ClaimExpirationManager(this);
        wildernessManager = new WildernessManager(this);
        cooldownManager = new CooldownManager(this);
        claimGUI = new ClaimGUI(this);
        shopGUI = new ClaimBlockShopGUI(this);
        worldGuardHook = new WorldGuardHook(this);
        dynmapHook = new DynmapHook(this);
        blueMapHook = new BlueMapHook(this);
        vaultHook = new VaultHook(this);
        citizensHook = new CitizensHook(this);
        // Static initialisation rather than a field, so nothing here keeps a reference to it.
        CustomItemSupport.init(this);
        economyManager = new EconomyManager(this);
        
        // connect() reports failure through its boolean result; on false the plugin disables
        // itself and returns, so claims are never loaded and no listener or command from the rest
        // of this method is registered.
        if (!databaseManager.connect()) {
            getLogger().severe("Failed to connect to database! Disabling plugin...");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Claims are loaded only after the connection succeeded and before any listener or NPC
        // spawn below, so those start with claims already in memory.
        claimManager.loadClaims();
        
        // Initialize Citizens NPC system
        if (configManager.isNpcSystemEnabled()) {
            // Gated by config alone; the later NPC listener also requires
            // citizensHook.isEnabled(), so a config flag that is on does not by itself register
            // NPC handling.
            citizensHook.initialize();
        }
        
        playtimeTracker.start();
        expirationManager.start();
        
        // Register PlaceholderAPI Expansion
        if (configManager.isPlaceholderAPIEnabled()) {
            PlaceholderAPIHook.register(this);
        }
        
        // Register listeners
        getServer().getPluginManager().registerEvents(new ProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(new ClaimToolListener(this, visualizer), this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getServer().getPluginManager().registerEvents(new de.jalvinix.claims.listeners.ClaimEnterLeaveListener(this), this);
        // The claim GUI is passed to registerEvents, so it acts as an event listener itself; the
        // shop GUI is not registered here.
        getServer().getPluginManager().registerEvents(claimGUI, this);
        
        // Register commands
        ClaimCommand claimCommand = new ClaimCommand(this);
        getCommand("claim").setExecutor(claimCommand);
        getCommand("claim").setTabCompleter(claimCommand);
        
        ClaimAdminCommand adminCommand = new ClaimAdminCommand(this);
        getCommand("claimadmin").setExecutor(adminCommand);
        getCommand("claimadmin").setTabCompleter(adminCommand);
        
        // Register shortcut commands
        ShortcutCommands shortcuts = new ShortcutCommands(this);
        // One ShortcutCommands instance serves all nineteen names, so it must tell them apart from
        // the command it is handed on each call.
        String[] shortcutCmds = {"claimtool", "trust", "untrust", "claims", "claimblocks", "claiminfo", "expand", "shrink", "deleteclaim", "claimfly", "claimflags", "claimsettings", "claimoptions", "claimtp", "claimban", "claimunban", "claimkick", "claimsetspawn", "claimmerge"};
        for (String cmd : shortcutCmds) {
            // Names absent from the plugin descriptor return null from getCommand and are skipped
            // without a message.
            if (getCommand(cmd) != null) {
                getCommand(cmd).setExecutor(shortcuts);
                getCommand(cmd).setTabCompleter(shortcuts);
            }
        }
        
        // Economy shortcut commands
        EconomyCommands economyCommands = new EconomyCommands(this);
        String[] economyCmds = {"claimblockbuy", "claimblocksell", "claimblockshop"};
        for (String cmd : economyCmds) {
            if (getCommand(cmd) != null) {
                getCommand(cmd).setExecutor(economyCommands);
                getCommand(cmd).setTabCompleter(economyCommands);
            }
        }
        
        // PvP Toggle command
        de.jalvinix.claims.commands.PvPCommand pvpCommand = new de.jalvinix.claims.commands.PvPCommand(this);
        // The pvp command is bound whenever it is declared, independent of isPvPToggleEnabled(),
        // which only controls whether the listener below is registered.
        if (getCommand("pvp") != null) {
            getCommand("pvp").setExecutor(pvpCommand);
            getCommand("pvp").setTabCompleter(pvpCommand);
        }
        
        // Register PvP listener
        if (configManager.isPvPToggleEnabled()) {
            getServer().getPluginManager().registerEvents(new de.jalvinix.claims.listeners.PvPListener(this), this);
            getLogger().info("PvP toggle system enabled!");
        }
        
        // Register Citizens NPC listener (if enabled)
        if (citizensHook.isEnabled() && configManager.isNpcSystemEnabled()) {
            getServer().getPluginManager().registerEvents(new de.jalvinix.claims.listeners.NPCClickListener(this), this);
            
            // Register NPC command
            de.jalvinix.claims.commands.ClaimNPCCommand npcCommand = new de.jalvinix.claims.commands.ClaimNPCCommand(this);
            if (getCommand("claimnpc") != null) {
                getCommand("claimnpc").setExecutor(npcCommand);
                getCommand("claimnpc").setTabCompleter(npcCommand);
            }
            
            // Spawn all existing claim NPCs
            claimManager.spawnAllClaimNPCs();
            
            getLogger().info("Citizens NPC system enabled!");
        }
        
        int pluginId = 30498;
        // The bStats Metrics object is started with this plugin id and not stored in a field.
        new Metrics(this, pluginId);
        
        getLogger().info("HorizonsClaims v" + getDescription().getVersion() + " has been enabled!");
    }
    
    @Override
    public void onDisable() {
        // Each field is null-checked because a constructor in onEnable may have thrown, leaving
        // the fields after it unset.
        if (citizensHook != null) citizensHook.shutdown();
        if (playtimeTracker != null) playtimeTracker.stop();
        if (claimFlyManager != null) claimFlyManager.cleanup();
        if (claimGUI != null) claimGUI.shutdown();
        if (shopGUI != null) shopGUI.shutdown();
        if (teleportManager != null) teleportManager.shutdown();
        if (expirationManager != null) expirationManager.stop();
        if (dynmapHook != null) dynmapHook.shutdown();
        if (blueMapHook != null) blueMapHook.shutdown();
        if (glowEntityManager != null) glowEntityManager.cleanupAll();
        // Claims are saved before disconnect() so the save happens while the database connection
        // is still open.
        if (claimManager != null) claimManager.saveAllClaims();
        if (databaseManager != null) databaseManager.disconnect();
        
        getLogger().info("HorizonsClaims has been disabled!");
    }
    
    /**
     * Returns null until onEnable has started.
     */
    public static HorizonsClaims getInstance() {
        return instance;
    }
    
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
    
    public ClaimManager getClaimManager() {
        return claimManager;
    }
    
    public ClaimVisualizer getVisualizer() {
        return visualizer;
    }
    
    public GlowEntityManager getGlowEntityManager() {
        return glowEntityManager;
    }
    
    public PlaytimeTracker getPlaytimeTracker() {
        return playtimeTracker;
    }
    
    public ClaimFlyManager getClaimFlyManager() {
        return claimFlyManager;
    }
    
    public TeleportManager getTeleportManager() {
        return teleportManager;
    }
    
    public ClaimExpirationManager getExpirationManager() {
        return expirationManager;
    }
    
    public WildernessManager getWildernessManager() {
        return wildernessManager;
    }
    
    public CooldownManager getCooldownManager() {
        return cooldownManager;
    }
    
    public ClaimGUI getClaimGUI() {
        return claimGUI;
    }

    public ClaimBlockShopGUI getShopGUI() {
        return shopGUI;
    }
    
    public WorldGuardHook getWorldGuardHook() {
        return worldGuardHook;
    }
    
    public DynmapHook getDynmapHook() {
        return dynmapHook;
    }
    
    public BlueMapHook getBlueMapHook() {
        return blueMapHook;
    }
    
    public VaultHook getVaultHook() {
        return vaultHook;
    }
    
    public CitizensHook getCitizensHook() {
        return citizensHook;
    }
    
    public EconomyManager getEconomyManager() {
        return economyManager;
    }
}
