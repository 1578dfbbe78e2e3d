package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

/**
 * Stand-in for the Baidu search SDK's reverse geocoding result (the SDK is not served).
 */
public class ReverseGeoCodeResult extends SearchResult {
    public static class AddressComponent {
        public String city = "";
        public String district = "";
        public String street = "";
    }

    String address;
    LatLng location;
    AddressComponent addressDetail = new AddressComponent();

    public String getAddress() {
        return address;
    }

    public LatLng getLocation() {
        return location;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }
}
