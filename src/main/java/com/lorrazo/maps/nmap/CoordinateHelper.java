/*
 * Converts points from GPS or common coordinates into the Baidu map's system with the SDK's
 * CoordinateConverter, and delivers each result through the LocationCallback given to the
 * constructor. The plain report methods hand back the converted point. The offset variants instead
 * apply the conversion's shift in reverse to the original point. Each call builds a fresh
 * converter, so calls share no conversion state.
 */
package com.lorrazo.maps.nmap;

import android.content.Context;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

public class CoordinateHelper {
    protected Context context;
    private LocationCallback callback;

    public CoordinateHelper(Context ctx, LocationCallback cb, String coord){
        this.context=ctx;
        this.callback = cb;
    }
    /**
     * A static twin of convertCommonPoint, usable without an instance.
     */
    public static GeoPoint convertCommonToGeo(NmapGeoPoint pt){
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.COMMON);
        // pt is passed as a LatLng, so the converter reads the latitude and longitude held by the
        // LatLng superclass.
        converter.coord(pt);
        LatLng desLatLng = converter.convert();
        return new GeoPoint(desLatLng);
    }

    private GeoPoint convertGpsPoint(NmapGeoPoint pt){
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(pt);
        LatLng desLatLng = converter.convert();
        return new GeoPoint(desLatLng);
    }
    private GeoPoint convertCommonPoint(NmapGeoPoint pt){
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.COMMON);
        converter.coord(pt);
        LatLng desLatLng = converter.convert();
        return new GeoPoint(desLatLng);
    }

    public void reportGpsLocation(NmapGeoPoint pt,double acc){
        GeoPoint gps = convertGpsPoint(pt);
        // The converted point is rebuilt from its integer E6 fields, longitude first, which keeps
        // six decimal places.
        callback.onLocation(new NmapGeoPoint(gps.getLngE6(),gps.getLatE6()));
    }

    public void reportGpsOffsetLocation(NmapGeoPoint pt,double acc){
        GeoPoint gps = convertGpsPoint(pt);
        NmapGeoPoint cps = new NmapGeoPoint(gps.getLngE6(),gps.getLatE6());
        // The offset is converted minus original, and it is then subtracted from the original. If
        // conversion moves longitude 116.000 to 116.006, the result is 115.994, an approximate
        // inverse conversion.
        double lngOff = cps.getLongitude() - pt.getLongitude();
        double latOff = cps.getLatitude() - pt.getLatitude();
        NmapGeoPoint npt = new NmapGeoPoint(pt.getLongitude()-lngOff, pt.getLatitude()-latOff);
        callback.onLocation(npt);
    }

    public void reportCommonLocation(NmapGeoPoint pt,double acc){
        GeoPoint gps = convertCommonPoint(pt);
        callback.onLocation(new NmapGeoPoint(gps.getLngE6(),gps.getLatE6()));
    }

    public void reportCommonOffsetLocation(NmapGeoPoint pt,double acc){
        GeoPoint gps = convertCommonPoint(pt);
        NmapGeoPoint cps = new NmapGeoPoint(gps.getLngE6(),gps.getLatE6());
        double lngOff = cps.getLongitude() - pt.getLongitude();
        double latOff = cps.getLatitude() - pt.getLatitude();
        NmapGeoPoint npt = new NmapGeoPoint(pt.getLongitude()-lngOff, pt.getLatitude()-latOff);
        callback.onLocation(npt);
    }

    public interface LocationCallback{
        void onLocation(NmapGeoPoint gp);
    }
}
