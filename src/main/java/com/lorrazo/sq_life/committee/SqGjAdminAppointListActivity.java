/*
 * Lists pending appointments for one committee in a pull-to-refresh list and opens a detail screen
 * when a row is tapped. loadAppointments calls the pendingAppoint API with the user id, current
 * community id, committee id, role 3 and state 0. Its callback, showAppointments, replaces items
 * and then binds or notifies the adapter. A pull-to-refresh, and a return from the detail screen
 * with RESULT_OK, both rerun loadAppointments. initListView runs before the first load because the
 * callback uses listView.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqGjAdminAppointListActivity  extends Activity {
    private AppointmentListAdapter adapter;
    private XListView listView;
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    /**
     * Overwritten in onCreate by the "committeeid" string extra, so the "0" default only holds
     * until then.
     */
    private String committeeId = "0";

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            return handleUrl(view, url);
        }
    };
    public boolean handleUrl(View view, String url){
        return false;
    }
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.act_sqgj_admin_approintlist);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        CtActEnvHelper.setViewValue(this,"middle_title","待处理预约列表");
        committeeId = getIntent().getStringExtra("committeeid");
        initListView();
        loadAppointments();
    }

    private void loadAppointments(){
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                showAppointments(dataLoader.dataMap);
            }

            @Override
            public void onDataError(String error) {
                UserApp.showDialogMessage(SqGjAdminAppointListActivity.this, "错误", error);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.showProgress = true;
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "sqgj_committee.nx?api_act=appoint/pendingAppoint&userId=" + UserApp.getInstance().getUserId() +
            "&communityid=" + OrgStore.getCurXqId() + "&committeeid=" + committeeId+ "&role=3" + "&state=" + "0";
        loader.cacheExpireTm = 0;
        loader.init(this, 1);
        loader.loadData();
    }

    /**
     * Items are cleared first so each load replaces the list rather than appending, and the
     * refresh indicator is stopped. A missing or non-list itemList leaves the list empty.
     */
    protected void showAppointments(Map<String, Object> map) {
        items.clear();
        listView.setRefreshing(false);
        if (map.get("itemList") != null && map.get("itemList") instanceof List) {
            items.addAll(DataUtils.toMapList(map.get("itemList")));
        }

        // With no rows, the list shows the no-more-data hint as its empty message; with rows,
        // load-more and the hint are turned off.
        if (items.size() == 0) {
            listView.setPullLoadEnable(true);
            listView.setNoMoreData(true);
            listView.setNoMoreDataHint("暂无工作数据");
        } else {
            listView.setPullLoadEnable(false);
            listView.setNoMoreData(false);
            listView.setNoMoreDataHint("暂无工作数据");
        }
        // The adapter is created once around the shared items list, so later loads only need
        // notifyDataSetChanged.
        if (adapter == null) {
            adapter = new AppointmentListAdapter(this, items);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * onLoadMore is empty and pull-load starts disabled; only pull-to-refresh triggers a request.
     */
    private void initListView() {
        listView = (XListView) findViewById(R.id.lv_appoint);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                loadAppointments();
            }

            @Override
            public void onLoadMore() {
            }
        });
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SqGjAdminAppointListActivity.this, SqAppointDetailActivity.class);
                // The row id is used as the index into items. Request code 1 must match the check
                // in onActivityResult.
                intent.putExtra("appointid", DataUtils.toStr(items.get((int)id).get("appointid")));
                startActivityForResult(intent, 1);
            }

        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only when the detail screen for request 1 ends with RESULT_OK; a cancel keeps
        // the current list.
        if (resultCode == RESULT_OK && requestCode == 1) {
            loadAppointments();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        PageTrackHelper.onPagePause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        PageTrackHelper.onPageResume(this);
        super.onResume();
    }
}
