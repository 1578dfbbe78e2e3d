/*
 * Draws a route as one polyline on the Baidu map. The constructor turns the given points into
 * polyline options once. attachTo passes them to the map through the overlay manager's addToMap
 * and then registers the overlay as a layer of the map view.
 */
package com.lorrazo.maps.objmap;

import android.content.Context;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.lorrazo.maps.nmap.MapViewListener;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapMapView;

import java.util.ArrayList;
import java.util.List;

public class RouteOverlay extends OverlayManager implements MapViewListener {
    protected Context context;
    protected NmapMapView mapView;
    protected List<NmapGeoPoint> points;
    protected OverlayOptions polylineOptions;

    public RouteOverlay(Context context, NmapMapView mapView, List<NmapGeoPoint> points) {
        super(mapView.getMap());
        this.context = context;
        this.mapView = mapView;
        this.points = points;
        buildPolylineOptions();
    }

    /**
     * The points are read only here, so later changes to the list are not drawn. A null list fails
     * in the loop.
     */
    private void buildPolylineOptions() {
        List<LatLng> ll = new ArrayList<LatLng>();
        for (NmapGeoPoint point : points) {
            ll.add(new LatLng(point.latitude, point.longitude));
        }

        // Width 10, colour ARGB 0xAAFF0000, a partly transparent red.
        polylineOptions = new PolylineOptions().width(10).color(0xAAFF0000).points(ll);
    }

    @Override
    public void onMapAttached(NmapMapView mapView) {

    }

    public void attachTo(NmapMapView mapView) {
        addToMap();
        mapView.attachLayer(this);
    }

    @Override
    public List<OverlayOptions> getOverlayOptions() {
        ArrayList<OverlayOptions> overlayOptionses = new ArrayList<OverlayOptions>();
        overlayOptionses.add(this.polylineOptions);
        return overlayOptionses;
    }

    @Override
    public boolean onPolylineClick(Polyline polyline) {
        return false;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
