/*
 * Wraps a Baidu location client that reports fixes in bd09ll coordinates and passes each one to a
 * callback as an NmapGeoPoint. The constructor configures the client and registers this object as
 * its listener. start and stop switch the client on and off. The SDK then calls onReceiveLocation,
 * which sends the first non-null fix to onFirstFix and every later one to onUpdate.
 */
package com.lorrazo.maps.nmap;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lorrazo.ba.app.UserApp;

	/**
	 * 使用百度地图SDK的原生坐标进行定位跟踪
	 */
	public class LocationTracker extends BDAbstractLocationListener {
	    public static interface LocationTrackerCallback {
	        void onStart();
	        void onFirstFix(NmapGeoPoint point);
	        void onUpdate(NmapGeoPoint point);
	    }

	    public LocationClient locationClient = null;
	    protected Context context;
	    private LocationTrackerCallback callback;
	    private NmapGeoPoint lastPoint = null;

	    public LocationTracker(Context context, LocationTrackerCallback callback, String coordinate) {
	        this.context = context;
	        this.callback = callback;
	        // The client is created from the application instance, not from the context argument.
	        locationClient = new LocationClient(UserApp.getInstance());
			LocationClientOption option = new LocationClientOption();
			locationClient.registerLocationListener(this );

			option.setCoorType("bd09ll"); // 设置坐标类型

			option.setScanSpan(5000);
			option.setNeedDeviceDirect(false);
			option.setLocationNotify(false);
			option.setIgnoreKillProcess(true);
			option.setOpenGps(true);

			option.setOpenAutoNotifyMode();
			option.setOpenAutoNotifyMode(3000, 1, 1);
			locationClient.setLocOption(option);
	    }
	    
	    public void start() {
	    // Guarded by isStarted, so repeated start calls, like repeated stop calls, do nothing.
	    if (locationClient != null && !locationClient.isStarted() )
	    	locationClient.start();
	    }

	    public void stop() {
	    if (locationClient != null && locationClient.isStarted() )
	    	locationClient.stop();
	    }

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				return;
			}

			double lng = location.getLongitude();
			double lat = location.getLatitude();
			// The raw BDLocation is kept in tag so callbacks can read SDK fields beyond longitude
			// and latitude.
			NmapGeoPoint pt = new NmapGeoPoint(lng, lat);
			pt.tag = location;
			// lastPoint only separates the first fix from later ones. A null location returns
			// early, so it never counts as the first fix.
			if (lastPoint == null) {
				lastPoint = pt;

				if (callback != null) {
					callback.onFirstFix(pt);
				}
			} else {
				lastPoint = pt;

				if (callback != null) {
					callback.onUpdate(pt);
				}
			}

		}
}
