package com.lorrazo.maps.nmap;

/**
 * The listener a map screen gives for my location (ObjMapHelper reports each fix to it).
 */
public class NmapLocator {
    public interface LocationListener {
        void onLocationCanceled();

        void onLocationSelected(NmapGeoPoint point);

        void onLocationChanged(NmapGeoPoint point);
    }
}
