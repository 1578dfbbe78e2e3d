package com.lorrazo.maps.nmap;

/**
 * A plain marker: an NmapPoi given by its point and icon.
 */
public class NmapMarker extends NmapPoi {
    public void setPoint(NmapGeoPoint point) {
        setPosition(point);
    }
}
