/*
 * Loads the current user's collected items once, when the page is created, and binds them to a
 * ListView through FavoriteAdapter. When the list is empty, an empty-state layout is shown
 * instead. The tag URL listener is passed to both the tag UI and the adapter, but handleUrl
 * declines every URL. onResume does not fetch again, so the list only changes when the activity is
 * created anew.
 */
package com.lorrazo.sq_account.myinfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.wisq_account.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyCollectionActivity extends Activity {

    private LinearLayout emptyLayout;
    private ListView listView;
    private FavoriteAdapter adapter;
    private List<Map<String, Object>> items = new ArrayList<>();


    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View v, String Url) {
            return handleUrl(v, Url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_mycollection);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        CtActEnvHelper.setViewValue(this, "middle_title", "我的收藏");
        initViews();
        initExtras();
    }

    private void initViews() {
        emptyLayout = (LinearLayout) findViewById(R.id.nodata);
        // The fetch starts here, after both views are found, because bindItems switches their
        // visibility.
        listView = (ListView) findViewById(R.id.listview);
        fetchCollections();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void fetchCollections() {
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                bindItems(loader);
            }

            @Override
            public void onDataError(String error) {
                UserApp.showDialogMessage(MyCollectionActivity.this, "错误", error);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
            }

            @Override
            public void afterFetchData() {
            }
        });
        // The "${APPTYPE}" placeholder is written into the URL as literal text.
        dl.custDataUrl = UserApp.getCurrentBaseUrl()+ "ct/utf8cv.nx?dataType=json&cvId=11521&itemId=1&addparam_USRID=" + UserApp.getInstance().getUserId()
                +"&addparam_appType=${APPTYPE}";
        dl.cacheExpireTm = 0;
        dl.init(this, 1);
        dl.loadData();

    }

    @SuppressWarnings("unchecked")
    private void bindItems(CtDataLoader loader) {
        // The list is cleared first, but when the response has no "itemList" key the views are
        // left exactly as they were.
        items.clear();
        if(loader.dataMap.containsKey("itemList")) {
            items.addAll(DataUtils.toMapList(loader.dataMap.get("itemList")));
            if(items.size() > 0) {
                emptyLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // The first result creates the adapter, and later results pass the same list back
                // to it and request a redraw.
                if(adapter == null) {
                    adapter = new FavoriteAdapter(this,items,urlExecListener);
                    listView.setAdapter(adapter);
                } else {
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }

    }

    private void initExtras() {
    }

    @SuppressLint("NewApi")
    public boolean handleUrl(View v, String url) {
        // Returns false for every URL, so no tag action is intercepted here.
        return false;
    }

}
