package com.lorrazo.maps.objmap;

import android.app.Activity;

import com.lorrazo.ba.util.helpers.LocationHelper;

/**
 * One location fix with its address for a screen: NmapLocationFinder.launch under the name its
 * callers use.
 */
public class MapLocationUtil {
	public static void locate(Activity activity, LocationHelper.LocationListener listener, int coordType) {
		NmapLocationFinder.launch(activity, listener, coordType);
	}
}
