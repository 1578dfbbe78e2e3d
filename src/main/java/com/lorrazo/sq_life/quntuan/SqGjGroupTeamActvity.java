/*
 * Map screen that shows groups near the user, with an optional category filter list. onCreate
 * builds the UI, initialises the map controller, binds GroupMapHelper to its map view and starts
 * locating. An accepted fix stores longitude and latitude and calls loadNearbyGroups, which
 * queries groups for those coordinates and typeId and hands the rows to GroupMapHelper.showGroups.
 * When AppPackageChecker.isGuanjiaPackage holds, categories are loaded into groupList and shown
 * through GroupSortAdapter, and tapping one sets typeId and reloads the groups.
 */
package com.lorrazo.sq_life.quntuan;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.helpers.LocationHelper;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.maps.nmap.LocationTracker;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapMapActivity;
import com.lorrazo.maps.objmap.MapController;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqGjGroupTeamActvity extends NmapMapActivity {
    /**
     * Bound in onCreate to objMapHelper.mapView, so it is usable only after objMapHelper.init has
     * run.
     */
    GroupMapHelper mapHelper = new GroupMapHelper();
    MapController objMapHelper = new MapController();
    GroupSortAdapter adapter;
    private ListView sortListView;
    /**
     * Shared with the adapter by reference; loadGroupSortList refills it in place rather than
     * replacing it.
     */
    private List<Map<String, Object>> groupList = new ArrayList<>();
    /**
     * Starts empty and is sent as an empty addparam_typeId until a category row is tapped.
     */
    private String typeId = "";
    /**
     * Stays 0 until a fix passes the check in requestLocation; a category tap before that queries
     * with 0.0 coordinates.
     */
    public double longitude;
    public double latitude;

    ////////////////ct-ui event////////////////////////////////////
    CtActEnvHelper.OnCtViewUrlExecEvent viewUrlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View v, String sUrl) {
            SqGjGroupTeamActvity parent = SqGjGroupTeamActvity.this;
            // Delegates to handleUrlExec, which returns false for every URL.
            return parent.handleUrlExec(v, sUrl);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sqgj_groupteam);
        CtActEnvHelper.createCtTagUI(this, null, viewUrlExecEvent);
        // A default title is set first, then replaced by the "title" intent extra when one is
        // present.
        CtActEnvHelper.setViewValue(this, "middle_title", "找群团");
        if(getIntent().hasExtra("title")){
            CtActEnvHelper.setViewValue(this, "middle_title", getIntent().getStringExtra("title"));
        }
        sortListView = (ListView) findViewById(R.id.lv_sort);
        // init must precede bind, because bind reads objMapHelper.mapView.
        objMapHelper.init(this);
        mapHelper.bind(this, objMapHelper.mapView);
        requestLocation();
        if (AppPackageChecker.isGuanjiaPackage()) {
            loadGroupSortList();
        }
        //定位结果的回调接口
        objMapHelper.locationCallback = new LocationTracker.LocationTrackerCallback() {
            @Override
            public void onFirstFix(NmapGeoPoint poi0) {
                double lng = poi0.getLongitude();
                double lat = poi0.getLatitude();
                // Only centres the map; a first fix whose longitude and latitude are both below 1,
                // such as an empty 0,0 fix, is ignored.
                if (lng < 1 && lat < 1) {
                    return;
                }
                objMapHelper.mapView.setNmapCenter(poi0);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onUpdate(NmapGeoPoint poi) {

            }
        };

        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards the position against groupList's size. A non-empty groupList implies the
                // adapter was already created, since both are set in the same callback.
                if (groupList != null && groupList.size() > position) {
                    typeId = DataUtils.toStr(groupList.get(position).get("ID"));
                    loadNearbyGroups();
                    adapter.setSelectedIndex(position);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public boolean handleUrlExec(View v, String sUrl) {
        return false;
    }

    /**
     * Each fix that passes the check below stores the coordinates and triggers a new group query.
     */
    public void requestLocation() {
        LocationHelper locHelper = UserApp.getInstance().createHelper();
        locHelper.addrMode = 1;
        locHelper.remainingFixes = 3;
        locHelper.startLocating(this, new LocationHelper.LocationListener() {
            @Override
            public void onLocated(double lng, double lat, String text, String extra) {
                // Rejects the fix if either value is below 1; for example lng 116.4 with lat 0.5
                // is dropped. This is stricter than onFirstFix, which needs both values below 1 to
                // skip.
                if (lng < 1 || lat < 1) {
                    return;
                }
                objMapHelper.showMyLocation(true);
                longitude = lng;
                latitude = lat;
                loadNearbyGroups();
            }

            @Override
            public void onError(String s) {
                UserApp.showDialogMessage(SqGjGroupTeamActvity.this, "定位出错", s);
            }

            @Override
            public void onCancel() {
                UserApp.showShortToast("定位操作取消");
            }
        }, true);
    }

    /**
     * Fetches groups near the stored coordinates, filtered by typeId, and puts them on the map.
     */
    private void loadNearbyGroups() {
        CtUrlDataLoader cL = new CtUrlDataLoader();
        cL.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ld) {
                List<Map<String, Object>> retList;
                // A response without colNameList is ignored silently, leaving the current markers
                // in place.
                if (ld.dataMap == null || !ld.dataMap.containsKey("colNameList"))
                    return;
                // Rows are rebuilt as maps by pairing itemList values with the names in
                // colNameList.
                retList = DataUtils.getMapList(ld.dataMap, null, "itemList", "colNameList");
                if (retList != null && retList.size() > 0) {
                    //添加所有的点
                    mapHelper.showGroups(retList);
                } else {
                    // On an empty result the user gets a toast and the markers already on the map
                    // stay.
                    UserApp.showShortToast(SqGjGroupTeamActvity.this, "附近没有群团组织");
                }
            }

            @Override
            public void onDataError(String e) {
                UserApp.showDialogMessage(SqGjGroupTeamActvity.this, "错误", e);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
                // Cancelling the load closes the whole screen.
                if (!SqGjGroupTeamActvity.this.isFinishing())
                    SqGjGroupTeamActvity.this.finish();
            }

            @Override
            public void afterFetchData() {
            }
        });
        cL.showProgress = true;
        // Values are concatenated unencoded: lat 39.9, lng 116.4 and an empty typeId give
        // "...&addparam_lat=39.9&addparam_lng=116.4&addparam_typeId=".
        cL.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/cvt.nx?dataType=json&cvtId=12481&addparam_lat=" + latitude + "&addparam_lng=" + longitude+"&addparam_typeId="+typeId;

        cL.init(this, 1);
        cL.refreshData();

    }

    /**
     * Loads the category list that feeds sortListView.
     */
    private void loadGroupSortList() {
        CtUrlDataLoader cL = new CtUrlDataLoader();
        cL.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ld) {
                List<Map<String, Object>> retList;
                if (ld.dataMap == null || !ld.dataMap.containsKey("colNameList"))
                    return;
                retList = DataUtils.getMapList(ld.dataMap, null, "itemList", "colNameList");
                // An empty or missing result leaves the previous categories and adapter untouched.
                if (retList != null && retList.size() > 0) {
                    groupList.clear();
                    groupList.addAll(retList);
                    if (adapter == null) {
                        // The adapter is created on the first successful load only; later loads
                        // just notify it, since groupList was refilled in place.
                        adapter = new GroupSortAdapter(groupList, SqGjGroupTeamActvity.this);
                        sortListView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onDataError(String e) {
                UserApp.showDialogMessage(SqGjGroupTeamActvity.this, "错误", e);

            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
                if (!SqGjGroupTeamActvity.this.isFinishing())
                    SqGjGroupTeamActvity.this.finish();
            }

            @Override
            public void afterFetchData() {
            }
        });
        cL.showProgress = true;
        cL.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=17539";
        cL.init(this, 1);
        cL.refreshData();
    }

    @Override
    protected void onResume() {
        // Page tracking runs before the superclass on resume and before the map is paused on
        // pause.
        PageTrackHelper.onPageResume(this);
        super.onResume();
        objMapHelper.resume();
    }

    @Override
    protected void onPause() {
        PageTrackHelper.onPagePause(this);
        objMapHelper.pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        objMapHelper.stop();
        super.onStop();
    }
}
