/*
 * Shows the device position on the map view. A LocationTracker reports fixes to an internal
 * callback, which puts each fix on the map as location data, stores it as the last point and then
 * passes it to the caller's optional listener. startLocating and stopLocating switch the tracker
 * on and off through the following flag, and refresh shows the stored fix again. A handler message
 * 1001 reports either the last fix or a start event to the listener.
 */
package com.lorrazo.maps.objmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.MyLocationData;
import com.lorrazo.maps.R;
import com.lorrazo.maps.nmap.LocationTracker;
import com.lorrazo.maps.nmap.MapViewListener;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapMapView;

public class GpsLocator implements MapViewListener {
    protected NmapMapView mapView;
    public Context context;
    private LocationTracker.LocationTrackerCallback listener;
    /**
     * The handler is created while fields are initialised, so it binds to the looper of the thread
     * that builds this object. Message 1001 sends onFirstFix when a last point with a non-zero
     * latitude exists, and onStart otherwise.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    NmapGeoPoint point = getLastPoint();
                    if (point != null && point.getLatitudeE6() != 0) {
                        if (listener != null)
                            listener.onFirstFix(point);
                    } else {
                        if (listener != null)
                            listener.onStart();
                    }
                    break;
            }
        }
    };
    protected Bitmap bitmap;
    protected LocationTracker locator;
    protected boolean following;

    public GpsLocator(Context context, NmapMapView mapView, LocationTracker.LocationTrackerCallback listener) {
        this.context = context;
        this.listener = listener;
        this.mapView = mapView;
        BitmapDrawable dr = (BitmapDrawable) context.getResources().getDrawable(R.drawable.marker_gpsvalid);
        setBitmapFromDrawable(dr);

        following = false;
        // Wraps the caller's listener so the map is updated before each fix is passed on. The
        // caller's listener may be null.
        LocationTracker.LocationTrackerCallback callback = new LocationTracker.LocationTrackerCallback() {

            @Override
            public void onFirstFix(NmapGeoPoint point) {
                updateLocation(point);
                if (GpsLocator.this.listener != null)
                    GpsLocator.this.listener.onFirstFix(point);
            }

            @Override
            public void onUpdate(NmapGeoPoint point) {
                updateLocation(point);
                if (GpsLocator.this.listener != null)
                    GpsLocator.this.listener.onUpdate(point);
            }

            @Override
            public void onStart() {
                if (GpsLocator.this.listener != null)
                    GpsLocator.this.listener.onStart();
            }

        };
        // Initialize a new locator
        locator = new LocationTracker(context, callback, "");
    }

    public void setBitmapFromDrawable(BitmapDrawable dr) {
        bitmap = dr.getBitmap();
    }

    /**
     * point.tag must hold a BDLocation, because its radius, direction, latitude and longitude
     * build the map's location data. A tag of any other type fails the cast.
     */
    public void updateLocation(NmapGeoPoint point) {
        lastPoint = point;
        BDLocation loc = (BDLocation) (point.tag);
        MyLocationData locData = new MyLocationData.Builder()
                .accuracy(loc.getRadius())
                .direction(loc.getDirection())
                .latitude(loc.getLatitude())
                .longitude(loc.getLongitude()).build();
        mapView.getMap().setMyLocationData(locData);
        Log.d("loc", String.format("nmaploc: lat: %f lon: %f",loc.getLatitude(),loc.getLongitude()));
    }

    /**
     * Puts the last fix on the map again (after the map was shown anew).
     */
    public void refresh() {
        // Does nothing until the first fix has arrived.
        if (lastPoint != null) updateLocation(lastPoint);
    }

    @Override
    public void onMapAttached(NmapMapView mapView) {

    }

    private NmapGeoPoint lastPoint;

    protected NmapGeoPoint getLastPoint() {
        return lastPoint;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public boolean isFollowing() {
        return following;
    }

    public void startLocating() {
        // The flag makes repeated calls harmless: the tracker starts only on the first call after
        // a stop, and stops only once after a start.
        if (!following) {
            following = true;
            locator.start();
        }
    }

    public void stopLocating() {
        if (following) {
            following = false;
            locator.stop();
        }
    }
}
