// Stand-in for the EcoItems API (no EcoItems here): only the members CustomItemSupport reaches.
package com.willfp.ecoitems.items;

import org.bukkit.inventory.ItemStack;

import standin.plugins.CustomItemPlugin;

public class EcoItem {

    private final String id;

    public EcoItem(String id) {
        this.id = id;
    }

    public ItemStack getItemStack() {
        return CustomItemPlugin.createItem("EcoItems", id);
    }
}
