// Stand-in for the ExecutableItems API (no ExecutableItems here): only the members CustomItemSupport reaches.
package com.ssomar.score.api.executableitems.config;

import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import standin.plugins.CustomItemPlugin;

public class ExecutableItemInterface {

    private final String id;

    public ExecutableItemInterface(String id) {
        this.id = id;
    }

    public ItemStack buildItem(int amount, Optional<Player> creator) {
        ItemStack item = CustomItemPlugin.createItem("ExecutableItems", id);
        item.setAmount(amount);
        return item;
    }
}
