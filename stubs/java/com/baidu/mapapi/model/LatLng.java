package com.baidu.mapapi.model;

/**
 * Stand-in for the Baidu map SDK's point (the SDK is not served): latitude first, with the E6
 * (microdegree) values filled from the degrees. Not final, so the app's point types extend it.
 */
public class LatLng {
    public final double latitude;
    public final double longitude;
    public final double latitudeE6;
    public final double longitudeE6;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.latitudeE6 = latitude * 1e6;
        this.longitudeE6 = longitude * 1e6;
    }

    @Override
    public String toString() {
        return "latitude: " + latitude + ", longitude: " + longitude;
    }
}
