package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's map (the SDK is not served). It draws nothing but keeps what
 * the real one keeps: the status (centre, zoom clamped to 3..21, the bounds its view shows), the
 * overlays put on it, my-location data and the traffic switch. A tap on its view goes to the
 * marker-click listener with the nearest marker within 24 dp of the tap.
 */
public class BaiduMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 21f;

    private final MapView view;
    private LatLng target = new LatLng(39.915, 116.404);
    private float zoom = 12f;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private MyLocationData locationData;
    private boolean myLocationEnabled;
    private boolean trafficEnabled;
    private OnMarkerClickListener markerClickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight());
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update == null || update.status == null) return;
        if (update.status.target != null) target = update.status.target;
        if (!Float.isNaN(update.status.zoom)) zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.status.zoom));
        view.invalidate();
    }

    /** Applied at once: the stand-in has no animation. */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public MapStatus getMapStatus() {
        Projection p = getProjection();
        LatLng sw = p.fromScreenLocation(new Point(0, view.getHeight()));
        LatLng ne = p.fromScreenLocation(new Point(view.getWidth(), 0));
        return new MapStatus(target, zoom, new LatLngBounds(ne, sw));
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    public Overlay addOverlay(OverlayOptions options) {
        if (options == null) return null;
        Overlay o = options.createOverlay();
        o.map = this;
        overlays.add(o);
        view.invalidate();
        return o;
    }

    void removeOverlay(Overlay o) {
        overlays.remove(o);
        view.invalidate();
    }

    public void clear() {
        for (Overlay o : new ArrayList<Overlay>(overlays))
            o.map = null;
        overlays.clear();
        view.invalidate();
    }

    /** The markers on the map whose position lies in bounds. */
    public List<Marker> getMarkersInBounds(LatLngBounds bounds) {
        List<Marker> out = new ArrayList<Marker>();
        for (Overlay o : overlays) {
            if (!(o instanceof Marker)) continue;
            LatLng p = ((Marker) o).position;
            if (p != null && p.latitude >= bounds.southwest.latitude && p.latitude <= bounds.northeast.latitude
                    && p.longitude >= bounds.southwest.longitude && p.longitude <= bounds.northeast.longitude)
                out.add((Marker) o);
        }
        return out;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** A tap at view pixel (x, y): the nearest marker within reach goes to the listener. */
    boolean onTap(float x, float y) {
        if (markerClickListener == null) return false;
        float reach = 24 * view.getResources().getDisplayMetrics().density;
        Projection p = getProjection();
        Marker best = null;
        double bestDist = reach;
        for (Overlay o : overlays) {
            if (!(o instanceof Marker) || ((Marker) o).position == null) continue;
            Point s = p.toScreenLocation(((Marker) o).position);
            double d = Math.hypot(s.x - x, s.y - y);
            if (d <= bestDist) {
                bestDist = d;
                best = (Marker) o;
            }
        }
        return best != null && markerClickListener.onMarkerClick(best);
    }
}
