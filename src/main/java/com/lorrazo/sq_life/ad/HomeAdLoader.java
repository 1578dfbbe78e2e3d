/*
 * Fetches the home-screen ad list through a CtUrlDataLoader that is created once and reused, and
 * passes it to a listener as string-valued maps. The cache lifetime, verification flag and query
 * parameters are reset on every loadAds call. Results go into the shared adList, which each load
 * clears and refills, so the listener receives that same list object.
 */
package com.lorrazo.sq_life.ad;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.util.OrgStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeAdLoader {

    public CtUrlDataLoader loader;
    public List<Map<String , String>> adList = new ArrayList<Map<String, String>>();
    private CtFragmentActivity activity;

    public HomeAdLoader(CtFragmentActivity activity) {
        this.activity = activity;
    }

    public interface OnAdsLoadedListener {
        void onAdsLoaded(List<Map<String, String>> ads);
    }

    public void loadAds(final OnAdsLoadedListener listener) {
        if (loader == null) {
            loader = new CtUrlDataLoader();
            loader.custDataUrl = UserApp.getCurrentBaseUrl() + "sq/sqHomeAdList.nx?";
            loader.showProgress = false;
        }
        // Cached responses expire after 1000 * 60 * 5 = 300000 ms, five minutes.
        loader.cacheExpireTm = 1000 * 60 * 5;
        loader.needVerifyCode = true;
        loader.extraParams = "&addparam_P_APPTYPE=" + UserApp.getAppType() + "&addparam_P_CURVER=" + UserApp.getAppVersion() + "&addparam_type=1";
        // Without a current org id, both QID and SQID are sent as 0.
        if (OrgStore.getCurOrgId() != null) {
            loader.extraParams += ("&addparam_QID=" + OrgStore.getCurSqPId() + "&addparam_SQID=" + OrgStore.getCurOrgId());
        }
        else {
            loader.extraParams += ("&addparam_QID=0&addparam_SQID=0");
        }

        CtDataLoader.OnCtDataEvent dataEvent = new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                adList.clear();

                // A response without colNameList leaves adList empty, and the listener is still
                // called with it. Each row's values are converted to strings with DataUtils.toStr.
                if (dataLoader.dataMap.containsKey("colNameList")) {
                    List<Map<String, Object>> items = DataUtils.getMapList(dataLoader.dataMap, null, "itemList", "colNameList");

                    for (int i = 0; i < items.size(); i++) {
                        Map<String, String> itemMap = new HashMap<>();

                        for (String key : items.get(i).keySet()) {
                            itemMap.put(key, DataUtils.toStr(items.get(i).get(key)));
                        }

                        adList.add(itemMap);
                    }
                }

                if (listener != null) listener.onAdsLoaded(adList);
            }

            // The post-fetch, cancel and error callbacks do nothing, so the listener is called
            // only after data loads.
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void onDataError(String errMsg) {

            }
        };
        loader.setCtDataEvt(dataEvent);
        loader.loadData();
    }
}
