/*
 * Shows one paged, pull-to-refresh list of articles filtered by the state passed in at creation,
 * and lets a reviewer approve or reject an item. Loading waits until the view exists and the page
 * is visible; lazyLoad and onResume both go through loadData, which builds a fingerprint from the
 * user id, two update counters and the current org query, and skips the fetch when it matches the
 * last one. requestData creates a ListLoader when needed and asks it for the first page or the
 * next page. showData copies the loader's items into dataList, and the adapter reads that same
 * list. An audit result goes out through submitAudit, which bumps the counter that loadData puts
 * in its fingerprint and then reloads page one.
 */
package com.lorrazo.article;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.fragment.NettedFragment;
import com.lorrazo.fragment.list.ListLoader;
import com.lorrazo.sq_common.activity.SelectModelActivity;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.UserParams;
import com.lorrazo.sq_daren.R;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 达人首页
 */
public class ArticleListFragment extends NettedFragment implements DarenArticleAdapter.OnItemActionListener,
        com.scwang.smartrefresh.layout.listener.OnLoadmoreListener, com.scwang.smartrefresh.layout.listener.OnRefreshListener {

    /**
     * Cached across onCreateView calls, so a fragment whose view is torn down and rebuilt reuses
     * the same inflated hierarchy.
     */
    View rootView;
    ListLoader listLoader;
    private RecyclerView recyclerView;
    private DarenArticleAdapter adapter;
    /**
     * Gates lazyLoad and onResume, because setUserVisibleHint can fire before onCreateView, while
     * refreshLayout and recyclerView are still null.
     */
    private boolean viewCreated = false; // 是否创建过
    private RefreshLayout refreshLayout;
    /**
     * The same list object is handed to DarenArticleAdapter; showData changes it in place, so the
     * adapter only needs to be notified.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    /**
     * Sent as addparam_state in the list URL and given to the adapter, where "0" and "2" change
     * the right-hand label.
     */
    private String typeId;
    /**
     * 0 marks a first-page load, whose callbacks close the refresh spinner; any other value marks
     * a load-more, whose callbacks close the load-more footer.
     */
    private int pageIndex = 0;
    /**
     * Starts empty, so the first loadData fingerprint never matches and always fetches.
     */
    private String lastParams = "";
    /**
     * Kept in a field because a rejection finishes later in onActivityResult, after a reason is
     * picked in another activity.
     */
    private String selectedId; // 待审核条目的ID

    /**
     * typeId goes into the arguments Bundle so it survives re-creation of the fragment; onCreate
     * reads it back.
     */
    public static ArticleListFragment newInstance(String typeId) {
        Bundle args = new Bundle();
        args.putString("typeId", typeId);
        ArticleListFragment fragment = new ArticleListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            typeId = args.getString("typeId");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Adding a view that still has a parent throws IllegalStateException, so the cached root
        // is detached from its old container before it is returned again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.frg_daren_homepage, null);
        viewCreated = true; // 标记已经创建视图，此处不调取数据
        initView();
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.i("DarenHomepageFragment", "onActivityCreated: " + typeId);
        super.onActivityCreated(savedInstanceState);

        // Covers the case where the fragment was already marked visible before its view existed;
        // setUserVisibleHint could not load at that time.
        lazyLoad();
    }

    private void initView() {
        refreshLayout = (RefreshLayout) rootView.findViewById(R.id.refreshLayout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadmoreListener(this);
        refreshLayout.setEnableLoadmore(true);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i("DarenHomepageFragment", "setUserVisibleHint  /" + typeId + ":" + isVisibleToUser + "typeId:" + typeId);

        // Runs on every visibility change; lazyLoad does nothing until viewCreated is set.
        lazyLoad();
    }

    private void lazyLoad() {
        if (viewCreated && getUserVisibleHint()) {
            // 用户可见
            Log.i("DarenHomepageFragment", "UserVisible: " + typeId);
            loadData();
        } else if (viewCreated && !getUserVisibleHint()) {
            // 用户不可见
            Log.i("DarenHomepageFragment", "UserINVisible: " + typeId);
        }
    }

    public void loadData() {
        // Any change in user, in either update counter or in the current org yields a different
        // tag and forces a reload from page zero. An identical tag returns early, so onResume and
        // lazyLoad firing together, or switching back to the tab, do not refetch.
        String tag = "UID=" + UserApp.getInstance().getUserIdKey() + "&DTID=" + UserApp.getInstance().getDataUpdateCounter("DARENLIST_" + UserApp.getInstance().getUserId()) + "&ARTICLEEXAM=" + UserApp.getInstance().getDataUpdateCounter("ARTICLEEXAM_" + UserApp.getInstance().getUserId()) + "&" + UserParams.buildQuery(new String[]{"REFRESH_CUR_ORG"});
        if (lastParams.equals(tag)) return;
        lastParams = tag;
        pageIndex = 0;
        // Dropping the loader makes requestData build a new one, so its URL picks up the current
        // org ids.
        listLoader = null;
        requestData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both onResume and lazyLoad may call loadData; the fingerprint check makes the second
        // call a no-op.
        if (viewCreated) {
            loadData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any spinner still running so it does not keep spinning while the fragment is
        // paused.
        if (refreshLayout.isRefreshing()) refreshLayout.finishRefresh();
        if (refreshLayout.isLoading()) refreshLayout.finishLoadmore();
    }

    private void requestData() {
        // A new loader is built only after a refresh or reload sets listLoader to null; load-more
        // reuses the existing one so it keeps its page position.
        if (listLoader == null) {
            listLoader = new ListLoader();
            listLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
                @Override
                public void onDataLoaded(CtDataLoader dl) {
                    showData(dl.dataMap);
                }


                @Override
                public void onDataError(String errMsg) {
                    // Closes whichever spinner matches the failed request; passing false reports
                    // the load as unsuccessful.
                    if (pageIndex == 0) {
                        refreshLayout.finishRefresh(false);
                    } else {
                        refreshLayout.finishLoadmore(false);

                    }
                    UserApp.showDialogMessage(getActivity(), "错误", errMsg.toString());
                }

                @Override
                public void onDataCanceled() {

                }

                @Override
                public void afterFetchData() {

                }
            });

            listLoader.showProgress = true;
            listLoader.cacheExpireTm = 0;

            // The "0" defaults are used when no current org is set; otherwise both ids come from
            // OrgStore together.
            String qId = "0", sqId = "0";
            if(OrgStore.getCurOrgId() != null){
                qId = OrgStore.getCurSqPId();
                sqId = OrgStore.getCurOrgId();
            }

            listLoader.dataUrl = "/ct/cvt.nx?isWM=1&cvtId=17687&addparam_state=" + typeId + "&addparam_QID=" + qId
                    + "&addparam_SQID=" + sqId;

            listLoader.init(getActivity(), 1);



        }
        // Example: after onLoadmore sets pageIndex to 1, the kept loader's loadMore runs; after a
        // refresh, pageIndex 0 and a fresh loader call load(true).
        if (pageIndex == 0) {
            listLoader.load(true);
        } else {
            listLoader.loadMore();
        }

    }

    private void showData(Map<String, Object> dataMap) {
        // When page 1 arrives the old rows are cleared first; later pages are appended to what is
        // already there.
        if (listLoader.pageNum == 1) {
            dataList.clear();
        }
        dataList.addAll(listLoader.getItems());
        // The adapter is created when the first data arrives and is attached to the RecyclerView
        // only then.
        if (adapter == null) {
            adapter = new DarenArticleAdapter(getActivity(), dataList);
            adapter.setItemActionListener(this);
            adapter.setType(typeId);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.updateData(dataList);
        }
        if (pageIndex == 0) {
            refreshLayout.finishRefresh();
        } else {
            refreshLayout.finishLoadmore();
        }
        // When the loader reports no more pages, the load-more footer is switched off; otherwise
        // it is switched back on.
        if (!listLoader.hasMore()) {
            refreshLayout.setLoadmoreFinished(true);
        } else {
            refreshLayout.setLoadmoreFinished(false);
        }
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // A pull-to-refresh discards the loader and starts again from page zero. Unlike loadData,
        // it skips the fingerprint check.
        pageIndex = 0;
        listLoader = null;
        requestData();
    }

    @Override
    public void onLoadmore(RefreshLayout refreshLayout) {
        // Keeps the current loader and marks this as a load-more, so the callbacks close the
        // footer rather than the refresh spinner.
        pageIndex = 1;
        requestData();
    }

    @Override
    public void onItemAction(String actionType, Map<String, Object> item) {
        // Action "1" comes from the adapter's audit button, which is shown only for state "0" to
        // reviewers.
        if (actionType.equals("1")) { // 审核
            selectedId = DataUtils.toStr(item.get("ID"));
            UserApp.showDialog(UserApp.createAlertBuilder((Context) getActivity())
                    .setItems(new String[]{"审核通过", "审核不通过"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The first entry approves with state "1" and an empty memo; the
                            // second opens SelectModelActivity to choose a rejection reason.
                            if (which == 0) {
                                submitAudit("1", selectedId, "");
                            } else {
                                Intent intent = new Intent(getActivity(), SelectModelActivity.class);
                                // Started from the host activity with request code 1, so the
                                // result is delivered to the activity's onActivityResult.
                                getActivity().startActivityForResult(intent, 1);
                            }

                        }
                    })
                    .create());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requires request code 1 and a non-null Intent. The chosen sbName is sent as the
        // rejection memo with state "2", for the item held in selectedId.
        if (requestCode == 1 && data != null) {
            String sbId = data.getStringExtra("sbId");
            String sbName = data.getStringExtra("sbName");
            submitAudit("2", selectedId, sbName);
        }

    }

    /**
     * Submits one audit: state "1" approves, "2" rejects, and memo carries the reason. Only
     * resultCode "0" counts as success and reloads page one; errors are shown, cancels do nothing.
     */
    public void submitAudit(String state, String charactersId, String memo) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dl) {
                // On resultCode "0", bumps the per-user ARTICLEEXAM counter that loadData includes
                // in its fingerprint. It then reloads page one with a new loader.
                if (dl.resultCode.equals("0")) {
                    UserApp.getInstance().incDataUpdateCounter("ARTICLEEXAM_" + UserApp.getInstance().getUserId());
                    pageIndex = 0;
                    listLoader = null;
                    requestData();
                } else {
                    // Any other resultCode shows the server's errorMsg field from the response
                    // map.
                    UserApp.showDialogMessage(getActivity(), "错误", DataUtils.toStr(dl.dataMap.get("errorMsg")));
                }
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showDialogMessage(getActivity(), "错误", errMsg);
            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.init(getActivity(), 1);
        // Only the memo is URL-encoded, since it can contain free text such as a reason name;
        // charactersId and state are appended unencoded.
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=711210"
                + "&itemId=1" + "&addparam_charactersid=" + charactersId + "&addparam_state=" + state
                + "&addparam_memo=" + NetUtil.urlEncode(memo);

        loader.cacheExpireTm = 0;
        loader.showProgress = true;
        loader.loadData();
    }
}
