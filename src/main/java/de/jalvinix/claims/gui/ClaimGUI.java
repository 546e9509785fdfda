/*
 * Builds the claim menus as chest inventories and turns clicks on them into claim changes. Each
 * open method creates a Session holding the inventory, the claim and a map from slot to action,
 * stores it under the player's UUID, and then opens the inventory. onInventoryClick finds the
 * action for the clicked slot in that session, checks again that the claim exists and that the
 * player may still use the menu, and then runs it. Most actions save their change and reopen the
 * menu, which replaces the session. Closing the inventory or calling shutdown drops it again.
 */
package de.jalvinix.claims.gui;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.hooks.CitizensHook;
import de.jalvinix.claims.managers.ConfigManager;
import de.jalvinix.claims.models.Claim;
import de.jalvinix.claims.models.ClaimFlag;
import de.jalvinix.claims.models.ClaimRole;
import de.jalvinix.claims.utils.ColorUtils;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Claim settings menu (info, members, subclaim tool, NPC) and the per-role flags editor.
 * HorizonsClaims registers this listener.
 */
public class ClaimGUI implements Listener {

    private final HorizonsClaims plugin;
    private final ConfigManager config;

    // Per-player menu state, removed when its inventory closes or on shutdown.
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Holds the time of each player's last accepted menu click in epoch milliseconds, which
     * isOnCooldown compares against CLICK_COOLDOWN_MS.
     */
    private final Map<UUID, Long> lastClicks = new ConcurrentHashMap<>();

    private static final long CLICK_COOLDOWN_MS = 250;
    // Paged menus have 54 slots: 45 content slots and a navigation row.
    private static final int PAGE_SIZE = 45;
    /**
     * These are the roles the flags editor cycles through, in this order. The role button wraps
     * from MANAGER back to VISITOR.
     */
    private static final ClaimRole[] EDITABLE_ROLES = {ClaimRole.VISITOR, ClaimRole.TRUSTED, ClaimRole.MANAGER};
    /**
     * Every config key read by this menu starts with this prefix.
     */
    private static final String PATH = "claim-gui.";

    public ClaimGUI(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
    }

    // Main Menu
    public void openMainMenu(Player player, Claim claim) {
        // Only the owner or an admin gets this menu. A player who only holds MANAGE_FLAGS can open
        // just the flags editor, through openFlagsMenu(Player, Claim).
        if (!canManage(player, claim)) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }
        Map<String, String> ph = claimPlaceholders(claim);
        // The size comes from config, with 27 as fallback. The close button goes to size - 5,
        // which for 27 is slot 22, the middle of the bottom row.
        int size = config.getGuiSize(PATH + "main.size", 27);
        Session s = newSession(claim, false, size, replace(shop().getConfigString(PATH + "main.title", "&8Claim: {claim}"), ph));
        String items = PATH + "main.items.";

        List<String> info = new ArrayList<>(shop().getConfigLore(items + "info.lore",
            "&7Owner: &f{owner}",
            "&7World: &f{world}",
            "&7Size: &f{width}x{length} &7({area} blocks)",
            "&7From &f{min_x}, {min_z} &7to &f{max_x}, {max_z}",
            "&7Created: &f{created}"));
        // -1 means the claim can't expire (expiration off, exempt, or owner never played).
        int days = plugin.getExpirationManager().getDaysUntilExpiration(claim);
        // A non-negative day count adds the expiry line below the configured lore, with {days}
        // filled in here rather than through ph.
        if (days >= 0) {
            info.add(shop().getConfigString(items + "info.expiry-line", "&7Expires in: &e{days} days").replace("{days}", String.valueOf(days)));
        }
        addButton(s, items + "info", 4, Material.BOOK, "&6&l{claim}", info, ph, null);

        // This opens the private editor directly, at VISITOR and page 0. The player already passed
        // canManage, which is enough for canEditFlags.
        addButton(s, items + "flags", 10, Material.REDSTONE_TORCH, "&e&lFlags",
            shop().getConfigLore(items + "flags.lore", "&7Edit what each role may do"), ph, click -> openFlagsMenu(player, claim, ClaimRole.VISITOR, 0));
        addButton(s, items + "members", 12, Material.PLAYER_HEAD, "&a&lMembers",
            shop().getConfigLore(items + "members.lore", "&7{members} members", "&7Promote, demote or remove"), ph, click -> openMembersMenu(player, claim, 0));

        // Subclaims can't hold subclaims (ClaimManager.createSubclaim refuses them).
        if (!claim.isSubclaim()) {
            addButton(s, items + "subclaim-tool", 14, Material.GOLDEN_SHOVEL, "&d&lSubclaim Tool",
                shop().getConfigLore(items + "subclaim-tool.lore", "&7Get a tool to create", "&7subclaims in this claim"), ph, click -> giveSubclaimTool(player, claim));
        }

        CitizensHook citizens = plugin.getCitizensHook();
        // The NPC button appears only when the Citizens hook exists, is enabled and has an NPC for
        // this claim.
        if (citizens != null && citizens.isEnabled() && citizens.hasNPCForClaim(claim.getId())) {
            // {state} goes into the shared ph map at this point, so buttons placed earlier were
            // already rendered without it.
            ph.put("{state}", stateText(claim.isNpcLookAtPlayers()));
            addButton(s, items + "npc-look", 16, Material.ENDER_EYE, "&b&lNPC looks at players: {state}",
                shop().getConfigLore(items + "npc-look.lore", "&7Click to switch"), ph, click -> {
                    // Flips the setting on the claim and on the NPC, saves the claim, and reopens
                    // the menu so the button shows the new state.
                    boolean enabled = !claim.isNpcLookAtPlayers();
                    claim.setNpcLookAtPlayers(enabled);
                    citizens.updateLookAtPlayers(claim.getId(), enabled);
                    plugin.getDatabaseManager().saveClaim(claim);
                    openMainMenu(player, claim);
                });
        }

        addButton(s, items + "close", size - 5, Material.BARRIER, "&c&l✕ Close",
            shop().getConfigLore(items + "close.lore", "&7Click to close"), ph, click -> player.closeInventory());
        open(player, s);
    }

    // Members Page
    private void openMembersMenu(Player player, Claim claim, int page) {
        Map<String, String> ph = claimPlaceholders(claim);
        // Always 54 slots, because addPage uses slots 0-44 for entries and the bottom row for
        // navigation and back.
        Session s = newSession(claim, false, 54, replace(shop().getConfigString(PATH + "members.title", "&8Members: {claim}"), ph));

        List<Map.Entry<UUID, ClaimRole>> members = new ArrayList<>(claim.getAllPlayerRoles().entrySet());
        // Members are sorted by lowercased name. Players with no known name sort by their UUID
        // string, which playerName returns for them.
        members.sort(Comparator.comparing(entry -> playerName(entry.getKey()).toLowerCase()));
        List<ItemStack> items = new ArrayList<>();
        List<Consumer<ClickType>> actions = new ArrayList<>();
        for (Map.Entry<UUID, ClaimRole> member : members) {
            UUID uuid = member.getKey();
            String name = playerName(uuid);
            ClaimRole role = member.getValue();
            // A plain click switches between two roles: a MANAGER becomes TRUSTED, and any other
            // role becomes MANAGER.
            ClaimRole next = role == ClaimRole.MANAGER ? ClaimRole.TRUSTED : ClaimRole.MANAGER;
            Map<String, String> mph = new HashMap<>(ph);
            mph.put("{player}", name);
            mph.put("{role}", role.getDisplayName());
            mph.put("{role_color}", role.getColor());
            mph.put("{next_role}", next.getDisplayName());
            items.add(shop().createItemFromConfig(PATH + "members.member", "material", Material.PLAYER_HEAD,
                shop().getConfigString(PATH + "members.member.name", "{role_color}{player}"),
                shop().getConfigLore(PATH + "members.member.lore", "&7Role: {role_color}{role}", "", "&eClick: make {next_role}", "&cShift-click: remove"),
                mph));
            // Each member's action is stored at the same list index as its item, so addPage can
            // pair them by position.
            actions.add(click -> {
                if (click.isShiftClick()) {
                    // Removal is saved the same way as /untrust.
                    if (plugin.getClaimManager().untrustPlayer(claim, uuid)) {
                        player.sendMessage(config.getMessage("claims.untrusted", "{player}", name));
                    }
                } else {
                    // A role change is stored through saveTrustedPlayers, not saveClaim.
                    claim.setPlayerRole(uuid, next);
                    plugin.getDatabaseManager().saveTrustedPlayers(claim);
                    player.sendMessage(config.getMessage("claim-gui.member-role-changed", "{player}", name, "{role}", next.getDisplayName()));
                }
                // The same page is reopened. If a removal leaves that page empty, addPage shows no
                // entries and only the previous-page button.
                openMembersMenu(player, claim, page);
            });
        }
        addPage(s, items, actions, page, p -> openMembersMenu(player, claim, p));
        addButton(s, PATH + "navigation.back", 49, Material.OAK_DOOR, "&7« Back", List.of(), ph, click -> openMainMenu(player, claim));
        open(player, s);
    }

    // Subclaim Tool
    private void giveSubclaimTool(Player player, Claim claim) {
        player.getInventory().addItem(createSubclaimTool(claim));
        player.closeInventory();
        player.sendMessage(config.getMessage("claim-gui.subclaim-tool-given", "{claim}", claim.getDisplayName()));
    }

    /**
     * Built like ClaimToolListener.createClaimTool from subclaim-tool.*, plus the "subclaim_tool"
     * entry that ClaimToolListener reads as the parent claim id.
     */
    private ItemStack createSubclaimTool(Claim claim) {
        // The material, name, lore and glow come from the subclaim-tool settings. Without item
        // meta, a plain item of that material is returned.
        ItemStack tool = new ItemStack(config.getSubclaimToolMaterial());
        ItemMeta meta = tool.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(config.getSubclaimToolName());
            List<String> lore = config.getSubclaimToolLore();
            if (!lore.isEmpty()) {
                meta.setLore(lore);
            }
            if (config.isSubclaimToolGlowing()) {
                // UNBREAKING is added at level 1 with the level restriction ignored and then
                // hidden by HIDE_ENCHANTS, so only the enchantment glint shows.
                meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            // Stores the claim id as an integer under this plugin's "subclaim_tool" key, which
            // ties the tool to this claim.
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "subclaim_tool"), PersistentDataType.INTEGER, claim.getId());
            tool.setItemMeta(meta);
        }
        return tool;
    }

    // Flags Editor
    public void openFlagsMenu(Player player, Claim claim) {
        // This public entry point is the only one that checks canEditFlags, so managers with
        // MANAGE_FLAGS can use it.
        if (!canEditFlags(player, claim)) {
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }
        openFlagsMenu(player, claim, ClaimRole.VISITOR, 0);
    }

    private void openFlagsMenu(Player player, Claim claim, ClaimRole role, int page) {
        ClaimFlag[] flags = ClaimFlag.values();
        // This is a ceiling division. For example, 50 flags give (50 + 44) / 45 = 2 pages, and
        // exactly 45 give 1.
        int pages = (flags.length + PAGE_SIZE - 1) / PAGE_SIZE;
        // Clamps the page into 0..pages-1, so a page number beyond the end shows the last page.
        // With no flags, pages is 0 and the result is 0.
        page = Math.max(0, Math.min(page, pages - 1));
        // The lambdas below need an effectively final copy of the clamped page.
        final int shownPage = page;

        Map<String, String> ph = claimPlaceholders(claim);
        ph.put("{role}", role.getDisplayName());
        ph.put("{page}", String.valueOf(page + 1));
        ph.put("{pages}", String.valueOf(pages));
        Session s = newSession(claim, true, 54, replace(shop().getConfigString(PATH + "flags.title", "&8Flags: {role} ({page}/{pages})"), ph));

        List<ItemStack> items = new ArrayList<>();
        List<Consumer<ClickType>> actions = new ArrayList<>();
        for (ClaimFlag flag : flags) {
            Map<String, String> fph = new HashMap<>(ph);
            fph.put("{flag}", flag.getDisplayName());
            fph.put("{description}", flag.getDescription());
            fph.put("{category}", flag.getCategory().getDisplayName());
            // The state shown is the flag's value for the role being edited, not for the viewing
            // player.
            fph.put("{state}", stateText(claim.getPermissions().hasFlag(role, flag)));
            fph.put("{permission}", flag.getPermission());
            List<String> lore = new ArrayList<>(shop().getConfigLore(PATH + "flags.flag.lore",
                "&7{description}", "&8{category}", "", "&eClick to toggle for {role}"));
            // Flags that need a permission get an extra lore line after the configured lore.
            if (flag.requiresPermission()) {
                lore.add(shop().getConfigString(PATH + "flags.flag.permission-line", "&8Needs {permission}"));
            }
            items.add(shop().applyItemMeta(new ItemStack(flag.getIcon()),
                shop().getConfigString(PATH + "flags.flag.name", "&e{flag}: {state}"), lore, fph));
            actions.add(click -> {
                // The permission is checked at click time. A player without it gets a message and
                // the flag stays unchanged.
                if (flag.requiresPermission() && !player.hasPermission(flag.getPermission())) {
                    player.sendMessage(config.getMessage("claim-gui.flag-no-permission",
                        "{flag}", flag.getDisplayName(), "{permission}", flag.getPermission()));
                    return;
                }
                // Every toggle is saved right away, and the menu is then rebuilt on the same page
                // so the new state shows.
                claim.getPermissions().toggleFlag(role, flag);
                plugin.getDatabaseManager().saveClaim(claim);
                openFlagsMenu(player, claim, role, shownPage);
            });
        }
        addPage(s, items, actions, page, p -> openFlagsMenu(player, claim, role, p));

        // Steps to the next role with wrap-around: VISITOR to TRUSTED, TRUSTED to MANAGER, and
        // MANAGER to VISITOR (index 2 + 1 = 3, and 3 % 3 = 0).
        ClaimRole next = EDITABLE_ROLES[(Arrays.asList(EDITABLE_ROLES).indexOf(role) + 1) % EDITABLE_ROLES.length];
        ph.put("{next_role}", next.getDisplayName());
        String buttons = PATH + "flags.items.";
        addButton(s, buttons + "role", 47, Material.NAME_TAG, "&6Role: {role}",
            shop().getConfigLore(buttons + "role.lore", "&7Click to edit {next_role}"), ph, click -> openFlagsMenu(player, claim, next, 0));
        addButton(s, buttons + "reset", 51, Material.TNT, "&c&lReset {role}",
            shop().getConfigLore(buttons + "reset.lore", "&7Set this role's flags", "&7back to the defaults"), ph, click -> {
                // Only the shown role goes back to the defaults. The reset is saved and the
                // current page is kept.
                claim.getPermissions().resetToDefaults(role);
                plugin.getDatabaseManager().saveClaim(claim);
                player.sendMessage(config.getMessage("claim-gui.flags-reset", "{role}", role.getDisplayName()));
                openFlagsMenu(player, claim, role, shownPage);
            });
        // A manager who may edit flags but not the claim gets a close button instead.
        addButton(s, PATH + "navigation.back", 49, Material.OAK_DOOR, "&7« Back", List.of(), ph, click -> {
            // The owner and admins go back to the main menu. Everyone else only gets the inventory
            // closed.
            if (canManage(player, claim)) {
                openMainMenu(player, claim);
            } else {
                player.closeInventory();
            }
        });
        open(player, s);
    }

    // Cleanup
    public void shutdown() {
        // A copy of the keys, because closeInventory fires onInventoryClose, which removes entries.
        for (UUID uuid : new ArrayList<>(sessions.keySet())) {
            // getPlayer returns null for players who are not online, so only online players get
            // their menu closed.
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                player.closeInventory();
            }
        }
        // Both maps are cleared after the loop, so they end up empty even for players who are
        // offline.
        sessions.clear();
        lastClicks.clear();
    }

    // Event Handlers
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks by non-players and clicks in inventories that are not these menus pass through
        // untouched.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!(event.getInventory().getHolder() instanceof MenuHolder)) return;

        // Cancelled first, so nothing leaves a menu even when the click is ignored.
        event.setCancelled(true);

        // A click within 250 ms of the last accepted one is dropped but stays cancelled. Only
        // accepted clicks update the timestamp.
        if (isOnCooldown(player)) return;
        lastClicks.put(player.getUniqueId(), System.currentTimeMillis());

        // Raw slots below the menu size belong to the menu. Larger slots belong to the player's
        // own inventory, and negative ones lie outside the window.
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= event.getInventory().getSize()) return;

        Session session = sessions.get(player.getUniqueId());
        // The session must belong to this exact inventory. An older menu the player still has open
        // has no actions to run.
        if (session == null || session.inventory != event.getInventory()) return;
        Consumer<ClickType> action = session.actions.get(slot);
        if (action == null) return;

        // Rights and the claim itself are checked again: both may have changed since opening.
        Claim claim = session.claim;
        // If the claim was deleted while the menu was open, the menu closes without running the
        // action.
        if (plugin.getClaimManager().getClaimById(claim.getId()) == null) {
            player.closeInventory();
            return;
        }
        // The flags editor needs canEditFlags and the other menus need canManage, checked again
        // because roles or ownership may have changed.
        if (session.flagsMenu ? !canEditFlags(player, claim) : !canManage(player, claim)) {
            player.closeInventory();
            player.sendMessage(config.getMessage("claims.not-owner"));
            return;
        }
        // The click type is passed on, so actions can tell a shift-click from a plain click.
        action.accept(event.getClick());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        // Dragging spreads items over several slots and never reaches onInventoryClick, so it is
        // blocked here separately.
        if (event.getInventory().getHolder() instanceof MenuHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof MenuHolder)) return;

        UUID uuid = event.getPlayer().getUniqueId();
        Session session = sessions.get(uuid);
        // Only the session of this inventory ends; a menu opened in its place keeps its own.
        if (session != null && session.inventory == event.getInventory()) {
            // The click cooldown is dropped together with the session.
            sessions.remove(uuid);
            lastClicks.remove(uuid);
        }
    }

    // Helpers

    private boolean canManage(Player player, Claim claim) {
        // The claim owner or any holder of horizonsclaims.admin counts as a manager here.
        return claim.getOwnerUUID().equals(player.getUniqueId()) || player.hasPermission("horizonsclaims.admin");
    }

    private boolean canEditFlags(Player player, Claim claim) {
        // Flag editing also goes to anyone whose role in the claim holds MANAGE_FLAGS.
        return canManage(player, claim) || claim.hasFlag(player.getUniqueId(), ClaimFlag.MANAGE_FLAGS);
    }

    private boolean isOnCooldown(Player player) {
        Long lastClick = lastClicks.get(player.getUniqueId());
        // True while fewer than CLICK_COOLDOWN_MS have passed since the last accepted click. A
        // player with no recorded click is never on cooldown.
        return lastClick != null && (System.currentTimeMillis() - lastClick) < CLICK_COOLDOWN_MS;
    }

    private Session newSession(Claim claim, boolean flagsMenu, int size, String title) {
        // The holder is created first because createInventory needs it, and it gets the inventory
        // afterwards. Its type is what the event handlers check for.
        MenuHolder holder = new MenuHolder();
        Inventory inv = Bukkit.createInventory(holder, size, ColorUtils.translate(title));
        holder.inventory = inv;
        // The background is filled before any items or buttons are placed, so those overwrite it.
        shop().fillBackground(inv, size);
        return new Session(inv, claim, flagsMenu);
    }

    private void open(Player player, Session session) {
        // Stored before opening: the close event of the previous menu then leaves this one in place.
        sessions.put(player.getUniqueId(), session);
        // openInventory fires a close event for the menu being replaced, and onInventoryClose
        // ignores it because the stored session already points to this inventory.
        player.openInventory(session.inventory);
    }

    /**
     * Puts the entries of one page into slots 0-44 and previous/next buttons into the last row.
     */
    private void addPage(Session s, List<ItemStack> items, List<Consumer<ClickType>> actions, int page, IntConsumer openPage) {
        // The page's first entry index. For example, page 1 starts at 45 and fills slots 0-44 with
        // entries 45-89.
        int start = page * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && start + i < items.size(); i++) {
            s.inventory.setItem(i, items.get(start + i));
            s.actions.put(i, actions.get(start + i));
        }
        // The previous-page button appears on every page after the first.
        if (page > 0) {
            addButton(s, PATH + "navigation.previous", 45, Material.ARROW, "&e« Previous page", List.of(), null,
                click -> openPage.accept(page - 1));
        }
        // A next-page button appears only if entries remain after this page. For example, with 45
        // entries, page 0 has none because 0 + 45 < 45 is false.
        if (start + PAGE_SIZE < items.size()) {
            addButton(s, PATH + "navigation.next", 53, Material.ARROW, "&eNext page »", List.of(), null,
                click -> openPage.accept(page + 1));
        }
    }

    /**
     * Places a configured button (slot, material and name under path; lore as given) and binds its
     * action. A slot outside the inventory skips the button.
     */
    private void addButton(Session s, String path, int defaultSlot, Material fallback, String defaultName,
                           List<String> lore, Map<String, String> placeholders, Consumer<ClickType> action) {
        // The configured slot overrides the default. A slot outside the inventory, such as 49 in a
        // 27-slot menu, skips the button.
        int slot = config.getGuiSlot(path + ".slot", defaultSlot);
        if (slot < 0 || slot >= s.inventory.getSize()) return;
        s.inventory.setItem(slot, shop().createItemFromConfig(path, "material", fallback, shop().getConfigString(path + ".name", defaultName), lore, placeholders));
        // Buttons without an action are display only, like the info book.
        if (action != null) {
            s.actions.put(slot, action);
        }
    }

    private Map<String, String> claimPlaceholders(Claim claim) {
        Map<String, String> ph = new HashMap<>();
        ph.put("{claim}", claim.getDisplayName());
        ph.put("{owner}", String.valueOf(claim.getOwnerName()));
        ph.put("{world}", claim.getWorldName());
        ph.put("{width}", String.valueOf(claim.getWidth()));
        ph.put("{length}", String.valueOf(claim.getLength()));
        ph.put("{area}", String.valueOf(claim.getArea()));
        ph.put("{min_x}", String.valueOf(claim.getMinX()));
        ph.put("{min_z}", String.valueOf(claim.getMinZ()));
        ph.put("{max_x}", String.valueOf(claim.getMaxX()));
        ph.put("{max_z}", String.valueOf(claim.getMaxZ()));
        ph.put("{created}", claim.getCreatedAt().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        // The members count is the number of players with any role in the claim.
        ph.put("{members}", String.valueOf(claim.getAllPlayerRoles().size()));
        return ph;
    }

    private String stateText(boolean on) {
        return on ? shop().getConfigString(PATH + "state-on", "&aON") : shop().getConfigString(PATH + "state-off", "&cOFF");
    }

    private String playerName(UUID uuid) {
        OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
        // Falls back to the UUID string when the server knows no name for the player.
        return op.getName() != null ? op.getName() : uuid.toString();
    }

    // Item and text helpers are the shop's, which reads the same gui file.
    private ClaimBlockShopGUI shop() {
        // The shop GUI is fetched from the plugin on each call instead of being stored.
        return plugin.getShopGUI();
    }

    private String replace(String text, Map<String, String> placeholders) {
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // Each key is replaced as plain text, not as a pattern. A null map returns the
                // text unchanged.
                text = text.replace(entry.getKey(), entry.getValue());
            }
        }
        return text;
    }

    /**
     * Marks an inventory as one of these menus; set after creation, since createInventory needs
     * the holder first.
     */
    private static class MenuHolder implements InventoryHolder {
        /**
         * This is assigned right after createInventory and is null until then.
         */
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * One open menu: its claim, whether the flag rights apply, and the action of each slot.
     */
    private static class Session {
        final Inventory inventory;
        final Claim claim;
        final boolean flagsMenu;
        /**
         * Maps each slot number to the action of its button. Slots without an entry do nothing
         * when clicked.
         */
        final Map<Integer, Consumer<ClickType>> actions = new HashMap<>();

        Session(Inventory inventory, Claim claim, boolean flagsMenu) {
            this.inventory = inventory;
            this.claim = claim;
            this.flagsMenu = flagsMenu;
        }
    }
}
