// Stand-in for the BlueMap API (no BlueMap here): the v3 classes and members BlueMapHook reaches by reflection.
package de.bluecolored.bluemap.api;

import java.util.Collection;

public interface BlueMapWorld {

    String getId();

    Collection<BlueMapMap> getMaps();
}
