// Stand-in server (no Minecraft server here): a player, online or offline. What a client would show it is
// printed as "[Name] ..." lines; the raw messages are kept for tests.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.WeatherType;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;

/**
 * A Player kept in memory with no client: messages, titles and action bars become printed lines,
 * while sounds, particles and inventory updates do nothing.
 */
public final class StandInPlayer extends StandInEntity implements Player, InventoryHolder {
    private final StandInServer server;
    private final String name;
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Boolean> granted = new HashMap<>();
    final StandInInventory.PlayerInv inventory = new StandInInventory.PlayerInv(this);
    private final StandInInventory.View ownView;
    StandInInventory.View view;
    ItemStack cursor;
    boolean online;
    boolean op;
    boolean playedBefore;
    long lastPlayed;
    double health = 20;
    GameMode gameMode = GameMode.SURVIVAL;
    boolean allowFlight;
    boolean flying;
    WeatherType weather;

    StandInPlayer(StandInServer server, UUID id, String name) {
        super(id, EntityType.PLAYER, null);
        this.server = server;
        this.name = name;
        ownView = new StandInInventory.View(this, new StandInInventory(InventoryType.CRAFTING, this, 5, "Crafting"));
        view = ownView;
    }

    /** Every message this player received, colour codes included. */
    public List<String> getMessages() {
        return messages;
    }

    /** Grants (or denies) a permission beyond the plugin.yml defaults. */
    public void setPermission(String permission, boolean value) {
        granted.put(permission.toLowerCase(Locale.ROOT), value);
    }

    private void show(String line) {
        for (String part : line.split("\n", -1)) {
            server.print("[" + name + "] " + strip(part));
        }
    }

    static String strip(String text) {
        return text.replaceAll("(?i)§[0-9a-fk-orx]", "");
    }

    // A command typed in chat.
    void chat(String message) {
        server.dispatchCommand(this, message.substring(1));
    }

    void damage(double amount) {
        health = Math.max(0, health - amount);
    }

    // A click on a slot of the open view; unless cancelled the item moves as on a real server.
    void click(int rawSlot, ClickType type, int hotbarKey) {
        if (rawSlot < 0 || rawSlot >= view.getTopInventory().getSize() + 36) {
            throw new IllegalArgumentException("No slot " + rawSlot + " in the open inventory");
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type, hotbarKey);
        server.pluginManager.callEvent(event);
        Inventory clicked = event.getClickedInventory();
        if (event.isCancelled()) {
            return;
        }
        ItemStack current = event.getCurrentItem();
        if (type.isShiftClick()) {
            if (current != null) {
                Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                clicked.setItem(event.getSlot(), other.addItem(current).get(0));
            }
        } else if (type == ClickType.NUMBER_KEY) {
            // The slot and the hotbar slot of the key swap their items.
            clicked.setItem(event.getSlot(), inventory.getItem(hotbarKey));
            inventory.setItem(hotbarKey, current);
        } else {
            clicked.setItem(event.getSlot(), cursor);
            cursor = current;
        }
    }

    // --- Player, HumanEntity, LivingEntity ---

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        if (online) {
            messages.add(message);
            show(message);
        }
    }

    @Override
    public void sendActionBar(Component message) {
        if (online) {
            show("(action bar) " + plain(message));
        }
    }

    private static String plain(Component component) {
        // Only the content of text components is shown; other kinds, such as translatable ones,
        // add only their children's text.
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        component.children().forEach(child -> text.append(plain(child)));
        return text.toString();
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (online) {
            show("(title) " + (title == null ? "" : title) + (subtitle == null || subtitle.isEmpty() ? "" : " / " + subtitle));
        }
    }

    // Block changes sent to this player, as its client would show them; sounds and particles are not kept.
    private final Map<String, Material> shownBlocks = new HashMap<>();

    @Override
    public void sendBlockChange(Location loc, BlockData block) {
        shownBlocks.put(loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ(), block.getMaterial());
    }

    /** The block this player's client shows at x y z of its world: the last one sent, else the world's. */
    public Material getShownBlock(int x, int y, int z) {
        Material sent = shownBlocks.get(x + " " + y + " " + z);
        return sent != null ? sent : getWorld().getBlockAt(x, y, z).getType();
    }

    @Override
    public void updateInventory() {
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, T data) {
    }

    @Override
    public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        flying &= flight;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        flying = value;
    }

    @Override
    public WeatherType getPlayerWeather() {
        return weather;
    }

    @Override
    public void setPlayerWeather(WeatherType type) {
        weather = type;
    }

    @Override
    public void resetPlayerWeather() {
        weather = null;
    }

    // No beds or anchors in a flat world.
    @Override
    public Location getRespawnLocation() {
        return null;
    }

    @Override
    public StandInInventory.PlayerInv getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired here, so no listener can see or cancel the open, unlike
        // on a real server; the previous view is still closed, with its close event, first.
        closeInventory();
        view = new StandInInventory.View(this, inventory);
        StandInInventory top = (StandInInventory) inventory;
        show("(opens) \"" + top.title + "\" (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                String label = item.hasItemMeta() && item.getItemMeta().hasDisplayName() ? " \"" + item.getItemMeta().getDisplayName() + "\"" : "";
                show("  slot " + slot + ": " + item.getType() + label);
            }
        }
        return view;
    }

    /** The open view: a menu on top of the player's own inventory, or that inventory alone. */
    public InventoryView getOpenInventory() {
        return view;
    }

    @Override
    public void closeInventory() {
        if (view != ownView) {
            server.pluginManager.callEvent(new InventoryCloseEvent(view));
            view = ownView;
            if (cursor != null) {
                // A cursor item that does not fit in the inventory is lost here, where a real
                // server drops it at the player's feet.
                inventory.addItem(cursor);
                cursor = null;
            }
        }
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying &= allowFlight;
    }

    // The first block that is not air along the line of sight, from the eyes.
    @Override
    public Block getTargetBlockExact(int maxDistance) {
        // The ray is sampled every 0.05 blocks from a fixed eye height of 1.62 and stops at the
        // first block whose type is not AIR, water included, whereas Bukkit's exact ray trace
        // ignores fluids by default and tests block shapes.
        double yaw = Math.toRadians(location.getYaw());
        double pitch = Math.toRadians(location.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block block = new Location(getWorld(), location.getX() + dx * d, location.getY() + 1.62 + dy * d, location.getZ() + dz * d).getBlock();
            if (block.getType() != Material.AIR) {
                return block;
            }
        }
        return null;
    }

    @Override
    public boolean teleport(Location to) {
        return teleport(to, TeleportCause.PLUGIN);
    }

    boolean teleport(Location to, TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        server.pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        closeInventory();
        location = event.getTo().clone();
        return true;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Cannot remove player " + name);
    }

    // --- OfflinePlayer, ServerOperator, Permissible ---

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public long getLastPlayed() {
        return lastPlayed;
    }

    /** Sets when this offline player last played, as a server remembers it from earlier sessions. */
    public void setLastPlayed(long millis) {
        lastPlayed = millis;
        playedBefore = true;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        op = value;
    }

    // Ops have every permission; others the plugin.yml defaults for non-ops and what was granted, with children.
    @Override
    public boolean hasPermission(String permission) {
        // Ops get every permission here, even one whose default is false or that was denied with
        // setPermission; on a real server an op gets only permissions defaulting to true or op,
        // and can still be denied one.
        if (op) {
            return true;
        }
        Map<String, Boolean> effective = new HashMap<>();
        for (Permission p : server.permissions.values()) {
            if (p.getDefault().getValue(false)) {
                set(effective, p.getName(), true);
            }
        }
        granted.forEach((p, value) -> set(effective, p, value));
        return effective.getOrDefault(permission.toLowerCase(Locale.ROOT), false);
    }

    private void set(Map<String, Boolean> effective, String permission, boolean value) {
        if (Boolean.valueOf(value).equals(effective.put(permission.toLowerCase(Locale.ROOT), value))) {
            return;
        }
        Permission p = server.permissions.get(permission.toLowerCase(Locale.ROOT));
        if (p != null) {
            p.getChildren().forEach((child, childValue) -> set(effective, child, childValue == value));
        }
    }
}
