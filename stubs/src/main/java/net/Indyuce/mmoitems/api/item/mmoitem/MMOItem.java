// Stand-in for the MMOItems API (no MMOItems here): only the members CustomItemSupport reaches.
package net.Indyuce.mmoitems.api.item.mmoitem;

import net.Indyuce.mmoitems.api.Type;
import net.Indyuce.mmoitems.api.item.build.ItemStackBuilder;

public class MMOItem {

    private final Type type;
    private final String id;

    public MMOItem(Type type, String id) {
        this.type = type;
        this.id = id;
    }

    public ItemStackBuilder newBuilder() {
        return new ItemStackBuilder(type.getId() + ":" + id);
    }
}
