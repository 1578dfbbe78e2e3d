package com.lorrazo.maps.objmap;

import com.lorrazo.maps.nmap.LocationTracker;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapLocator;

/**
 * A MapController whose location fixes go to an NmapLocator.LocationListener (read at fix time),
 * with the lifecycle under the Activity's names.
 */
public class ObjMapHelper extends MapController {
	public NmapLocator.LocationListener locationListener;

	public ObjMapHelper() {
		locationCallback = new LocationTracker.LocationTrackerCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onFirstFix(NmapGeoPoint point) {
				if (locationListener != null) locationListener.onLocationChanged(point);
			}

			@Override
			public void onUpdate(NmapGeoPoint point) {
				if (locationListener != null) locationListener.onLocationChanged(point);
			}
		};
	}

	public void onResume() {
		resume();
	}

	public void onPause() {
		pause();
	}

	public void onStop() {
		stop();
	}
}
