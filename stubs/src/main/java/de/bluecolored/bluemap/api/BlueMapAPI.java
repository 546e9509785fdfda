// Stand-in for the BlueMap API (no BlueMap here): the v3 classes and members BlueMapHook reaches by reflection.
package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.Optional;

public abstract class BlueMapAPI {

    private static BlueMapAPI instance;

    // Empty until the BlueMap plugin has registered its implementation
    public static synchronized Optional<BlueMapAPI> getInstance() {
        return Optional.ofNullable(instance);
    }

    protected static synchronized boolean registerInstance(BlueMapAPI api) {
        if (instance != null) {
            return false;
        }
        instance = api;
        return true;
    }

    protected static synchronized boolean unregisterInstance(BlueMapAPI api) {
        if (instance != api) {
            return false;
        }
        instance = null;
        return true;
    }

    public abstract Optional<BlueMapWorld> getWorld(String id);

    public abstract Collection<BlueMapWorld> getWorlds();
}
