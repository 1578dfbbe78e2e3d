/*
 * Turns group records, which are maps keyed by column names, into clickable markers on a map view.
 * bind must run first, because it supplies the hosting activity (used to load icon drawables) and
 * the NmapMapView that markers go on. showGroups converts each record into a PoiInfo through
 * fillGroupItem, clears the map's existing overlays and passes the list to addMarkers. addMarkers
 * then builds one NmapPoi per entry and attaches a fresh PoiOverlay holding them.
 */
package com.lorrazo.sq_life.quntuan;

import android.app.Activity;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapMapView;
import com.lorrazo.maps.nmap.NmapPoi;
import com.lorrazo.maps.objmap.PoiInfo;
import com.lorrazo.maps.objmap.PoiOverlay;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupMapHelper {
    public SqGjGroupTeamActvity activity;
    public NmapMapView mapView;
    /**
     * Holds the PoiOverlay most recently attached by addMarkers; each non-null call replaces it
     * with a new overlay.
     */
    private PoiOverlay overlay;

    public void bind(Activity activity, NmapMapView mapView) {
        // The cast requires the caller to be a SqGjGroupTeamActvity; any other Activity throws
        // ClassCastException here.
        this.activity = (SqGjGroupTeamActvity) activity;
        this.mapView = mapView;
    }

    /**
     * Builds one PoiInfo per record, in list order. An empty list still clears the map and
     * attaches an overlay with no markers.
     */
    protected void showGroups(List<Map<String, Object>> groups) {
        ArrayList<PoiInfo> addPois = new ArrayList<>();
        PoiInfo groupItem;
        for (int i = 0; i < groups.size(); i++) {
            groupItem = new PoiInfo();
            fillGroupItem(groupItem, groups.get(i));
            addPois.add(groupItem);
        }
        try {
            // Failures while clearing are swallowed so the new markers are still added.
            mapView.clearOverlays();
        } catch (Exception err) { // ignore the error
        }
        addMarkers(addPois);
    }

    private void fillGroupItem(PoiInfo poiInfo, Map<String, Object> groupMap) {
        poiInfo.setPoiId(DataUtils.toStr(groupMap.get("ID")));
        poiInfo.setName(DataUtils.toStr(groupMap.get("名称")));
        poiInfo.setAddress(DataUtils.toStr(groupMap.get("简介")));
        poiInfo.setCoordX(DataUtils.toStr(groupMap.get("经度")));
        poiInfo.setCoordY(DataUtils.toStr(groupMap.get("纬度")));
        poiInfo.setTypeCode("SIMPLE");
        // A HASACTIVITY value of 1 selects the second icon; a missing or non-numeric value falls
        // back to 0 and gets the plain icon.
        if (DataUtils.toInt(groupMap.get("HASACTIVITY"), 0) == 1) {
            poiInfo.setIcon(R.drawable.icon_groupteam_point2);
        } else {
            poiInfo.setIcon(R.drawable.icon_groupteam_point);
        }
        poiInfo.clickUrl = "act://" + SqGjGroupTeamInfoActivity.class.getName() + "/?id=" + groupMap.get("ID");
    }

    /**
     * A null list only clears the overlays and leaves the overlay field untouched; null entries
     * inside the list are skipped.
     */
    public void addMarkers(List<PoiInfo> poiList) {
        if (poiList == null) {
            mapView.clearOverlays();
            return;
        }
        List<NmapPoi> newAdded = new ArrayList<NmapPoi>();
        // Running minimum and maximum of the two coordinates start from opposite extremes, so the
        // first point sets both bounds.
        double max_lt = -180.0;
        double min_lt = 180.0;
        double max_lg = -90.0;
        double min_lg = 90.0;
        for (PoiInfo poiItem : poiList) {
            if (poiItem == null)
                continue;
            // Coordinates are stored as strings in PoiInfo and converted back here; coordX is
            // passed as the first NmapGeoPoint constructor argument and coordY as the second.
            double lat = DataUtils.toDouble(poiItem.getCoordX());
            double lon = DataUtils.toDouble(poiItem.getCoordY());
            if (min_lt > lat)
                min_lt = lat;
            if (min_lg > lon)
                min_lg = lon;
            if (max_lt < lat)
                max_lt = lat;
            if (max_lg < lon)
                max_lg = lon;
            NmapGeoPoint docGeoPt = new NmapGeoPoint(lat, lon);
            NmapPoi docItem = new NmapPoi();
            docItem.setPoiId(poiItem.getPoiId());
            docItem.setPosition(docGeoPt);
            docItem.setTitle(poiItem.getName());
            docItem.setSubTitle(poiItem.getAddress());
            docItem.setPhone(poiItem.getPhone());
            // The type code ("SIMPLE" from fillGroupItem) goes into the NmapPoi address field,
            // while the PoiInfo address text has already become the subtitle.
            docItem.setAddress(poiItem.getTypeCode());
            // The click URL built in fillGroupItem travels on the marker as its label.
            docItem.label = poiItem.clickUrl;
            // Depends on bind having set activity; the icon is a drawable resource id resolved
            // through the activity's resources.
            docItem.setIcon(activity.getResources().getDrawable(poiItem.getIcon()));
            newAdded.add(docItem);
        }

        // Whether or not an overlay already exists, a new PoiOverlay is built from newAdded and
        // attached to the map view.
        if (overlay == null) {
            overlay = new PoiOverlay(activity, mapView, null, newAdded);
            overlay.attachTo(mapView);
        } else {
            overlay = new PoiOverlay(activity, mapView, null, newAdded);
            overlay.attachTo(mapView);
        }
    }
}
