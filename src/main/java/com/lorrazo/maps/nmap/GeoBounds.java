/*
 * A rectangle centred on an anchor, with corners at the anchor ± the given longitude and latitude
 * half-spans. For example, anchor 116.1 with xLength 0.1 spans 116.0 to 116.2.
 */
package com.lorrazo.maps.nmap;

public class GeoBounds {
    private NmapGeoPoint southWest = new NmapGeoPoint();
    private NmapGeoPoint northEast = new NmapGeoPoint();


    public GeoBounds(NmapGeoPoint anchor,double xLength,double yLength){
        southWest = new NmapGeoPoint(anchor.getLongitude()-xLength,anchor.getLatitude()-yLength);
        northEast = new NmapGeoPoint(anchor.getLongitude()+xLength,anchor.getLatitude()+yLength);
    }
}
