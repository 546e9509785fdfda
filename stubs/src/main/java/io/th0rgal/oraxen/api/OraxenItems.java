// Stand-in for the Oraxen API (no Oraxen here): only the members CustomItemSupport reaches.
package io.th0rgal.oraxen.api;

import io.th0rgal.oraxen.items.ItemBuilder;

import standin.plugins.CustomItemPlugin;

public class OraxenItems {

    public static ItemBuilder getItemById(String id) {
        return CustomItemPlugin.isKnown("Oraxen", id) ? new ItemBuilder(id) : null;
    }
}
