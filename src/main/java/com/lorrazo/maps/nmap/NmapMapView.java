/*
 * A Baidu MapView subclass that converts between NmapGeoPoint and screen points and reads and sets
 * zoom, centre and visible bounds. It manages three lists: extra child views shown as info
 * windows, overlays, and layers. Layers that are OverlayManager instances receive marker taps and
 * are redrawn by refreshLayers. clearOverlays empties all three lists after clearing the map, and
 * the view also remembers the last touch position.
 */
package com.lorrazo.maps.nmap;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.overlayutil.OverlayManager;

import java.util.ArrayList;
import java.util.List;

public class NmapMapView extends MapView {
    private Point lastTouch = new Point();

    public NmapMapView(Context context) {
        super(context);
    }

    public NmapMapView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public NmapGeoPoint screenToGeo(int x, int y) {
        Point pt = new Point(x,y);
        LatLng ll = getMap().getProjection().fromScreenLocation(pt);
        return new NmapGeoPoint(ll.longitude,ll.latitude);
    }


    public int getNmapMinZoomLevel() {
        return (int) getMap().getMinZoomLevel();
    }

    public int getNmapMaxZoomLevel() {
        return (int) getMap().getMaxZoomLevel();
    }

    /**
     * Levels below 1 are ignored; any other level replaces the map status with one holding only
     * this zoom.
     */
    public void setNmapZoomLevel(int val) {
        if (val < 1) return;
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.zoom(val);
        MapStatusUpdate us = MapStatusUpdateFactory.newMapStatus(builder.build());
        getMap().setMapStatus(us);
    }

    public int getNmapZoomLevel() {
        // The SDK's float zoom is rounded, so 15.5 reads as 16.
        return Math.round(getMap().getMapStatus().zoom);
    }

    public void setNmapCenter(NmapGeoPoint geoPoint) {
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(geoPoint);
        MapStatusUpdate us = MapStatusUpdateFactory.newMapStatus(builder.build());
        getMap().setMapStatus(us);
    }

    public NmapGeoPoint getNmapCenter() {
        // Uses the centre of the visible bounds, not the status target.
        LatLng mb = getMap().getMapStatus().bound.getCenter();
        return new NmapGeoPoint(mb.longitude, mb.latitude);
    }

    /**
     * Passes half spans so GeoBounds rebuilds the same corners: bounds from 116.0 to 116.2 give
     * centre 116.1 and half-span 0.1.
     */
    public GeoBounds getNmapMapBound() {
        LatLngBounds mb = getMap().getMapStatus().bound;
        LatLng cen = mb.getCenter();
        // Passes half the longitude and latitude spans of the visible area.
        return new GeoBounds(new NmapGeoPoint(cen), (mb.northeast.longitude - mb.southwest.longitude) / 2, (mb.northeast.latitude - mb.southwest.latitude) / 2);
    }

    public void setNmapTrafficVisible(boolean visible) {
        getMap().setTrafficEnabled(visible);
    }

    public void animateCenterTo(NmapGeoPoint geoPoint) {
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(geoPoint);
        MapStatusUpdate us = MapStatusUpdateFactory.newMapStatus(builder.build());
        getMap().animateMapStatus(us);
    }


    public static int getDefaultZoomLevel() {
        return 16;
    }


    protected List<View> extraViews = new ArrayList<View>();

    protected List<Overlay> overlays = new ArrayList<Overlay>();

    protected List<MapViewListener> layers = new ArrayList<MapViewListener>();

    /** Hands a marker tap to each overlay layer until one takes it. */
    private BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Loops over a copy, so a layer may add or remove layers during the tap without
            // disturbing the loop. The first layer that returns true stops it.
            for (MapViewListener l : new ArrayList<MapViewListener>(layers))
                if (l instanceof OverlayManager && ((OverlayManager) l).onMarkerClick(marker)) return true;
            return false;
        }
    };

    /**
     * Puts view on the map as an extra view, its bottom centre at geoPoint.
     */
    public void showInfoWindow(String title, View view, NmapGeoPoint geoPoint) {
        if (view == null || geoPoint == null) return;
        // Detaches the view from any previous parent first, since addView rejects a child that
        // already has one.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        Point p = getMap().getProjection().toScreenLocation(geoPoint);
        view.setTranslationX(p.x - view.getMeasuredWidth() / 2f);
        // Shifts the view left by half its width and up by its full height, so its bottom centre
        // lands on the point.
        view.setTranslationY(p.y - view.getMeasuredHeight());
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (!extraViews.contains(view)) extraViews.add(view);
    }

    public void clearOverlays() {
        removeAllExtraViews();
        // Extra views go first, then the map's drawn content, then the local lists, which leaves
        // no layer to receive taps.
        getMap().clear();
        overlays.clear();
        layers.clear();
    }

    public void addLayer(MapViewListener l) {
        if (l == null || layers.contains(l)) return;
        layers.add(l);
        // Marker taps reach the layers only once a layer has been added.
        getMap().setOnMarkerClickListener(markerClickListener);
    }

    public void removeLayer(MapViewListener l) {
        layers.remove(l);
        // Only OverlayManager layers are taken off the map; any other layer is just dropped from
        // the list.
        if (l instanceof OverlayManager) ((OverlayManager) l).removeFromMap();
    }

    public void attachLayer(MapViewListener layer) {
        if(layer instanceof OverlayManager == false)return;
        addLayer(layer);
        layer.onMapAttached(this);

    }

    public void removeExtraView(View v){
        extraViews.remove(v);
        removeView(v);
    }
    public void removeAllExtraViews(){
        for(View v: extraViews)
            removeView(v);
        extraViews.clear();
    }

    public void refreshLayers(){
        // Iterates over a copy, so addToMap callbacks can change the layer list without disturbing
        // the loop.
        for (MapViewListener l : new ArrayList<MapViewListener>(layers))
            if (l instanceof OverlayManager) ((OverlayManager) l).addToMap();
    }



    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Records the coordinates before passing the event on, so getLastTouchPoint reflects this
        // gesture even if the map consumes it.
        lastTouch.x=(int)event.getX();
        lastTouch.y=(int)event.getY();
        return super.onTouchEvent(event);

    }
    public Point getLastTouchPoint(){
        // Returns the same Point instance each time, so callers see later touches unless they copy
        // it.
        return lastTouch;
    }

}
