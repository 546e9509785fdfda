// Stand-in for the Slimefun API (no Slimefun here): only the members CustomItemSupport reaches.
package io.github.thebusybiscuit.slimefun4.api.items;

import org.bukkit.inventory.ItemStack;

import standin.plugins.CustomItemPlugin;

public class SlimefunItem {

    private final String id;

    private SlimefunItem(String id) {
        this.id = id;
    }

    public static SlimefunItem getById(String id) {
        return CustomItemPlugin.isKnown("Slimefun", id) ? new SlimefunItem(id) : null;
    }

    public ItemStack getItem() {
        return CustomItemPlugin.createItem("Slimefun", id);
    }
}
