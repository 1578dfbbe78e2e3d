/*
 * One-time startup of the Baidu map SDK that also registers NmapLocationFinder as LocationHelper's
 * implementation. The static flag makes any later init call return at once.
 */
package com.lorrazo.maps.nmap;

import android.content.Context;

import com.baidu.mapapi.SDKInitializer;
import com.lorrazo.ba.util.helpers.LocationHelper;
import com.lorrazo.maps.objmap.NmapLocationFinder;

public class MapSdkInitializer {
    static public String apiKey = "YOUR_BAIDU_MAP_KEY";
    static protected String fallbackKey = "abcdef";
    static public boolean initialized;

    public void init(Context context, String overridedKey, String fallbackKey){
        if(initialized) return;

        SDKInitializer.initialize(context);
        LocationHelper.implClass= NmapLocationFinder.class;
        initialized = true;

    }

}
