/*
 * Initialises the map SDK once per loader and registers the POI map and map-point picker screens
 * under the act names showPoiMap and selectMapPoint.
 */
package com.lorrazo.ba.lib_loader;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.maps.nmap.MapSdkInitializer;

public class NettedMapBaiduLibLoader extends AppLibLoader {
    public MapSdkInitializer nmapApp = new MapSdkInitializer();
    /**
     * Guards the init call so that repeated onAppInit calls on the same loader start the SDK only
     * once; the two parser registrations still run on every call.
     */
    boolean nmapInited = false;
    @Override
    public void onAppInit() {
        UserApp.logDebug("NettedMapBaiduLibLoader init...");
        if (!nmapInited) {
            nmapInited = true;
            nmapApp.init(theApp, MapSdkInitializer.apiKey,"");
        }
        AppUrlManager.registerActParser("showPoiMap","com.lorrazo.maps.objmap.PoiMapActivity");
        AppUrlManager.registerActParser("selectMapPoint","com.lorrazo.maps.objmap.SelectMapPointActivity");
        UserApp.logDebug("NettedMapBaiduLibLoader init done.");
    }
}
