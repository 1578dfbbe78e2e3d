/*
 * A LatLng subclass that also keeps longitude and latitude degrees in its own fields. Its
 * constructors take longitude first but pass latitude first to LatLng.
 */
package com.lorrazo.maps.nmap;

import com.baidu.mapapi.model.LatLng;

public class GeoPoint extends LatLng  {
    protected double lngDegrees;
    protected double latDegrees;

    public GeoPoint(LatLng com){
        super(com.latitude,com.longitude);
    }
    public GeoPoint(double lngDe, double latDe) {
        super(latDe, lngDe);
        this.lngDegrees = lngDe;
        this.latDegrees = latDe;
    }

    /**
     * The E6 ints are divided by 1e6, so 116397000 becomes 116.397 degrees.
     */
    public GeoPoint(int lngE6, int latE6) {
        super(((double)latE6)/1e6, ((double)lngE6)/1e6);
        this.lngDegrees = ((double)lngE6)/1e6;
        this.latDegrees = ((double)latE6)/1e6;
    }
    public int getLngE6(){
        return (int)longitudeE6;
    }
    public int getLatE6(){
        return (int)latitudeE6;
    }

    public GeoPoint(){
        super(0,0);
        this.lngDegrees = 0;
        this.latDegrees = 0;
    }
}
