// Stand-in for the Oraxen API (no Oraxen here): only the members CustomItemSupport reaches.
package io.th0rgal.oraxen.items;

import org.bukkit.inventory.ItemStack;

import standin.plugins.CustomItemPlugin;

public class ItemBuilder {

    private final String id;

    public ItemBuilder(String id) {
        this.id = id;
    }

    public ItemStack build() {
        return CustomItemPlugin.createItem("Oraxen", id);
    }
}
