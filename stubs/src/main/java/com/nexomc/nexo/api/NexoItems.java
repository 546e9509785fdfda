// Stand-in for the Nexo API (no Nexo here): only the members CustomItemSupport reaches.
package com.nexomc.nexo.api;

import com.nexomc.nexo.items.ItemBuilder;

import standin.plugins.CustomItemPlugin;

public class NexoItems {

    public static ItemBuilder itemById(String id) {
        return CustomItemPlugin.isKnown("Nexo", id) ? new ItemBuilder(id) : null;
    }
}
