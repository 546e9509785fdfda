// Stand-in for the Dynmap API (no Dynmap here): only the members HorizonsClaims calls.
package org.dynmap;

import org.dynmap.markers.MarkerAPI;

public interface DynmapAPI {

    MarkerAPI getMarkerAPI();
}
