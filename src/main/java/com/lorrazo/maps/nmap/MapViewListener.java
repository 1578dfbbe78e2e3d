/*
 * Callback that tells an object it has been attached to an NmapMapView.
 */
package com.lorrazo.maps.nmap;

public interface MapViewListener {
    void onMapAttached(NmapMapView view);
}
