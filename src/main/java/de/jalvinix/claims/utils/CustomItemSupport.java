/*
 * Turns item descriptors from configuration into Bukkit ItemStacks, reaching optional custom-item
 * plugins through reflection so that none of them is needed at compile time. init must run first:
 * for each plugin that is enabled, it looks up the API classes and methods, caches them in static
 * fields and sets that plugin's availability flag. parseFromConfig reads a string from a config
 * section and passes it to parseCustomItem, which picks one per-plugin getter by a
 * case-insensitive prefix. If that gives nothing, parseFromConfig tries dedicated section keys,
 * then a vanilla Material, then the fallback. The getters catch exceptions and return null, and
 * all state is static and shared by every caller.
 */
package de.jalvinix.claims.utils;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Utility class for supporting custom item plugins:
 * ItemsAdder, Oraxen, HeadDatabase, MMOItems, Slimefun, Nexo, ExecutableItems, EcoItems
 */
public class CustomItemSupport {

    /**
     * Availability flags, set only by init and only once the plugin is enabled and its hook
     * methods have resolved; each getter checks its flag before touching the cached methods.
     */
    private static boolean itemsAdderAvailable = false;
    private static boolean oraxenAvailable = false;
    private static boolean headDatabaseAvailable = false;
    private static boolean mmoItemsAvailable = false;
    private static boolean slimefunAvailable = false;
    private static boolean nexoAvailable = false;
    private static boolean executableItemsAvailable = false;
    private static boolean ecoItemsAvailable = false;

    // Cached methods for reflection
    private static Method itemsAdderGetCustomItem;
    private static Method oraxenGetItemById;
    private static Method headDatabaseGetItemHead;
    private static Method mmoItemsGetItem;
    private static Method mmoItemsGetType;
    private static Method slimefunGetById;
    /**
     * Instance method invoked on the SlimefunItem object that slimefunGetById returns.
     */
    private static Method slimefunGetItem;
    private static Method nexoGetItemById;
    private static Method executableItemsGetById;
    private static Method executableItemsGetItem;
    private static Method ecoItemsGetById;

    /**
     * Kept only so that init can log through the owning plugin's logger.
     */
    private static JavaPlugin plugin;

    /**
     * Flags are only ever set to true here, so a repeat call can add hooks but never clears one
     * that is already set.
     */
    public static void init(JavaPlugin javaPlugin) {
        plugin = javaPlugin;

        // Check ItemsAdder
        if (Bukkit.getPluginManager().isPluginEnabled("ItemsAdder")) {
            // An enabled plugin may still lack the expected API classes or signatures; any
            // reflection failure is logged as a warning and leaves the flag false, and the other
            // hooks still load.
            try {
                Class<?> customStackClass = Class.forName("dev.lone.itemsadder.api.CustomStack");
                // Static factory taking an id, so the getter later invokes it with a null
                // receiver.
                itemsAdderGetCustomItem = customStackClass.getMethod("getInstance", String.class);
                itemsAdderAvailable = true;
                plugin.getLogger().info("ItemsAdder support enabled!");
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "ItemsAdder found but could not hook: " + e.getMessage());
            }
        }

        // Check Oraxen
        if (Bukkit.getPluginManager().isPluginEnabled("Oraxen")) {
            try {
                Class<?> oraxenItemsClass = Class.forName("io.th0rgal.oraxen.api.OraxenItems");
                oraxenGetItemById = oraxenItemsClass.getMethod("getItemById", String.class);
                oraxenAvailable = true;
                plugin.getLogger().info("Oraxen support enabled!");
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Oraxen found but could not hook: " + e.getMessage());
            }
        }

        // Check HeadDatabase
        if (Bukkit.getPluginManager().isPluginEnabled("HeadDatabase")) {
            try {
                Class<?> headDatabaseApiClass = Class.forName("me.arcaniax.hdb.api.HeadDatabaseAPI");
                headDatabaseGetItemHead = headDatabaseApiClass.getMethod("getItemHead", String.class);
                headDatabaseAvailable = true;
                plugin.getLogger().info("HeadDatabase support enabled!");
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "HeadDatabase found but could not hook: " + e.getMessage());
            }
        }

        // Check MMOItems
        if (Bukkit.getPluginManager().isPluginEnabled("MMOItems")) {
            try {
                Class<?> mmoItemsClass = Class.forName("net.Indyuce.mmoitems.MMOItems");
                Class<?> typeClass = Class.forName("net.Indyuce.mmoitems.api.Type");
                // MMOItems.plugin() is static and returns the running instance; its runtime class
                // is where getItem is looked up below.
                Method getInstanceMethod = mmoItemsClass.getMethod("plugin");
                Object mmoInstance = getInstanceMethod.invoke(null);
                mmoItemsGetType = mmoItemsClass.getMethod("getType", String.class);

                // Make sure the MMOItem class is present
                Class.forName("net.Indyuce.mmoitems.api.item.mmoitem.MMOItem");
                Class<?> managerClass = mmoInstance.getClass();
                // getItem(Type, String) is resolved on the instance's runtime class; if it is
                // missing, the catch leaves mmoItemsAvailable false.
                mmoItemsGetItem = managerClass.getMethod("getItem", typeClass, String.class);
                mmoItemsAvailable = true;
                plugin.getLogger().info("MMOItems support enabled!");
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "MMOItems found but could not hook: " + e.getMessage());
            }
        }

        // Check Slimefun
        if (Bukkit.getPluginManager().isPluginEnabled("Slimefun")) {
            try {
                Class<?> slimefunItemClass = Class.forName("io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem");
                // getById is static and returns null for an unknown id; getItem is an instance
                // method on the returned item.
                slimefunGetById = slimefunItemClass.getMethod("getById", String.class);
                slimefunGetItem = slimefunItemClass.getMethod("getItem");
                slimefunAvailable = true;
                plugin.getLogger().info("Slimefun support enabled!");
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Slimefun found but could not hook: " + e.getMessage());
            }
        }

        // Check Nexo
        if (Bukkit.getPluginManager().isPluginEnabled("Nexo")) {
            try {
                Class<?> nexoItemsClass = Class.forName("com.nexomc.nexo.api.NexoItems");
                // Nexo names its static lookup itemById, unlike getItemById in Oraxen.
                nexoGetItemById = nexoItemsClass.getMethod("itemById", String.class);
                nexoAvailable = true;
                plugin.getLogger().info("Nexo support enabled!");
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Nexo found but could not hook: " + e.getMessage());
            }
        }

        // Check ExecutableItems
        if (Bukkit.getPluginManager().isPluginEnabled("ExecutableItems")) {
            try {
                Class<?> eiManagerClass = Class.forName("com.ssomar.score.api.executableitems.ExecutableItemsAPI");
                // The getter treats this method's result as Optional-like and unwraps it with
                // isPresent and get.
                executableItemsGetById = eiManagerClass.getMethod("getExecutableItem", String.class);
                executableItemsAvailable = true;
                plugin.getLogger().info("ExecutableItems support enabled!");
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "ExecutableItems found but could not hook: " + e.getMessage());
            }
        }

        // Check EcoItems
        if (Bukkit.getPluginManager().isPluginEnabled("EcoItems")) {
            try {
                Class<?> ecoItemsClass = Class.forName("com.willfp.ecoitems.items.EcoItems");
                // Static lookup named getByID, with uppercase ID.
                ecoItemsGetById = ecoItemsClass.getMethod("getByID", String.class);
                ecoItemsAvailable = true;
                plugin.getLogger().info("EcoItems support enabled!");
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "EcoItems found but could not hook: " + e.getMessage());
            }
        }
    }

    /**
     * Parse a material/item from config. Supports:
     * - Vanilla materials: STONE
     * - ItemsAdder: itemsadder:my_custom_item
     * - Oraxen: oraxen:my_custom_item
     * - HeadDatabase: hdb:head_id or head-database:head_id
     * - MMOItems: mmoitems:TYPE:id
     * - Slimefun: slimefun:ITEM_ID
     * - Nexo: nexo:item_id
     * - ExecutableItems: executableitems:item_id
     * - EcoItems: ecoitems:item_id
     */
    public static ItemStack parseFromConfig(ConfigurationSection section, String materialKey, Material fallback) {
        // A null section yields a plain stack of the fallback material; fallback itself must not
        // be null, since its name() is read below.
        if (section == null) {
            return new ItemStack(fallback);
        }

        // With the key absent, the fallback's name is used: for fallback STONE the string is
        // "STONE", which has no plugin prefix, so the vanilla branch at the end builds STONE.
        String materialString = section.getString(materialKey, fallback.name());

        // Try custom item plugins first
        ItemStack customItem = parseCustomItem(materialString);
        if (customItem != null) {
            return customItem;
        }

        // Check for head-database option
        if (section.contains("head-database")) {
            String headId = section.getString("head-database");
            if (headId != null && !headId.isEmpty()) {
                ItemStack headItem = getHeadDatabaseItem(headId);
                if (headItem != null) return headItem;
            }
        }

        // Check for itemsadder option
        if (section.contains("itemsadder")) {
            String itemId = section.getString("itemsadder");
            if (itemId != null && !itemId.isEmpty()) {
                ItemStack iaItem = getItemsAdderItem(itemId);
                if (iaItem != null) return iaItem;
            }
        }

        // Check for oraxen option
        if (section.contains("oraxen")) {
            String itemId = section.getString("oraxen");
            if (itemId != null && !itemId.isEmpty()) {
                ItemStack oraxenItem = getOraxenItem(itemId);
                if (oraxenItem != null) return oraxenItem;
            }
        }

        // Fallback to vanilla material
        try {
            // Upper-casing lets "stone" match STONE; an unresolved prefixed string such as
            // "oraxen:ruby" becomes "ORAXEN:RUBY", valueOf throws IllegalArgumentException, and
            // the fallback is returned.
            return new ItemStack(Material.valueOf(materialString.toUpperCase()));
        } catch (IllegalArgumentException e) {
            return new ItemStack(fallback);
        }
    }

    /**
     * Parse a custom item string with prefixes
     */
    public static ItemStack parseCustomItem(String materialString) {
        // Null or empty gives null, so parseFromConfig goes on to its other sources.
        if (materialString == null || materialString.isEmpty()) {
            return null;
        }

        // The lowered copy is used only for matching prefixes; ids are cut from the original
        // string, so their case is kept.
        String lower = materialString.toLowerCase();

        // ItemsAdder: itemsadder:namespace:item_id
        if (lower.startsWith("itemsadder:")) {
            // Everything after the prefix is passed on, so "ItemsAdder:MyPack:Ruby" yields
            // "MyPack:Ruby" with its namespace intact.
            String itemId = materialString.substring("itemsadder:".length());
            return getItemsAdderItem(itemId);
        }

        // Oraxen: oraxen:item_id
        if (lower.startsWith("oraxen:")) {
            String itemId = materialString.substring("oraxen:".length());
            return getOraxenItem(itemId);
        }

        // HeadDatabase: hdb:head_id or head-database:head_id
        if (lower.startsWith("hdb:") || lower.startsWith("head-database:")) {
            // Chooses which prefix length to strip, based on which of the two spellings matched.
            String headId = lower.startsWith("hdb:")
                ? materialString.substring("hdb:".length())
                : materialString.substring("head-database:".length());
            return getHeadDatabaseItem(headId);
        }

        // MMOItems: mmoitems:TYPE:id
        if (lower.startsWith("mmoitems:")) {
            String rest = materialString.substring("mmoitems:".length());
            int colonIdx = rest.indexOf(':');
            // Both parts must be non-empty: for "mmoitems:SWORD:cutlass", rest is "SWORD:cutlass",
            // colonIdx is 5, type is "SWORD" and id is "cutlass"; "mmoitems:SWORD:" fails this
            // test, no later prefix matches, and null is returned.
            if (colonIdx > 0 && colonIdx < rest.length() - 1) {
                String type = rest.substring(0, colonIdx);
                String id = rest.substring(colonIdx + 1);
                return getMmoItem(type, id);
            }
        }

        // Slimefun: slimefun:ITEM_ID
        if (lower.startsWith("slimefun:")) {
            String itemId = materialString.substring("slimefun:".length());
            return getSlimefunItem(itemId);
        }

        // Nexo: nexo:item_id
        if (lower.startsWith("nexo:")) {
            String itemId = materialString.substring("nexo:".length());
            return getNexoItem(itemId);
        }

        // ExecutableItems: executableitems:item_id
        if (lower.startsWith("executableitems:")) {
            String itemId = materialString.substring("executableitems:".length());
            return getExecutableItem(itemId);
        }

        // EcoItems: ecoitems:item_id
        if (lower.startsWith("ecoitems:")) {
            String itemId = materialString.substring("ecoitems:".length());
            return getEcoItem(itemId);
        }

        // No known prefix; vanilla material names are handled by the caller, not here.
        return null;
    }

    /**
     * Get an item from ItemsAdder
     */
    public static ItemStack getItemsAdderItem(String itemId) {
        if (!itemsAdderAvailable || itemsAdderGetCustomItem == null) {
            return null;
        }
        try {
            // Static call with a null receiver; a null result means ItemsAdder has no item with
            // that id.
            Object customStack = itemsAdderGetCustomItem.invoke(null, itemId);
            if (customStack == null) return null;

            // getItemStack is resolved on the runtime class of the returned object on each call.
            Method getItemStack = customStack.getClass().getMethod("getItemStack");
            return (ItemStack) getItemStack.invoke(customStack);
        } catch (Exception e) {
            // Any reflection or cast failure is treated like an unknown id, so callers see only
            // null.
            return null;
        }
    }

    /**
     * Get an item from Oraxen
     */
    public static ItemStack getOraxenItem(String itemId) {
        if (!oraxenAvailable || oraxenGetItemById == null) {
            return null;
        }
        try {
            // Oraxen returns a builder rather than a stack, so build() is invoked on it to get the
            // ItemStack.
            Object itemBuilder = oraxenGetItemById.invoke(null, itemId);
            if (itemBuilder == null) return null;

            Method build = itemBuilder.getClass().getMethod("build");
            return (ItemStack) build.invoke(itemBuilder);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get a player head from HeadDatabase
     */
    public static ItemStack getHeadDatabaseItem(String headId) {
        if (!headDatabaseAvailable || headDatabaseGetItemHead == null) {
            return null;
        }
        try {
            // getItemHead is an instance method, so each call creates a new API object through its
            // no-argument constructor.
            Class<?> apiClass = Class.forName("me.arcaniax.hdb.api.HeadDatabaseAPI");
            Object apiInstance = apiClass.getDeclaredConstructor().newInstance();

            return (ItemStack) headDatabaseGetItemHead.invoke(apiInstance, headId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get an item from MMOItems
     */
    public static ItemStack getMmoItem(String type, String id) {
        // Only the flag is checked: this method resolves the MMOItems class and its methods again
        // on each call instead of using the cached ones.
        if (!mmoItemsAvailable) {
            return null;
        }
        try {
            Class<?> mmoItemsClass = Class.forName("net.Indyuce.mmoitems.MMOItems");
            Method pluginMethod = mmoItemsClass.getMethod("plugin");
            Object mmoInstance = pluginMethod.invoke(null);

            // Get Type
            Method getTypeMethod = mmoInstance.getClass().getMethod("getTypes");
            Object typeManager = getTypeMethod.invoke(mmoInstance);
            Method getMethod = typeManager.getClass().getMethod("get", String.class);
            // The type name is upper-cased before lookup, so "sword" finds the type registered as
            // "SWORD"; an unknown type gives null.
            Object typeObj = getMethod.invoke(typeManager, type.toUpperCase());
            if (typeObj == null) return null;

            // Get item
            Method getItemMethod = mmoInstance.getClass().getMethod("getItem", typeObj.getClass().getSuperclass(), String.class);
            Object mmoItem = getItemMethod.invoke(mmoInstance, typeObj, id);
            if (mmoItem == null) return null;

            // Build the item
            Method newBuilder = mmoItem.getClass().getMethod("newBuilder");
            Object builder = newBuilder.invoke(mmoItem);
            Method buildMethod = builder.getClass().getMethod("build");
            return (ItemStack) buildMethod.invoke(builder);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get an item from Slimefun
     */
    public static ItemStack getSlimefunItem(String itemId) {
        if (!slimefunAvailable || slimefunGetById == null) {
            return null;
        }
        try {
            // Static lookup; a null result means Slimefun has no item with that id.
            Object sfItem = slimefunGetById.invoke(null, itemId);
            if (sfItem == null) return null;

            // Uses the getItem method cached by init, invoked on the returned SlimefunItem.
            return (ItemStack) slimefunGetItem.invoke(sfItem);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get an item from Nexo
     */
    public static ItemStack getNexoItem(String itemId) {
        if (!nexoAvailable || nexoGetItemById == null) {
            return null;
        }
        try {
            // Like Oraxen, Nexo returns a builder, and build() produces the stack.
            Object itemBuilder = nexoGetItemById.invoke(null, itemId);
            if (itemBuilder == null) return null;

            Method build = itemBuilder.getClass().getMethod("build");
            return (ItemStack) build.invoke(itemBuilder);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get an item from ExecutableItems
     */
    public static ItemStack getExecutableItem(String itemId) {
        if (!executableItemsAvailable || executableItemsGetById == null) {
            return null;
        }
        try {
            // The result is handled as Optional-like: isPresent and get are resolved on its
            // runtime class, and an empty result gives null.
            Object optionalEi = executableItemsGetById.invoke(null, itemId);
            if (optionalEi == null) return null;

            Method isPresent = optionalEi.getClass().getMethod("isPresent");
            if (!(Boolean) isPresent.invoke(optionalEi)) return null;

            Method get = optionalEi.getClass().getMethod("get");
            Object ei = get.invoke(optionalEi);

            // buildItem(int, Optional) is called with an amount of 1 and an empty Optional.
            Method buildItem = ei.getClass().getMethod("buildItem", int.class, Optional.class);
            return (ItemStack) buildItem.invoke(ei, 1, Optional.empty());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get an item from EcoItems
     */
    public static ItemStack getEcoItem(String itemId) {
        if (!ecoItemsAvailable || ecoItemsGetById == null) {
            return null;
        }
        try {
            // A null result means no EcoItems item with that id; otherwise its getItemStack gives
            // the stack.
            Object ecoItem = ecoItemsGetById.invoke(null, itemId);
            if (ecoItem == null) return null;

            Method getItemStack = ecoItem.getClass().getMethod("getItemStack");
            return (ItemStack) getItemStack.invoke(ecoItem);
        } catch (Exception e) {
            return null;
        }
    }

    // Getters for availability checks
    public static boolean isItemsAdderAvailable() { return itemsAdderAvailable; }
    /**
     * These report the flags set by init, so all of them are false until init has run.
     */
    public static boolean isOraxenAvailable() { return oraxenAvailable; }
    public static boolean isHeadDatabaseAvailable() { return headDatabaseAvailable; }
    public static boolean isMmoItemsAvailable() { return mmoItemsAvailable; }
    public static boolean isSlimefunAvailable() { return slimefunAvailable; }
    public static boolean isNexoAvailable() { return nexoAvailable; }
    public static boolean isExecutableItemsAvailable() { return executableItemsAvailable; }
    public static boolean isEcoItemsAvailable() { return ecoItemsAvailable; }

    /**
     * True as soon as at least one hook succeeded in init.
     */
    public static boolean isAnyCustomItemPluginAvailable() {
        return itemsAdderAvailable || oraxenAvailable || headDatabaseAvailable ||
               mmoItemsAvailable || slimefunAvailable || nexoAvailable ||
               executableItemsAvailable || ecoItemsAvailable;
    }
}
