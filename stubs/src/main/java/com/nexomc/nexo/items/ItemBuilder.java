// Stand-in for the Nexo API (no Nexo here): only the members CustomItemSupport reaches.
package com.nexomc.nexo.items;

import org.bukkit.inventory.ItemStack;

import standin.plugins.CustomItemPlugin;

public class ItemBuilder {

    private final String id;

    public ItemBuilder(String id) {
        this.id = id;
    }

    public ItemStack build() {
        return CustomItemPlugin.createItem("Nexo", id);
    }
}
