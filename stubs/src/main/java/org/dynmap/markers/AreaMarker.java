// Stand-in for the Dynmap API (no Dynmap here): only the members HorizonsClaims calls.
package org.dynmap.markers;

public interface AreaMarker {

    void deleteMarker();

    void setFillStyle(double opacity, int color);

    void setLineStyle(int weight, double opacity, int color);

    void setDescription(String desc);
}
