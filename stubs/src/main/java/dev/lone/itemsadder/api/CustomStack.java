// Stand-in for the ItemsAdder API (no ItemsAdder here): only the members CustomItemSupport reaches.
package dev.lone.itemsadder.api;

import org.bukkit.inventory.ItemStack;

import standin.plugins.CustomItemPlugin;

public class CustomStack {

    private final String namespacedId;

    private CustomStack(String namespacedId) {
        this.namespacedId = namespacedId;
    }

    public static CustomStack getInstance(String namespacedId) {
        return CustomItemPlugin.isKnown("ItemsAdder", namespacedId) ? new CustomStack(namespacedId) : null;
    }

    public ItemStack getItemStack() {
        return CustomItemPlugin.createItem("ItemsAdder", namespacedId);
    }
}
