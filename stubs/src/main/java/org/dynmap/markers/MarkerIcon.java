// Stand-in for the Dynmap API (no Dynmap here): only the members HorizonsClaims calls.
package org.dynmap.markers;

public interface MarkerIcon {
}
