/*
 * Gives a plain list of NmapMarker objects to PoiOverlay, which takes NmapPoi items, and attaches
 * the overlay to a map under the addToMap name.
 */
package com.lorrazo.maps.objmap;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lorrazo.maps.nmap.NmapMapView;
import com.lorrazo.maps.nmap.NmapMarker;
import com.lorrazo.maps.nmap.NmapPoi;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain markers on a map: a PoiOverlay of NmapMarker.
 */
public class ObjMarkerOverlay extends PoiOverlay {
	public ObjMarkerOverlay(Context context, NmapMapView mapView, Drawable marker, List<NmapMarker> markers) {
		// A List<NmapMarker> is not a List<NmapPoi> in Java generics, so the markers are copied
		// into a new list of the base type.
		super(context, mapView, marker, new ArrayList<NmapPoi>(markers));
	}

	public void addToMap(NmapMapView mapView) {
		attachTo(mapView);
	}
}
