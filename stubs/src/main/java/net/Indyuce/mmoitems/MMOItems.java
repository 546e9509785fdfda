// Stand-in for the MMOItems API (no MMOItems here): only the members CustomItemSupport reaches.
package net.Indyuce.mmoitems;

import net.Indyuce.mmoitems.api.Type;
import net.Indyuce.mmoitems.api.item.mmoitem.MMOItem;
import net.Indyuce.mmoitems.manager.TypeManager;

import standin.plugins.CustomItemPlugin;

public class MMOItems {

    private static final MMOItems PLUGIN = new MMOItems();

    private final TypeManager types = new TypeManager();

    public static MMOItems plugin() {
        return PLUGIN;
    }

    public TypeManager getTypes() {
        return types;
    }

    /**
     * Unknown ids still yield a type in this stub, while MMOItems gives null.
     */
    public Type getType(String id) {
        return types.get(id);
    }

    public MMOItem getItem(Type type, String id) {
        return CustomItemPlugin.isKnown("MMOItems", type.getId() + ":" + id) ? new MMOItem(type, id) : null;
    }
}
