// Stand-in for the HeadDatabase API (no HeadDatabase here): only the members CustomItemSupport reaches.
package me.arcaniax.hdb.api;

import org.bukkit.inventory.ItemStack;

import standin.plugins.CustomItemPlugin;

public class HeadDatabaseAPI {

    public ItemStack getItemHead(String id) {
        return CustomItemPlugin.isKnown("HeadDatabase", id) ? CustomItemPlugin.createItem("HeadDatabase", id) : null;
    }
}
