/*
 * Shows a committee's introduction above a list of appointment types. onCreate reads the
 * committeeid and title extras, hides the tv_myappoint view for committee roles, builds the list
 * with its header, then starts the intro and list requests independently. The intro response fills
 * the expandable header text. The list response is pruned of empty sub-items and reshaped by the
 * title and app package. The result goes into the items list the adapter was built with, and the
 * adapter is then notified.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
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
import com.lorrazo.common.ui.XListView;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqCommitteeInfoActivity extends Activity {

    View headerView;
    ExpandableTextView introTextView;
    private XListView listView;
    /**
     * initList hands this list to the adapter, and bindAppoints clears and refills it in place
     * rather than assigning a new list.
     */
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    private CommitteeInfoAdapter adapter;
    private TextView myAppointView;
    private int committeeId;
    /**
     * Stays null without the title extra; bindAppoints uses it to choose the list shape, and the
     * adapter gets it as the parent title.
     */
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_sq_committee_info);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);

        committeeId = getIntent().getIntExtra("committeeid", 0);
        myAppointView = (TextView) findViewById(R.id.tv_myappoint);
        if (getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
            CtActEnvHelper.setViewValue(this, "middle_title", title);
        }

        // Either committee role hides the view; all other users see it.
        if (AdminRoleManager.getInstance().isCommitteeStaff() || AdminRoleManager.getInstance().isCommittee()) {
            myAppointView.setVisibility(View.GONE);
        } else {
            myAppointView.setVisibility(View.VISIBLE);
        }


        // initList must come first, because loadIntro writes to introTextView, which exists only
        // after the header is inflated there.
        initList();
        loadIntro();
        loadAppoints();
    }

    protected void initList() {
        listView = (XListView) findViewById(R.id.lv_committee);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);

        // The null check keeps the header from being added twice if initList runs again.
        if (headerView == null) {
            headerView = getLayoutInflater().inflate(
                    R.layout.act_sq_committee_info_header, null);
            listView.addHeaderView(headerView);
            introTextView = (ExpandableTextView) headerView.findViewById(R.id.expand_text_view);
            ((TextView)headerView.findViewById(R.id.tv_committee_title)).setText(OrgStore.getOrgName(this)+" 简介");
        }
        adapter = new CommitteeInfoAdapter(this, items, committeeId);
        adapter.setParentTitle(title);
        listView.setAdapter(adapter);
    }


    /**
     * Fetches the committee detail and shows its intro, converted from HTML, in the header. Only
     * an itemList map is used; any other shape leaves the text unchanged.
     */
    private void loadIntro() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if (loader.dataMap.get("itemList") != null && loader.dataMap.get("itemList") instanceof Map) {
                    Map<String, Object> detailMap = DataUtils.toMap(loader.dataMap.get("itemList"));
                    Spanned spanned = Html.fromHtml(""+detailMap.get("intro"));
                    SpannableStringBuilder style = new SpannableStringBuilder(spanned);
                    introTextView.setText(style);
                }
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showDialogMessage(SqCommitteeInfoActivity.this, "错误", errMsg);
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

    private void loadAppoints() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                Map<String, Object> map = loader.dataMap;
                bindAppoints(map);
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showDialogMessage(SqCommitteeInfoActivity.this, "错误", errMsg);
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
     * Acts only on a list itemList; otherwise the current items stay. Any case other than the two
     * below copies the pruned list unchanged.
     */
    protected void bindAppoints(Map<String, Object> map) {
        if (map != null && map.get("itemList") != null && map.get("itemList") instanceof List) {
            List<Map<String, Object>> appointList = filterEmptySubs(DataUtils.toMapList(map.get("itemList")));
            items.clear();
            // For this title, entries named 党员服务 are removed and one built service entry goes
            // first, so [A, 党员服务, B] becomes [service, A, B].
            if ("政务服务".equals(title)) {
                List<Map<String, Object>> otherAppoints = new ArrayList<>();
                for (Map<String, Object> item : appointList) {
                    String name = DataUtils.toStr(item.get("appoint_typename"));
                    if (!name.equals("党员服务"))
                        otherAppoints.add(item);
                }
                items.add(buildServiceEntry());
                items.addAll(otherAppoints);
            } else {
                // In this package, a service entry follows each 党员服务 entry, so [A, 党员服务, B]
                // becomes [A, 党员服务, service, B].
                if (AppPackageChecker.isGuanjiaPackage()) {
                    List<Map<String, Object>> otherAppoints = new ArrayList<>();
                    for (Map<String, Object> item : appointList) {
                        otherAppoints.add(item);
                        String name = DataUtils.toStr(item.get("appoint_typename"));
                        if (name.equals("党员服务"))
                            otherAppoints.add(buildServiceEntry());
                    }
                    items.addAll(otherAppoints);
                } else
                    items.addAll(appointList);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a fixed entry in the same shape as a server entry: four sub-items with subid strings
     * "1" to "4", an empty icon, this committeeId, and the list under sub. Each call builds a new
     * map, so two insertions never share one.
     */
    private Map<String, Object> buildServiceEntry() {
        List<Map<String, Object>> subs = new ArrayList<>();
        Map<String, Object> subEntry = new HashMap<>();
        subEntry.put("subname", "网上预约");
        subEntry.put("subid", "1");
        subs.add(subEntry);

        subEntry = new HashMap<>();
        subEntry.put("subname", "办事指南");
        subEntry.put("subid", "2");
        subs.add(subEntry);

        subEntry = new HashMap<>();
        subEntry.put("subname", "办事查询");
        subEntry.put("subid", "3");
        subs.add(subEntry);

        subEntry = new HashMap<>();
        subEntry.put("subname", "取号统计");
        subEntry.put("subid", "4");
        subs.add(subEntry);

        Map<String, Object> entry = new HashMap<>();
        entry.put("appoint_typename", "行政审批");
        entry.put("appoint_description", "行政审批");
        entry.put("appoint_icon", "");
        entry.put("committeeid", committeeId);
        entry.put("sub", subs);
        return entry;
    }

    /**
     * For each entry with a sub key, drops every sub whose subid and subname both read as empty
     * from the sub list that DataUtils.toMapList returns; a sub with only one empty field is kept.
     * Matches are gathered first and removed together with removeAll, so the index loop never
     * skips an element after a removal. The same appointList object is returned, and none of its
     * entries is removed.
     */
    private List<Map<String, Object>> filterEmptySubs(List<Map<String, Object>> appointList) {
        for (int i=0;i<appointList.size();i++) {
            Map<String, Object> map = appointList.get(i);
            if (map.containsKey("sub")) {
                List<Map<String, Object>> subList = DataUtils.toMapList(map.get("sub"));
                List<Map<String, Object>> emptyList = new ArrayList<>();
                if (subList != null && subList.size() > 0) {
                    for (int k = 0; k < subList.size(); k++) {
                        String subId = DataUtils.toStr(subList.get(k).get("subid"));
                        String subName = DataUtils.toStr(subList.get(k).get("subname"));
                        if (subId.equals("") && subName.equals(""))
                            emptyList.add(subList.get(k));
                    }
                    subList.removeAll(emptyList);
                }
            }
        }
        return appointList;
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTrackHelper.onPagePause(SqCommitteeInfoActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTrackHelper.onPageResume(SqCommitteeInfoActivity.this);
    }

    /**
     * Passed to createCtTagUI in onCreate; URLs from its views go to handleUrlExec.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View v, String execUrl) {
            return handleUrlExec(v, execUrl);
        }
    };

    /**
     * Returns false for every URL here.
     */
    public boolean handleUrlExec(View v, String execUrl) {
        return false;
    }
}
