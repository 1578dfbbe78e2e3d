/*
 * Shows a list of NmapPoi as markers on an NmapMapView, plus a popup for the tapped one. addToMap
 * pulls getOverlayOptions, which turns each POI with a valid position into a marker tagged with
 * its id. onMarkerClick matches that id back to a POI, and selectPoi toggles its popup, which
 * createPopup builds and showPopup shows as an info window. The popup buttons call navigate, which
 * converts the point through CoordinateHelper and then opens a route or nearby-search URL.
 */
package com.lorrazo.maps.nmap;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.maps.R;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay extends OverlayManager
		implements MapViewListener {
	protected List<NmapPoi> pois;
	public NmapMapView mapView = null;
	public PoiPopup popup = null;
	protected Context context;

	public PoiOverlay(Context context, NmapMapView mapView, Drawable marker,
			List<NmapPoi> pois) {
		super(mapView.getMap());
		this.context = context;
		this.mapView = mapView;
		this.pois = pois;
		validate();
	}

	public void validate() {
		if (pois == null) return;
	}

	@Override
	public final List<OverlayOptions> getOverlayOptions() {
		// Returns null, not an empty list, when there are no POIs.
		if (pois == null || pois.size() == 0) return null;

		// The index counts only placed POIs and starts at 1. For [A valid, B without a position, C
		// valid], A gets 1 and C gets 2.
		int idxPoi = 0;
		List<OverlayOptions> out = new ArrayList<OverlayOptions>();
		for (NmapPoi poi : pois) {
			if (poi.getPosition() == null) continue;
			if (!poi.getPosition().isValid()) continue;
			idxPoi ++;

			MarkerOptions mk = poi.toMarkerOptions();
			mk.getExtraInfo().putInt("index", idxPoi);
			out.add(mk);
		}

		return out;
	}

	public void attachTo(NmapMapView mapView) {
		addToMap();
		mapView.attachLayer(this);
	}

	public void detachFrom(NmapMapView mapView) {
		// The popup view is removed first so it does not stay on the map after the layer is gone.
		if (popup != null) {
			mapView.removeExtraView(popup.rootView);
			popup = null;
		}
		mapView.removeLayer(this);
	}

	@Override
	public boolean onPolylineClick(Polyline polyline) {
		// Polyline clicks are not consumed here.
		return false;
	}

	
	public int getPoiCount() {
		return pois.size();
	}

	public NmapPoi getPoi(int index) {
		return pois.get(index);
	}

	@Override
	public boolean onMarkerClick(Marker clickedItem) {
		if (clickedItem == null) return false;

		Bundle b = clickedItem.getExtraInfo();
		if (b == null) return false;

		// The id was put there by toMarkerOptions. If several POIs share it, the first match wins.
		String poiId = b.getString("NmapPoiId");
		if (poiId == null || poiId.length() == 0) return false;
		if (pois == null || pois.size() == 0) return false;

		for (NmapPoi poi : pois) {
			if (poiId.equals(poi.getPoiId())) {
				selectPoi(poi);
				return true;
			}
		}

		return false;
	}

	protected void selectPoi(NmapPoi poi) {
		if (popup != null) {
			// Tapping the POI whose popup is open closes it and clears popup, so the next tap
			// opens it again. Tapping another POI removes the old popup view before the new one is
			// shown.
			if (popup.poi == poi) {
				deselectPoi((NmapPoi) popup.poi);
				popup = null;
				return;
			}

			deselectPoi((NmapPoi) popup.poi);
		}

		showPopup(poi);
	}

	public void deselectPoi(NmapPoi poi) {
		// Acts only when the open popup belongs to this POI. It removes the view but leaves the
		// popup field set.
		if (popup == null || popup.poi != poi) return;

		mapView.removeExtraView(popup.rootView);
	}

	public void selectPoiAt(int position) {
		if (position >= 0 && position < pois.size()) {
			showPopup(pois.get(position));
		}
	}

	public void showPopup(NmapPoi poi) {
		if (poi == null) return;

		// All extra views are cleared first. If the popup already belongs to this POI, its view is
		// shown again instead of being rebuilt.
		mapView.removeAllExtraViews();
		if (popup != null && popup.poi == poi) {
			mapView.showInfoWindow(poi.getTitle(), popup.rootView, getPoiPosition(poi));
			return;
		}

		popup = createPopup(poi);
		popup.poi = poi;
		if (popup != null) {
			mapView.showInfoWindow(poi.getTitle(),
					popup.rootView, getPoiPosition(poi));
		}
	}

	protected NmapGeoPoint getPoiPosition(NmapPoi poi) {
		return poi.getPosition();
	}

	/**
	 * Empty hook that subclasses can override to adjust the popup before the title, buttons and
	 * subtitle are set.
	 */
	protected void decoratePopup(PoiPopup popup, final NmapPoi poi) {

	}

	protected PoiPopup createPopup(final NmapPoi poi) {
		PoiPopup popup = new PoiPopup(context);

		decoratePopup(popup, poi);

		popup.setTitle(poi.getTitle());
		String subtitle = poi.getSubTitle();
		if (subtitle == null) subtitle = "";
		// The right button always starts route navigation. The left one dials the phone number
		// when there is one; otherwise it starts a nearby search and uses its own icon.
		popup.setRightButton(true, 0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is passed in degrees, so a longitudeE6 of 116390000 becomes 116.39.
				navigate("route",
						poi.getPosition().getLongitudeE6() / 1e6,
						poi.getPosition().getLatitudeE6() / 1e6,
						poi.getTitle());
			}
		});
		if (poi.getPhone() != null && poi.getPhone().length() > 0) {
			popup.setLeftButton(true, 0, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserApp.gotoUrl(v.getContext(), v, "app://tel/?tel=" + poi.getPhone());
				}
			});
		} else {
			View.OnClickListener fujinListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					navigate("nearbyquery",
							poi.getPosition().getLongitudeE6() / 1e6,
							poi.getPosition().getLatitudeE6() / 1e6,
							poi.getTitle());
				}
			};
			popup.setLeftButton(true, R.drawable.fujin_poi_btn, fujinListener);
		}
		popup.setSubTitle(subtitle);
		return popup;
	}

	/**
	 * The URL is built only inside the helper's callback, from the point that the helper reports
	 * rather than from lng and lat. A null point shows a toast saying that coordinate conversion
	 * failed. Any action other than route or nearbyquery does nothing.
	 */
	protected void navigate(final String action, double lng, double lat, final String title) {
		CoordinateHelper.LocationCallback callback = new  CoordinateHelper.LocationCallback() {
			@Override
			public void onLocation(NmapGeoPoint loc) {
				if (loc != null) {
					String url = null;
					if ("route".equals(action)) {
						url = "act://route/?endSpaceCoord=" + Double.toString(loc.getLongitude()) +
								"," + Double.toString(loc.getLatitude()) + "&endSpace=" + title;
						AppUrlManager.gotoURL( context, null, url);
					}
					else if ("nearbyquery".equals(action)) {
						url = "act://nearbyquery/?x=" + Double.toString(loc.getLongitude()) +
								"&y=" + Double.toString(loc.getLatitude())  +
								"&addrShort=" + title + "&addrLong=" + title;
						AppUrlManager.gotoURL( context, null, url);
					}

				}
				else {
					UserApp.showShortToast("出现错误: 转换坐标失败");
				}
			}
		};

		NmapGeoPoint p = new NmapGeoPoint(lng, lat);
		CoordinateHelper helper = new CoordinateHelper(context, callback, null);
		helper.reportCommonOffsetLocation(p, 1500.0);
	}

	@Override
	public void onMapAttached(NmapMapView view) {

	}
}
