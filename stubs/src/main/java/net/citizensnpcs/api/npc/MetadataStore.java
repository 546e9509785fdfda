// Stand-in for the Citizens API (no Citizens here): only the members HorizonsClaims calls.
package net.citizensnpcs.api.npc;

public interface MetadataStore {

    <T> T get(String key);

    boolean has(String key);

    void set(String key, Object data);
}
