/*
 * Shows a committee detail screen: a header with the organization name, an expandable HTML
 * introduction and one appointment category, placed above an events list fragment. onCreate reads
 * the committee id from the intent and builds the header in setupViews. It then starts two
 * independent network loads whose callbacks fill introView and listView, so those views must exist
 * before the loads start. onResume calls refreshData, which reloads the events list only when the
 * user's data update counter has changed since the last request. Links from the tag UI or the
 * fragment pass through urlExecListener to handleUrl, which declines every URL.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.views.NoScrollListView;
import com.lorrazo.sq_events.SqEventsListFragment;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqDanyuanInfoActivity  extends CtFragmentActivity {
    private CommitteeInfoAdapter adapter;
    /**
     * Backing list for CommitteeInfoAdapter; bindAppointData clears and refills it, and it never
     * holds more than one entry.
     */
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    private NoScrollListView listView;
    /**
     * Read from the "committeeid" int extra, defaulting to 0 when absent, and appended to both
     * request URLs.
     */
    private int committeeId;
    private SqEventsListFragment eventsFragment;
    View headerView;
    /**
     * Starts empty, so the first refreshData call always differs from it and triggers a reload.
     */
    private String lastRequestKey = "";

    ExpandableTextView introView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_dangyuan_info);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        committeeId = getIntent().getIntExtra("committeeid",0);
        if(getIntent().hasExtra("title")){
            CtActEnvHelper.setViewValue(this,"middle_title",getIntent().getStringExtra("title"));
        }

        setupViews();
        loadIntro();
        loadAppointList();

    }

    /**
     * The null check means the header is inflated and added to the fragment's list only once, even
     * if this runs again. The events fragment gets "type=1" as extra params and shares this
     * activity's URL listener.
     */
    protected void setupViews() {
        eventsFragment = (SqEventsListFragment) findFragment(R.id.frg_wxlist);
        eventsFragment.setExtraParams("type=1");
        eventsFragment.urlExecEvent = urlExecListener;
        if(headerView == null){
            headerView = getLayoutInflater().inflate(R.layout.act_sq_dangyuan_info_header,null);
            listView = (NoScrollListView)headerView.findViewById(R.id.listview);
            introView = (ExpandableTextView)headerView.findViewById(R.id.expand_text_view);
            TextView title = (TextView)headerView.findViewById(R.id.tv_committee_title);
            title.setText(OrgStore.getOrgName(this) + " 简介");
            eventsFragment.refreshLayout.addHeaderView(headerView);
        }


        // Writes QID and SQID into this activity's own intent. The test is on the current XqId,
        // but QID takes the SqPId. Both fall back to "0" when no XqId is set.
        Intent intent = getIntent();
        if (OrgStore.getCurXqId() != null){
            intent.putExtra("QID",OrgStore.getCurSqPId());
            intent.putExtra("SQID", OrgStore.getCurXqId());
        }else{
            intent.putExtra("QID","0");
            intent.putExtra("SQID", "0");
        }

    }
    /**
     * Builds a key from the user id key and the "PLAZAWXBBS_" counter for this user. If the
     * counter is still 5 on a second resume, the key matches lastRequestKey and nothing reloads.
     * Once the counter becomes 6, the key differs and the fragment reloads.
     */
    public void refreshData() {
        String u = "UID=" + UserApp.getInstance().getUserIdKey()
                + "&DTID=" + UserApp.getInstance().getDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
        if (lastRequestKey.equals(u)) return;
        lastRequestKey = u;
        eventsFragment.reloadData(true);
    }
    private void loadIntro(){
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                // Only a Map-valued itemList is used; any other shape leaves the intro untouched.
                // The intro is rendered as HTML, and a missing "intro" key becomes the text "null"
                // through string concatenation.
                if(dataLoader.dataMap.get("itemList") != null && dataLoader.dataMap.get("itemList") instanceof Map){
                    Map<String,Object> data = DataUtils.toMap(dataLoader.dataMap.get("itemList"));
                    Spanned content = Html.fromHtml(data.get("intro") + "");
                    SpannableStringBuilder  spanableInfo = new SpannableStringBuilder(content);
                    introView.setText(spanableInfo);
                }
            }

            @Override
            public void onDataError(String error) {
                UserApp.showDialogMessage(SqDanyuanInfoActivity.this, "错误", error);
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
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "sqgj_committee.nx?api_act=region/committeedetail&committee_id=" + committeeId;
        loader.cacheExpireTm = 0;
        loader.init(this, 1);
        loader.loadData();
    }

    private void loadAppointList() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                bindAppointData(dataLoader.dataMap);
            }

            @Override
            public void onDataError(String error) {
                UserApp.showDialogMessage(SqDanyuanInfoActivity.this, "错误", error);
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
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "sqgj_committee.nx?api_act=appoint/lists&committeeid=" + committeeId;
        loader.cacheExpireTm = 0;
        loader.init(this, 1);
        loader.loadData();

    }
    /**
     * A null map or a non-list itemList returns early and keeps the previous items and adapter.
     * Otherwise blank subs are stripped first. Only the first entry whose appoint_typename equals
     * "党员服务" is kept; if no entry matches, items ends up empty.
     */
    protected void bindAppointData(Map<String, Object> map) {
        if (map == null || map.get("itemList") == null || !(map.get("itemList") instanceof List))
            return;
        List<Map<String, Object>> list = DataUtils.toMapList(map.get("itemList"));
        list = filterEmptySubs(list);
        items.clear();

        for (Map<String, Object> item : list) {
            if(!DataUtils.toStr(item.get("appoint_typename")).equals("党员服务")){
                continue;
            }
            // An entry that has a "sub" key gets one extra sub appended, with subname "申请帮扶" and
            // an empty subid. For example, subs [A, {subid:"", subname:""}] is filtered to [A] and
            // then becomes [A, apply]. A null sub list is replaced by an empty one, so the result
            // is just [apply]. The list is written back with put so the item carries it.
            if(item.containsKey("sub")){
                List<Map<String, Object>>  subs = DataUtils.toMapList(item.get("sub"));
                Map<String, Object> applySubs = new HashMap<>();
                applySubs.put("subname","申请帮扶");
                applySubs.put("subid","");
                if(subs == null){
                    subs = new ArrayList<>();
                }
                subs.add(applySubs);
                item.put("sub",subs);
            }
            items.add(item);

            //仅显示一个大类申请记录
            break;
        }

        // A new adapter is built on every call instead of notifying the old one.
        adapter = new CommitteeInfoAdapter(this, items, committeeId);
        listView.setAdapter(adapter);
    }

    /**
     * Removes a sub only when both subid and subname are empty strings; a sub with either one set
     * is kept. Matches are collected first and removed afterwards, so removal doesn't shift
     * indexes during the loop. Returns the same list object it was given.
     */
    private List<Map<String,Object>> filterEmptySubs(List<Map<String,Object>> list){
        for(int i = 0; i < list.size(); i++){
            Map<String,Object> map =  list.get(i);
            if(map.containsKey("sub")){
                List<Map<String,Object>> subs = DataUtils.toMapList(map.get("sub"));
                List<Map<String,Object>> emptyList = new ArrayList<>();

                if(subs != null && subs.size() > 0){
                    for(int j = 0; j < subs.size(); j++){
                        if (DataUtils.toStr(subs.get(j).get("subid")).equals("")
                                && DataUtils.toStr(subs.get(j).get("subname")).equals("")){
                            emptyList.add(subs.get(j));
                        }
                    }

                    subs.removeAll(emptyList);
                }
            }
        }
        return list;
    }
    /**
     * Initialized with the field, before onCreate runs, so it is non-null when passed to
     * createCtTagUI and the fragment.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {

        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            return handleUrl(view, url);
        }

    };

    /**
     * Returns false for every URL, meaning none is handled here.
     */
    public boolean handleUrl(View v, String url) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTrackHelper.onPagePause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTrackHelper.onPageResume(this);
        // Runs on every resume, including the first after onCreate, so the events list is first
        // loaded here.
        refreshData();
    }
}
