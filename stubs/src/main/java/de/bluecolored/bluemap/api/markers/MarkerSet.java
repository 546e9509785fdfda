// Stand-in for the BlueMap API (no BlueMap here): the v3 classes and members BlueMapHook reaches by reflection.
package de.bluecolored.bluemap.api.markers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Label, toggleability and default visibility are fixed at construction here, while BlueMap's
 * MarkerSet has setters to change them.
 */
public class MarkerSet {

    private final String label;
    private final boolean toggleable;
    private final boolean defaultHidden;
    private final Map<String, Marker> markers = new ConcurrentHashMap<>();

    public MarkerSet(String label, boolean toggleable, boolean defaultHidden) {
        this.label = label;
        this.toggleable = toggleable;
        this.defaultHidden = defaultHidden;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getLabel() {
        return label;
    }

    public boolean isToggleable() {
        return toggleable;
    }

    public boolean isDefaultHidden() {
        return defaultHidden;
    }

    public Map<String, Marker> getMarkers() {
        return markers;
    }

    public static class Builder {

        private String label;
        private boolean toggleable = true;
        private boolean defaultHidden;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder toggleable(boolean toggleable) {
            this.toggleable = toggleable;
            return this;
        }

        public Builder defaultHidden(boolean defaultHidden) {
            this.defaultHidden = defaultHidden;
            return this;
        }

        public MarkerSet build() {
            if (label == null) {
                throw new IllegalStateException("label is not set");
            }
            return new MarkerSet(label, toggleable, defaultHidden);
        }
    }
}
