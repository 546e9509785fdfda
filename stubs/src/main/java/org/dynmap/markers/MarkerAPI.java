// Stand-in for the Dynmap API (no Dynmap here): only the members HorizonsClaims calls.
package org.dynmap.markers;

import java.util.Set;

public interface MarkerAPI {

    MarkerSet getMarkerSet(String id);

    MarkerSet createMarkerSet(String id, String label, Set<MarkerIcon> iconlimit, boolean persistent);
}
