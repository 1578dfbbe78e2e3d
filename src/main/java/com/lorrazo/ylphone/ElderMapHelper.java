package com.lorrazo.ylphone;

import android.app.Activity;

import com.lorrazo.maps.nmap.NmapMapView;

/**
 * Holds the elder screen and its map view for the elder's position on the map (the screen places the
 * marker itself).
 */
public class ElderMapHelper {
    Activity activity;
    NmapMapView mapView;

    public void init(Activity activity, NmapMapView mapView) {
        this.activity = activity;
        this.mapView = mapView;
    }
}
