// Stand-in for the EcoItems API (no EcoItems here): only the members CustomItemSupport reaches.
package com.willfp.ecoitems.items;

import standin.plugins.CustomItemPlugin;

public class EcoItems {

    public static EcoItem getByID(String id) {
        return CustomItemPlugin.isKnown("EcoItems", id) ? new EcoItem(id) : null;
    }
}
