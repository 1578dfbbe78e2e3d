package com.lorrazo.maps.objmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.maps.R;
import com.lorrazo.maps.nmap.CoordinateHelper;
import com.lorrazo.maps.nmap.LocationTracker;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapMapView;
import com.lorrazo.maps.nmap.NmapPoi;

import java.util.ArrayList;
import java.util.List;

/**
 * The map part of a map screen: the NmapMapView and title views of its layout, my location (a
 * GpsLocator layer whose fixes go to locationCallback), centring, and POIs shown as one PoiOverlay
 * (with a RouteOverlay line through them when asked).
 */
public class MapController {
	public NmapMapView mapView;
	public View titleLayout;
	public TextView titleView;
	public View titleRightView;
	public View searchLayout;
	public LayerSelector layerSelector;
	public GpsLocator locationOverlay;
	/** Shows my location whenever the screen resumes. */
	public boolean autoLocate = true;
	/** Gets each fix of my location; read at fix time, so it may be set after init. */
	public LocationTracker.LocationTrackerCallback locationCallback;

	protected Activity activity;
	protected PoiOverlay poiOverlay;
	protected RouteOverlay routeOverlay;
	private boolean centerOnNextFix;
	private boolean showingLocation;

	public void init(Activity activity) {
		this.activity = activity;
		mapView = findMapView(activity.findViewById(android.R.id.content));
		titleLayout = activity.findViewById(R.id.layout_title);
		titleView = (TextView) activity.findViewById(R.id.middle_title);
		titleRightView = activity.findViewById(R.id.right_layout);
		searchLayout = activity.findViewById(R.id.layout_search);
		layerSelector = new LayerSelector();
		locationOverlay = new GpsLocator(activity, mapView, new LocationTracker.LocationTrackerCallback() {
			@Override
			public void onStart() {
				if (locationCallback != null) locationCallback.onStart();
			}

			@Override
			public void onFirstFix(NmapGeoPoint point) {
				onFix(point);
				if (locationCallback != null) locationCallback.onFirstFix(point);
			}

			@Override
			public void onUpdate(NmapGeoPoint point) {
				onFix(point);
				if (locationCallback != null) locationCallback.onUpdate(point);
			}
		});
	}

	private static NmapMapView findMapView(View v) {
		if (v instanceof NmapMapView) return (NmapMapView) v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				NmapMapView m = findMapView(g.getChildAt(i));
				if (m != null) return m;
			}
		}
		return null;
	}

	private void onFix(NmapGeoPoint point) {
		if (centerOnNextFix) {
			centerOnNextFix = false;
			mapView.setNmapCenter(point);
		}
	}

	/** A plain map: the default zoom. */
	public void setupCommonMap() {
		mapView.setNmapZoomLevel(NmapMapView.getDefaultZoomLevel());
	}

	/** A map of given points: a plain map without the search bar. */
	public void setupPoiMap() {
		setupCommonMap();
		if (searchLayout != null) searchLayout.setVisibility(View.GONE);
	}

	public void resume() {
		locationOverlay.onResume();
		if (autoLocate || showingLocation) showMyLocation(true);
	}

	public void pause() {
		locationOverlay.onPause();
		locationOverlay.stopLocating();
	}

	public void stop() {
		locationOverlay.stopLocating();
	}

	/** Shows my location; with center, the map centres on it (now if known, else at the next fix). */
	public void locate(boolean center) {
		if (center) {
			NmapGeoPoint last = locationOverlay.getLastPoint();
			if (last != null && locationOverlay.isFollowing()) mapView.setNmapCenter(last);
			else centerOnNextFix = true;
		}
		showMyLocation(true);
	}

	public void showMyLocation(boolean show) {
		showingLocation = show;
		mapView.getMap().setMyLocationEnabled(show);
		if (show) locationOverlay.startLocating();
		else locationOverlay.stopLocating();
	}

	public void centerAt(NmapGeoPoint point, int zoom) {
		mapView.setNmapZoomLevel(zoom);
		mapView.setNmapCenter(point);
	}

	/**
	 * Shows pois as markers on one PoiOverlay, replacing the ones shown before. Each point is
	 * taken into the map's system by coordType (0 as is, 1 from the common system, else from
	 * GPS); a POI's own icon, else defaultIcon, marks it. With focus the map centres on the points;
	 * with linkLine a line joins them in order.
	 */
	public void showPois(List<PoiInfo> pois, boolean focus, int defaultIcon, boolean linkLine, boolean startEndMark, int coordType) {
		if (poiOverlay != null) {
			poiOverlay.removeFromMap();
			mapView.removeLayer(poiOverlay);
		}
		if (routeOverlay != null) {
			routeOverlay.removeFromMap();
			mapView.removeLayer(routeOverlay);
			routeOverlay = null;
		}
		mapView.removeAllExtraViews();
		List<NmapPoi> items = new ArrayList<NmapPoi>();
		List<NmapGeoPoint> line = new ArrayList<NmapGeoPoint>();
		if (pois != null) {
			for (PoiInfo info : pois) {
				if (info == null) continue;
				NmapPoi poi = new NmapPoi();
				poi.setPoiId(info.getPoiId());
				poi.setTitle(info.getName());
				poi.setSubTitle(info.getAddress());
				poi.setAddress(info.getTypeCode());
				poi.setPhone(info.getPhone());
				poi.label = info.clickUrl;
				poi.tag = info;
				poi.setPosition(toMapPoint(info.toGeoPoint(), coordType));
				int icon = info.getIcon() > 0 ? info.getIcon() : defaultIcon;
				if (icon > 0) poi.setIcon(getDrawable(icon));
				items.add(poi);
				if (poi.getPosition() != null && poi.getPosition().isValid()) line.add(poi.getPosition());
			}
		}
		poiOverlay = new PoiOverlay(activity, mapView, null, items);
		poiOverlay.attachTo(mapView);
		if (linkLine && line.size() > 1) {
			routeOverlay = new RouteOverlay(activity, mapView, line);
			routeOverlay.attachTo(mapView);
		}
		if (focus && line.size() > 0) {
			double minX = 180, maxX = -180, minY = 90, maxY = -90;
			for (NmapGeoPoint p : line) {
				minX = Math.min(minX, p.getLongitude());
				maxX = Math.max(maxX, p.getLongitude());
				minY = Math.min(minY, p.getLatitude());
				maxY = Math.max(maxY, p.getLatitude());
			}
			mapView.setNmapCenter(new NmapGeoPoint((minX + maxX) / 2, (minY + maxY) / 2));
		}
	}

	private Drawable getDrawable(int resId) {
		try {
			return activity.getResources().getDrawable(resId);
		} catch (Exception e) {
			return null;
		}
	}

	private NmapGeoPoint toMapPoint(NmapGeoPoint pt, int coordType) {
		if (coordType == 0 || !pt.isValid()) return pt;
		final NmapGeoPoint[] out = {pt};
		CoordinateHelper helper = new CoordinateHelper(activity, new CoordinateHelper.LocationCallback() {
			@Override
			public void onLocation(NmapGeoPoint gp) {
				if (gp != null) out[0] = gp;
			}
		}, null);
		if (coordType == 1)
			helper.reportCommonLocation(pt, 1500.0);
		else
			helper.reportGpsLocation(pt, 1500.0);
		return out[0];
	}

	/** Opens the popup of the shown POI with that id. */
	public void showPoiPopup(String poiId) {
		if (poiOverlay == null || poiId == null) return;
		for (int i = 0; i < poiOverlay.getPoiCount(); i++) {
			if (poiId.equals(poiOverlay.getPoi(i).getPoiId())) {
				poiOverlay.selectPoiAt(i);
				return;
			}
		}
	}

	/** The choice between the plain map and the map with live traffic. */
	public class LayerSelector {
		public void show() {
			final boolean traffic = mapView.getMap().isTrafficEnabled();
			AlertDialog.Builder builder = UserApp.createAlertBuilder(activity);
			builder.setTitle("图层");
			builder.setSingleChoiceItems(new String[]{"普通地图", "实时路况"}, traffic ? 1 : 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mapView.setNmapTrafficVisible(which == 1);
					UserApp.dismissDialog(dialog);
				}
			});
			UserApp.showDialog(builder.create());
		}
	}
}
