package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's client (the SDK is not served; there is no positioning
 * device). The device's position is a fixed one that a test gives with setFixedLocation, or the
 * start command with -Dbaidu.location=LONGITUDE,LATITUDE; without one the client never reports.
 * After start() it posts that position to its listeners on the main thread, and again every
 * scan span (when set to 1000 ms or more) until stop().
 */
public class LocationClient {
    private static double[] fixedLocation = parse(System.getProperty("baidu.location"));

    private final List<BDAbstractLocationListener> listeners = new ArrayList<BDAbstractLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started || fixedLocation == null) return;
            BDLocation loc = new BDLocation();
            loc.setLongitude(fixedLocation[0]);
            loc.setLatitude(fixedLocation[1]);
            loc.setRadius(30f);
            for (BDAbstractLocationListener l : new ArrayList<BDAbstractLocationListener>(listeners))
                l.onReceiveLocation(loc);
            if (started && option.scanSpan >= 1000) handler.postDelayed(this, option.scanSpan);
        }
    };

    public LocationClient(Context context) {
    }

    /** The device's position from now on; null clears it (no fix is reported). */
    public static void setFixedLocation(double[] lngLat) {
        fixedLocation = lngLat;
    }

    private static double[] parse(String s) {
        if (s == null || s.indexOf(',') < 0) return null;
        try {
            String[] p = s.split(",");
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) return;
        started = true;
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }
}
