// Stand-in for the MMOItems API (no MMOItems here): only the members CustomItemSupport reaches.
package net.Indyuce.mmoitems.api;

public class Type {

    private final String id;

    public Type(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
