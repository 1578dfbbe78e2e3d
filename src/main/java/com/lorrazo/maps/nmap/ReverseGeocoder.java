/*
 * Wraps one Baidu GeoCoder for reverse geocoding. reverseGeocode stores the requested format mode
 * and starts an asynchronous lookup. The listener set up at construction formats the returned
 * address by that mode and passes it to the AddressCallback. Because the mode is a shared field
 * read when the result arrives, a second request issued before the first returns makes both
 * results use the second mode.
 */
package com.lorrazo.maps.nmap;

import android.content.Context;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

public class ReverseGeocoder {
    protected Context context;
    private ReverseGeocoder.AddressCallback callback;
    private GeoCoder geoCoder;
    private int addressMode;

    public ReverseGeocoder(Context ctx, ReverseGeocoder.AddressCallback cb) {
        this.context = ctx;
        this.callback = cb;
        setupGeoCoder();
    }

    private void setupGeoCoder(){
        geoCoder = GeoCoder.newInstance();
        OnGetGeoCoderResultListener l = new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                // A missing result or any SDK error calls onError with an empty message and no
                // address.
                if(reverseGeoCodeResult==null || reverseGeoCodeResult.error!= SearchResult.ERRORNO.NO_ERROR){
                    callback.onError("");
                    return;
                }
                String add = reverseGeoCodeResult.getAddress();
                ReverseGeoCodeResult.AddressComponent ad = reverseGeoCodeResult.getAddressDetail();
                String add1 = null;
                switch (addressMode){
                    // Modes 0 and 1 give district plus street, or the full address if that is
                    // empty, followed by a fixed suffix.
                    case 0:
                    case 1:
                        add1 = ad.district+ad.street;
                        if(add1==null||add1.length()==0) add1 = add;
                        if(add1!=null&&add1.length()>0)add1+="附近";
                        break;
                    case 2:
                        add1 = ad.city;
                        break;
                    case 3:
                        add1 = add;
                        break;
                    // Mode 9 joins the full address, the short form and the city, each followed by
                    // a newline.
                    case 9:
                        add1 = ad.district+ad.street;
                        if(add1==null||add1.length()==0) add1 = add;
                        if(add1!=null&&add1.length()>0)add1+="附近";
                        add1 = add+"\n"+add1+"\n"+ad.city+"\n";
                    // Any other mode leaves the address null, and that null is still passed to
                    // onAddress.
                    default:
                }
                callback.onAddress(add1);
            }
        };
        geoCoder.setOnGetGeoCodeResultListener(l);
    }

    public void reverseGeocode(NmapGeoPoint pt, int mode){
        addressMode = mode;
        // Searches within a radius of 800 around the point.
        ReverseGeoCodeOption option = new ReverseGeoCodeOption().location(pt).radius(800);
        geoCoder.reverseGeoCode(option);
    }

    public interface AddressCallback{
        void onAddress(String addr);
        void onError(String err);
    }
}
