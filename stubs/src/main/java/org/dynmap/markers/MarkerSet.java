// Stand-in for the Dynmap API (no Dynmap here): only the members HorizonsClaims calls.
package org.dynmap.markers;

public interface MarkerSet {

    void setHideByDefault(boolean hide);

    void setLayerPriority(int prio);

    void setLabelShow(Boolean show);

    AreaMarker createAreaMarker(String id, String label, boolean markup, String world, double[] x, double[] z,
            boolean persistent);

    void deleteMarkerSet();
}
