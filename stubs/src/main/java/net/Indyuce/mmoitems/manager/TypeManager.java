// Stand-in for the MMOItems API (no MMOItems here): only the members CustomItemSupport reaches.
package net.Indyuce.mmoitems.manager;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.Indyuce.mmoitems.api.Type;

public class TypeManager {

    private final Map<String, Type> types = new ConcurrentHashMap<>();

    // Types are handed out as subclasses of Type: the item lookup is made by the superclass of the type's class
    public Type get(String id) {
        return types.computeIfAbsent(id.toUpperCase(Locale.ROOT), key -> new Type(key) {
        });
    }
}
