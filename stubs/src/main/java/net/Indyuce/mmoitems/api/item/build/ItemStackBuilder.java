// Stand-in for the MMOItems API (no MMOItems here): only the members CustomItemSupport reaches.
package net.Indyuce.mmoitems.api.item.build;

import org.bukkit.inventory.ItemStack;

import standin.plugins.CustomItemPlugin;

public class ItemStackBuilder {

    private final String id;

    public ItemStackBuilder(String id) {
        this.id = id;
    }

    public ItemStack build() {
        return CustomItemPlugin.createItem("MMOItems", id);
    }
}
