// Stand-in for the BlueMap API (no BlueMap here): the v3 classes and members BlueMapHook reaches by reflection.
package de.bluecolored.bluemap.api.markers;

public abstract class Marker {

    private final String label;

    protected Marker(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
