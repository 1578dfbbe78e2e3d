/*
 * Shows a list of service entries fetched from a server url and hands them to LifeServiceAdapter.
 * onCreate reads the optional pageType and title extras, sets the header title, then starts the
 * load. pageType 1 selects a different data url, default title and row icon. On success, the
 * response's itemList rows replace the contents of a list that the adapter shares. Load errors are
 * shown in a dialog and a cancelled load in a toast.
 */
package com.lorrazo.sq_find.lifeservice;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_find.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqLifeServiceActvity extends Activity {
    private ListView listView;
    private LifeServiceAdapter adapter;//ListView的适配器
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

    /**
     * Forwards url events from the tag-based UI helper to handleUrlExec, dropping the activity
     * argument.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity theActiviy, View theView, String rUrl) {
            return handleUrlExec(theView, rUrl);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_lifeservice);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        // pageType arrives as a string extra and is parsed to an int, with 0 as the fallback. It
        // must be set before the title and the data url are chosen below.
        if (getIntent().hasExtra("pageType")) {
            pageType = DataUtils.toInt(getIntent().getStringExtra("pageType"), 0);
        }
        if(pageType == 1) {
            CtActEnvHelper.setViewValue(this, "middle_title", "五微行动");
        } else {
            CtActEnvHelper.setViewValue(this, "middle_title", "居民服务");
        }
        // An explicit title extra overrides the default chosen from pageType; for example,
        // pageType "1" with title "X" shows X.
        if (getIntent().hasExtra("title")) {
            CtActEnvHelper.setViewValue(this, "middle_title", getIntent().getStringExtra("title"));
        }
        // findViews must run before loading, because showServiceList sets the adapter on listView.
        findViews();
        loadServiceData();
    }

    private void findViews() {
        listView = (ListView) findViewById(R.id.lv_sort);
    }

    private void loadServiceData() {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader aLoader) {
                showServiceList(aLoader.dataMap);
            }
            @Override
            public void onDataError(String err) {
                UserApp.showDialogMessage(SqLifeServiceActvity.this, "错误", err);
            }
            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
            }
            @Override
            public void afterFetchData() { }
        });
        dataLoader.showProgress = true;
        // The two urls differ only in their cvtId value. ${APPTYPE} is written literally into the
        // url string.
        if(pageType == 1) {
            dataLoader.custDataUrl = UserApp.getServerUrl() + "ct/cvt.nx?cvtId=17500&isWM=1&addparam_appType=${APPTYPE}";
        }else {
            dataLoader.custDataUrl = UserApp.getServerUrl() + "ct/cvt.nx?cvtId=17719&isWM=1&addparam_appType=${APPTYPE}";
        }
        dataLoader.cacheExpireTm = 0L;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    /**
     * Declared after its first use but still an instance field, so it stays 0 unless onCreate
     * reads a pageType extra.
     */
    private int pageType = 0; // 1 - 五微行动

    //把从服务器获取的数据经过处理，添加到数据源
    private void showServiceList(Map<String, Object> dataMap) {
        // A response without colNameList, or with an empty itemList, leaves the current rows
        // untouched.
        if(dataMap.containsKey("colNameList")) {
            List<Map<String, Object>> listMap = DataUtils.getMapList(dataMap, null, "itemList", "colNameList");
            if(listMap != null && listMap.size() > 0) {
                // The list object is kept and refilled rather than replaced, because the adapter
                // holds this same reference.
                dataList.clear();
                dataList.addAll(listMap);

                // The adapter is built on the first successful load, so the ListView has no
                // adapter until data arrives.
                if (adapter == null) {
                    adapter = new LifeServiceAdapter(SqLifeServiceActvity.this, dataList, pageType);
                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Always returns false, so this screen claims no url event as handled here.
     */
    protected boolean handleUrlExec(View theView, String rUrl) {
        return false;
    }
}
