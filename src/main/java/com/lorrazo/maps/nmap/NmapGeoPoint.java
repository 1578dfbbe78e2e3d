/*
 * A GeoPoint with an untyped tag slot, plus degree and E6 accessors that read its own longitude
 * and latitude fields.
 */
package com.lorrazo.maps.nmap;

import com.baidu.mapapi.model.LatLng;

public class NmapGeoPoint extends GeoPoint {
    public NmapGeoPoint(double lngDe, double latDe) {
        super(lngDe, latDe);
    }

    public NmapGeoPoint(int lngE6, int latE6) {
        super(lngE6/1e6, latE6/1e6);
    }

    public Object tag;

    public NmapGeoPoint() {
        super(0, 0);
    }

    /**
     * Copies a LatLng's longitude and latitude fields, in that order.
     */
    public NmapGeoPoint(LatLng com) {
        super(com.longitude,com.latitude);
    }


    public double getLongitude(){
        return lngDegrees;
    }
    public double getLatitude(){
        return latDegrees;
    }
    public int getLongitudeE6(){
        return (int)(lngDegrees*1e6);
    }
    public int getLatitudeE6(){
        return (int)(latDegrees*1e6);
    }

    public boolean isValid() {
        return isValidCoordinate(getLongitude(), getLatitude());
    }

    /**
     * Both values must be more than 0.001 degrees from zero, so (0, 0) and any point within 0.001
     * of the equator or the prime meridian count as invalid.
     */
    public static boolean isValidCoordinate(double lng, double lat) {
        return Math.abs(lng) > 0.001 && Math.abs(lat) > 0.001;
    }
}
