// Stand-in server (no Minecraft server here): a plain in-memory server that runs HorizonsClaims and the stand-in
// plugins, and turns console lines into the player actions and events a real server produces.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Console lines become player actions: each action fires the event a real server would and applies
 * a simplified outcome unless that event is cancelled. Only plugin commands exist, placed and
 * thrown items are not taken from the inventory, and plugins load in the order they are called for
 * with no dependency checks.
 */
public final class StandInServer implements Server {
    // Loaded and enabled before HorizonsClaims, each from standin/plugins/<Name>.yml.
    private static final String[] STANDIN_PLUGINS = {"BlueMap", "Citizens", "EcoItems", "ExecutableItems", "HeadDatabase",
        "ItemsAdder", "MMOItems", "Nexo", "Oraxen", "PlaceholderAPI", "Slimefun", "Vault", "WorldGuard", "dynmap"};

    private static final String PLAYERS_FILE = "players.txt";
    final File root;
    final Logger logger = Logger.getLogger("StandIn");
    final StandInPluginManager pluginManager = new StandInPluginManager(this);
    final StandInScheduler scheduler = new StandInScheduler(logger);
    final StandInServices services = new StandInServices();
    final StandInScoreboard scoreboard = new StandInScoreboard();
    final ItemFactory itemFactory = material -> new StandInItemMeta();
    final Map<String, PluginCommand> commands = new HashMap<>();
    // The permissions of every loaded plugin's plugin.yml, by lower-case name.
    final Map<String, Permission> permissions = new HashMap<>();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new StandInConsole(this);
    private List<String> out = new ArrayList<>();

    public StandInServer(File root) {
        this.root = root;
        for (String name : new String[] {"world", "world_nether", "world_the_end"}) {
            worlds.put(name, new StandInWorld(name));
        }
        try {
            // A server owner may switch bStats off; no run sends anything off this machine.
            File bStats = new File(root, "plugins/bStats/config.yml");
            bStats.getParentFile().mkdirs();
            Files.writeString(bStats.toPath(), "enabled: false\nserverUuid: " + UUID.randomUUID()
                    + "\nlogFailedRequests: false\nlogSentData: false\nlogResponseStatusText: false\n");
            // The players seen before, as a server keeps them: "uuid name last-played op" per line.
            File known = new File(root, PLAYERS_FILE);
            for (String line : known.exists() ? Files.readAllLines(known.toPath()) : List.<String>of()) {
                String[] f = line.split(" ");
                StandInPlayer p = new StandInPlayer(this, UUID.fromString(f[0]), f[1]);
                p.lastPlayed = Long.parseLong(f[2]);
                p.playedBefore = p.lastPlayed > 0;
                p.op = Boolean.parseBoolean(f[3]);
                players.put(p.getUniqueId(), p);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + root, e);
        }
        Bukkit.setServer(this);
        for (String name : STANDIN_PLUGINS) {
            enablePlugin(load(getClass().getClassLoader(), "standin/plugins/" + name + ".yml", null));
        }
    }

    /** Loads a plugin from its jar, or from plugin.yml on the class path when jar is null; not yet enabled. */
    public Plugin loadPlugin(File jar) {
        if (jar == null) {
            return load(getClass().getClassLoader(), "plugin.yml", null);
        }
        try {
            // Like a plugin class loader: the jar's own classes and resources first, then the server's.
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()) {
                @Override
                public URL getResource(String name) {
                    URL url = findResource(name);
                    return url != null ? url : super.getResource(name);
                }
            };
            return load(loader, "plugin.yml", jar);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot open " + jar, e);
        }
    }

    private Plugin load(ClassLoader loader, String yml, File jar) {
        URL url = loader.getResource(yml);
        if (url == null) {
            throw new IllegalArgumentException(yml + " not found");
        }
        try (InputStream in = url.openStream()) {
            // No depend, softdepend or api-version entries are read, so plugins load and enable in
            // the order of the calls.
            PluginDescriptionFile description = new PluginDescriptionFile(in);
            description.getPermissions().forEach(p -> permissions.put(p.getName().toLowerCase(Locale.ROOT), p));
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(root, "plugins/" + description.getName()), jar, loader);
            pluginManager.add(plugin);
            description.getCommands().forEach((name, entry) -> registerCommand(plugin, name, entry));
            plugin.onLoad();
            return plugin;
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Cannot load " + url, e);
        }
    }

    // The command, its aliases and "plugin:name"; the first plugin to claim a label keeps it.
    private void registerCommand(Plugin plugin, String name, Map<String, Object> entry) {
        PluginCommand command = new PluginCommand(name, plugin);
        if (entry != null) {
            Object aliases = entry.get("aliases");
            command.setAliases(aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                    : aliases == null ? List.of() : List.of(String.valueOf(aliases)));
            command.setDescription((String) entry.get("description"));
            if (entry.get("usage") != null) {
                command.setUsage(String.valueOf(entry.get("usage")));
            }
            command.setPermission((String) entry.get("permission"));
        }
        commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
        commands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) {
            commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    public void enablePlugin(Plugin plugin) {
        pluginManager.enablePlugin(plugin);
    }

    /** Runs one console line and returns the lines printed meanwhile. */
    public List<String> run(String line) {
        out = new ArrayList<>();
        try {
            act(line.trim());
        } catch (RuntimeException e) {
            print("[Console] Cannot run \"" + line + "\": " + (e.getMessage() != null ? e.getMessage() : e));
        }
        return out;
    }

    /** Runs n ticks and returns the lines printed meanwhile. */
    public List<String> tick(int n) {
        out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            scheduler.tick();
        }
        return out;
    }

    /** Disables every plugin, the last loaded first, lets the players go and saves those who played or are ops. */
    public void shutdown() {
        List<Plugin> plugins = new ArrayList<>(pluginManager.plugins.values());
        for (int i = plugins.size() - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins.get(i));
        }
        StringBuilder known = new StringBuilder();
        for (StandInPlayer player : players.values()) {
            player.online = false;
            if (player.lastPlayed > 0 || player.op) {
                known.append(player.getUniqueId()).append(' ').append(player.getName()).append(' ')
                        .append(player.lastPlayed).append(' ').append(player.op).append('\n');
            }
        }
        try {
            Files.writeString(new File(root, PLAYERS_FILE).toPath(), known);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + root, e);
        }
        Bukkit.setServer(null);
    }

    void print(String line) {
        out.add(line);
    }

    private void act(String line) {
        String[] a = line.split("\\s+");
        if (line.isEmpty()) {
            return;
        }
        if (line.startsWith("/")) {
            dispatchCommand(console, line.substring(1));
            return;
        }
        switch (a[0]) {
            case "join" -> join(a[1]);
            case "quit" -> quit(online(a[1]));
            case "op" -> {
                ((StandInPlayer) getOfflinePlayer(a[1])).setOp(true);
                console.sendMessage("Made " + a[1] + " a server operator");
            }
            case "tick" -> {
                for (int i = Integer.parseInt(a[1]); i > 0; i--) {
                    scheduler.tick();
                }
            }
            case "stop" -> shutdown();
            default -> act(online(a[0]), a, line.substring(a[0].length()).trim());
        }
    }

    private void act(StandInPlayer p, String[] a, String rest) {
        if (rest.startsWith("/")) {
            p.chat(rest);
            return;
        }
        StandInWorld world = (StandInWorld) p.getWorld();
        switch (a[1]) {
            case "tp" -> {
                Location from = p.getLocation();
                Location to = new Location(world, d(a[2]), d(a[3]), d(a[4]), from.getYaw(), from.getPitch());
                // A walk of a few blocks is a move, anything further a teleport.
                if (from.distance(to) > 8) {
                    p.teleport(to, TeleportCause.COMMAND);
                    return;
                }
                PlayerMoveEvent event = new PlayerMoveEvent(p, from, to);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    p.location = event.getTo().clone();
                }
            }
            case "hold" -> p.inventory.hold(Material.valueOf(a[2].toUpperCase(Locale.ROOT)));
            case "break" -> {
                StandInBlock block = world.getBlockAt(i(a[2]), i(a[3]), i(a[4]));
                if (block.getType() == Material.AIR) {
                    console.sendMessage("Nothing to break at " + a[2] + " " + a[3] + " " + a[4]);
                    return;
                }
                BlockBreakEvent event = new BlockBreakEvent(block, p);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    // No items drop and the held tool takes no wear, as they would on a real
                    // server.
                    world.setType(block.getX(), block.getY(), block.getZ(), Material.AIR);
                }
            }
            case "place" -> {
                StandInBlock block = world.getBlockAt(i(a[2]), i(a[3]), i(a[4]));
                Material old = block.getType();
                Material material = Material.valueOf(a[5].toUpperCase(Locale.ROOT));
                // As on a real server the block is set first and put back when the event is cancelled.
                world.setType(block.getX(), block.getY(), block.getZ(), material);
                if (material == Material.DISPENSER || material == Material.DROPPER) {
                    // It faces the player: the opposite of where the player looks (yaw 0 looks south).
                    BlockFace[] towardPlayer = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};
                    // Only yaw is used, so the block never faces up or down, as a steep pitch
                    // would make it do on a real server.
                    world.setFacing(block.getX(), block.getY(), block.getZ(), towardPlayer[Math.floorMod(Math.round(p.getLocation().getYaw() / 90), 4)]);
                }
                // The material need not be held, nothing is taken from the inventory, and the
                // block placed against is always the one below.
                BlockPlaceEvent event = new BlockPlaceEvent(block, block.getRelative(BlockFace.DOWN), new ItemStack(material), p);
                pluginManager.callEvent(event);
                if (event.isCancelled()) {
                    world.setType(block.getX(), block.getY(), block.getZ(), old);
                }
            }
            case "click" -> click(p, world, a);
            case "slot" -> {
                // "key K" presses number key K (1-9) over the slot
                boolean numberKey = a.length > 4 && a[3].equals("key");
                int key = numberKey ? Integer.parseInt(a[4]) - 1 : -1;
                if (numberKey && (key < 0 || key > 8)) {
                    throw new IllegalArgumentException("No number key " + a[4]);
                }
                p.click(Integer.parseInt(a[2]), numberKey ? ClickType.NUMBER_KEY
                        : a.length > 3 && a[3].equals("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT, key);
            }
            case "close" -> p.closeInventory();
            case "attack" -> hit(p, online(a[2]));
            case "respawn" -> {
                // The event fires even for a player who is not dead, which a real server never
                // does.
                PlayerRespawnEvent event = new PlayerRespawnEvent(p, getWorlds().get(0).getSpawnLocation(), false, false);
                pluginManager.callEvent(event);
                p.health = 20;
                p.location = event.getRespawnLocation().clone();
            }
            case "portal" -> portal(p, a[2]);
            default -> throw new IllegalArgumentException("unknown action " + a[1]);
        }
    }

    private void click(StandInPlayer p, StandInWorld world, String[] a) {
        boolean right = a[2].equals("right");
        if (a.length < 6) {
            ItemStack item = p.inventory.getItemInMainHand();
            // A right click here fires the event even with an empty hand, where a real server
            // fires no RIGHT_CLICK_AIR event.
            PlayerInteractEvent event = new PlayerInteractEvent(p, right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR,
                    item.getType() == Material.AIR ? null : item, null, BlockFace.SELF, EquipmentSlot.HAND);
            pluginManager.callEvent(event);
            if (right && !event.isCancelled()) {
                use(p, world, null);
            }
            return;
        }
        int x = i(a[3]);
        int y = i(a[4]);
        int z = i(a[5]);
        // A click on an entity standing there uses it (right) or hits it (left) instead of the block.
        for (Entity entity : Stream.<Entity>concat(world.entities.stream(), getOnlinePlayers().stream()).toList()) {
            Location l = entity.getLocation();
            if (entity != p && !(entity instanceof Display) && l.getWorld() == world && l.getBlockX() == x && l.getBlockZ() == z
                    && (l.getBlockY() == y || l.getBlockY() == y - 1)) {
                if (right) {
                    pluginManager.callEvent(new PlayerInteractEntityEvent(p, entity));
                } else {
                    hit(p, entity);
                }
                return;
            }
        }
        ItemStack item = p.inventory.getItemInMainHand();
        StandInBlock block = world.getBlockAt(x, y, z);
        // The clicked face is always UP and the hand always the main one, whatever the player's
        // aim.
        PlayerInteractEvent event = new PlayerInteractEvent(p, right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK,
                item.getType() == Material.AIR ? null : item, block, BlockFace.UP, EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        if (right && !event.isCancelled()) {
            // A container block opens its inventory instead of using the held item.
            if (block.getState() instanceof InventoryHolder holder) {
                p.openInventory(holder.getInventory());
            } else {
                use(p, world, block);
            }
        }
    }

    private void hit(StandInPlayer p, Entity victim) {
        // Every hit deals 1 damage whatever is held, and only a player victim loses health; other
        // entities get the event but no damage.
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(p, victim, 1.0);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && victim instanceof StandInPlayer player) {
            player.damage(event.getDamage());
        }
    }

    // What the held item does on a right click (on the top face of a block, or into the air), with the event a
    // real server fires for it; the outcome is applied unless that event is cancelled.
    private void use(StandInPlayer p, StandInWorld world, StandInBlock clicked) {
        Material held = p.inventory.getItemInMainHand().getType();
        EntityType thrown = held == Material.ENDER_PEARL ? EntityType.ENDER_PEARL : held == Material.EGG ? EntityType.EGG
                : held == Material.SPLASH_POTION ? EntityType.POTION : null;
        if (thrown != null) {
            StandInEntity shot = StandInEntity.of(thrown, p.getLocation().add(0, 1.6, 0), p);
            ProjectileLaunchEvent event = new ProjectileLaunchEvent(shot);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                world.entities.add(shot);
            }
            return;
        }
        if (clicked == null) {
            return;
        }
        StandInBlock above = (StandInBlock) clicked.getRelative(BlockFace.UP);
        Location on = above.getLocation().add(0.5, 0, 0.5);
        switch (held) {
            case WATER_BUCKET -> {
                PlayerBucketEmptyEvent event = new PlayerBucketEmptyEvent(p, above, held);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    world.setType(above.x(), above.y(), above.z(), Material.WATER);
                    p.inventory.hold(Material.BUCKET);
                }
            }
            case BUCKET -> {
                if (clicked.getType() == Material.WATER) {
                    PlayerBucketFillEvent event = new PlayerBucketFillEvent(p, clicked, held);
                    pluginManager.callEvent(event);
                    if (!event.isCancelled()) {
                        world.setType(clicked.x(), clicked.y(), clicked.z(), Material.AIR);
                        p.inventory.hold(Material.WATER_BUCKET);
                    }
                }
            }
            case FLINT_AND_STEEL -> {
                BlockIgniteEvent event = new BlockIgniteEvent(above, BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL, p);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    world.setType(above.x(), above.y(), above.z(), Material.FIRE);
                }
            }
            // A minecart goes onto a rail, a boat or an armor stand onto the block.
            case MINECART, OAK_BOAT, ARMOR_STAND -> {
                if (held == Material.MINECART && clicked.getType() != Material.RAIL) {
                    return;
                }
                StandInEntity entity = StandInEntity.of(EntityType.valueOf(held.name()),
                        held == Material.MINECART ? clicked.getLocation().add(0.5, 0, 0.5) : on, null);
                EntityPlaceEvent event = new EntityPlaceEvent(entity, p, clicked);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    world.add(entity);
                }
            }
            case ITEM_FRAME -> {
                StandInEntity frame = StandInEntity.of(EntityType.ITEM_FRAME, on, null);
                HangingPlaceEvent event = new HangingPlaceEvent((Hanging) frame, p, clicked, BlockFace.UP);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    world.add(frame);
                }
            }
            default -> {
            }
        }
    }

    // Nether portals link the overworld and the nether at 8:1, end portals the overworld and the end.
    private void portal(StandInPlayer p, String kind) {
        Location from = p.getLocation();
        String here = from.getWorld().getName();
        Location to;
        TeleportCause cause;
        if (kind.equals("nether")) {
            cause = TeleportCause.NETHER_PORTAL;
            boolean back = here.equals("world_nether");
            double f = back ? 8 : 1 / 8.0;
            // No portal is searched for or built at the other end; the scaled spot is used as it
            // is, with the height unchanged.
            to = new Location(getWorld(back ? "world" : "world_nether"), from.getX() * f, from.getY(), from.getZ() * f);
        } else {
            cause = TeleportCause.END_PORTAL;
            to = getWorld(here.equals("world_the_end") ? "world" : "world_the_end").getSpawnLocation();
        }
        PlayerPortalEvent event = new PlayerPortalEvent(p, from, to, cause);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && event.getTo() != null) {
            p.location = event.getTo().clone();
        }
    }

    private void join(String name) {
        StandInPlayer p = (StandInPlayer) getOfflinePlayer(name);
        if (p.online) {
            throw new IllegalArgumentException(name + " is already online");
        }
        players.put(p.getUniqueId(), p);
        p.online = true;
        p.lastPlayed = System.currentTimeMillis();
        if (p.location == null) {
            p.location = getWorlds().get(0).getSpawnLocation();
        }
        // No pre-login or login event is fired first, so no listener can refuse the join.
        PlayerJoinEvent event = new PlayerJoinEvent(p, "§e" + p.getName() + " joined the game");
        pluginManager.callEvent(event);
        broadcast(event.getJoinMessage());
    }

    private void quit(StandInPlayer p) {
        p.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(p, "§e" + p.getName() + " left the game");
        pluginManager.callEvent(event);
        p.online = false;
        p.lastPlayed = System.currentTimeMillis();
        p.playedBefore = true;
        broadcast(event.getQuitMessage());
    }

    private void broadcast(String message) {
        if (message != null) {
            getOnlinePlayers().forEach(player -> player.sendMessage(message));
        }
    }

    private StandInPlayer online(String name) {
        Player p = getPlayerExact(name);
        if (p == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return (StandInPlayer) p;
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static int i(String s) {
        return (int) Math.floor(Double.parseDouble(s));
    }

    // --- Server ---

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "1.0.0 (MC: 1.21.4)";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboard;
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public BlockData createBlockData(Material material) {
        return new StandInBlock.Data(material);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer p = players.get(id);
        return p != null && p.online ? p : null;
    }

    private Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    // The exact name, else the online player whose name starts with it most closely.
    @Override
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        String lower = name.toLowerCase(Locale.ROOT);
        int delta = Integer.MAX_VALUE;
        for (Player p : getOnlinePlayers()) {
            if (found == null && p.getName().toLowerCase(Locale.ROOT).startsWith(lower) && p.getName().length() - lower.length() < delta) {
                delta = p.getName().length() - lower.length();
                found = p;
            }
        }
        return found;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer p = players.get(id);
        return p != null ? p : new StandInPlayer(this, id, null);
    }

    // Known players by name; anyone else gets the offline-mode id of the name, as an offline server does.
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        for (StandInPlayer p : players.values()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer p = new StandInPlayer(this, id, name);
        players.put(id, p);
        return p;
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(org.bukkit.event.inventory.InventoryType.CHEST, owner, size, title);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Only commands from plugin.yml files are known; vanilla and Bukkit commands such as help
        // or plugins get the unknown-command reply here.
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin "
                    + command.getPlugin().getName(), e);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            return false;
        }
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }
}
