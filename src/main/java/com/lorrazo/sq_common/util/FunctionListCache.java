/*
 * Caches a community's function menu as JSON under the key HIDE_FUNCTION_LISTS, held both in
 * UserApp city info and in the sq_function_ shared preferences. loadFunctions fetches the list
 * from the server and, on a successful non-empty result, writes it to both stores; getFunctionList
 * reads it back from city info, filling city info from preferences first; clearFunctionList
 * removes it from both.
 */
package com.lorrazo.sq_common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能菜单缓存
 */
public class FunctionListCache {
    /**
     * Filled only by a successful fetch; getFunctionList parses the stored JSON rather than
     * reading this list.
     */
    private List<Map<String, Object>> functions;

    // 单例方式获取实例
    private static FunctionListCache instance;
    public static synchronized FunctionListCache getInstance() {
        if(instance == null) {
            instance = new FunctionListCache();
        }
        return instance;
    }

    private FunctionListCache() {
        functions = new ArrayList<>();
    }

    /**
     * 获取缓存的功能列表
     * @return 缓存的功能列表
     */
    public List<Map<String, Object>> getFunctionList() {
        if (UserApp.getInstance().isLoggedIn()) {
            // When city info has no value yet, the preference string, or an empty string if none
            // is saved, is copied in so the lookup below reads from city info.
            if (UserApp.getInstance().getCityInfoOrDefault("HIDE_FUNCTION_LISTS", null) == null) {
                SharedPreferences settings = UserApp.getInstance().getSharedPreferences("sq_function_", Context.MODE_PRIVATE);
                UserApp.getInstance().setCityInfo("HIDE_FUNCTION_LISTS", settings.getString("HIDE_FUNCTION_LISTS", ""));
            }

            String functionJson = UserApp.getInstance().getCityInfo("HIDE_FUNCTION_LISTS");

            if (functionJson != null && !functionJson.equals("")) {
                // hidefunctionlist不为空，解析datamap，获取functions
                Map<String, Object> functionData = DataUtils.jsonToMap(functionJson);
                if (functionData != null) {
                    // The JSON is expected to look like {"functions":[...]}, as written by
                    // fetchFunctions; null comes back when not logged in, when nothing is stored,
                    // or when jsonToMap returns null.
                    return (List<Map<String, Object>>) functionData.get("functions");
                }
            }
        }
        return null;
    }

    /**
     * 清空缓存的功能列表
     */
    public void clearFunctionList() {
        UserApp.getInstance().removeCityInfo("HIDE_FUNCTION_LISTS");

        SharedPreferences settings = UserApp.getInstance().getSharedPreferences("sq_function_", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("HIDE_FUNCTION_LISTS");
        editor.commit();
    }

    /**
     * 加载功能完成回调
     */
    public interface FunctionCallback {
        void onLoaded(CtDataLoader ctDl);
    }

    /**
     * 通过社区id获取功能列表
     */
    private void fetchFunctions(String communityId, Context context, boolean refresh, boolean showProgress, FunctionCallback lst) {
        // 功能列表加载器
        CtUrlDataLoader ctDl = new CtUrlDataLoader();
        ctDl.theCtx = context;
        ctDl.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=17603&addparam_COMMUNITYID=" + communityId;
        // This expiry is overwritten with 0 before the load starts, so 0 is the value the loader
        // uses.
        ctDl.cacheExpireTm = 5*60*1000;
        ctDl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ctDl) {
                // Only result code "0" updates the cache; a successful but empty list clears both
                // stores, while other codes leave them as they are.
                if (ctDl.resultCode.equals("0")) {
                    // 请求成功
                    List<Map<String, Object>> itemList = DataUtils.getMapList(ctDl.dataMap, null, "itemList", "colNameList");
                    // 缓存数据
                    if (itemList != null && itemList.size() > 0) {
                        functions.clear();
                        functions.addAll(itemList);

                        SharedPreferences settings = context.getSharedPreferences("sq_function_", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        Map<String, Object> functionMap = new HashMap<>();
                        functionMap.put("functions", functions);
                        editor.putString("HIDE_FUNCTION_LISTS", DataUtils.toJson(functionMap));
                        UserApp.getInstance().setCityInfo("HIDE_FUNCTION_LISTS", DataUtils.toJson(functionMap));
                        editor.apply();

                    } else {
                        clearFunctionList();
                    }
                }
                // The callback runs after any loaded response, whatever its result code, but not
                // on cancel or error.
                if (lst != null) {
                    lst.onLoaded(ctDl);
                }
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void onDataError(String msg) {

            }

            @Override
            public void afterFetchData() {

            }
        });
        ctDl.showProgress = showProgress;
        ctDl.delayHideProgress = 500;
        ctDl.cacheExpireTm = 0;
        if (refresh) {
            ctDl.refreshData();
        } else {
            ctDl.loadData();
        }
    }

    /**
     * 根据社区id获取功能列表
     */
    public void loadFunctions(Context context, String communityId, boolean refresh) {
        // Runs without a progress indicator and without a callback, so callers see the result only
        // by reading getFunctionList later.
        fetchFunctions(communityId, context, refresh, false, null);
    }
}
