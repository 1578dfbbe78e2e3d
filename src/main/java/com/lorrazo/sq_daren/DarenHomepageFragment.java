/*
 * Shows one typeId's items in a two-column staggered grid, loads them page by page from a server
 * list, and lets the user approve or reject an item. Lifecycle and visibility callbacks reach
 * refreshData through tryLoadData and onResume. refreshData reloads only when its request key has
 * changed; the key is built from the user, two update counters and the current organisation.
 * requestData builds a ListLoader on demand and asks it for the first page or the next page,
 * depending on loadMode. The loader's callback feeds bindData, which fills the dataList it shares
 * with the adapter. An audit goes from showAuditDialog, sometimes through a SelectModelActivity
 * round trip, into submitAudit, which reloads from page one when it succeeds.
 */
package com.lorrazo.sq_daren;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.fragment.BaseFragment;
import com.lorrazo.fragment.list.ListLoader;
import com.lorrazo.recycler.StaggeredItemDecoration;
import com.lorrazo.sq_common.activity.SelectModelActivity;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.UserParams;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DarenHomepageFragment extends BaseFragment implements HomepageAdapter.OnAuditListener,
        com.scwang.smartrefresh.layout.listener.OnLoadmoreListener, com.scwang.smartrefresh.layout.listener.OnRefreshListener {

    /**
     * Root view kept across onCreateView calls, so the fragment inflates and initialises its views
     * only once.
     */
    View view;
    private RecyclerView recyclerView;
    ListLoader loader;
    private HomepageAdapter adapter;
    private RefreshLayout refreshLayout;
    /**
     * Becomes true only after inflation and initViews, so tryLoadData does nothing while
     * refreshLayout and recyclerView are still null; setUserVisibleHint can arrive before
     * onCreateView.
     */
    private boolean viewCreated = false;
    private String typeId;
    /**
     * The adapter receives this same list instance, and bindData changes it in place, so a notify
     * is enough to show new pages.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    /**
     * 0 means a first-page refresh and 1 means load-more; bindData and onDataError both use it to
     * pick finishRefresh or finishLoadmore.
     */
    private int loadMode = 0;
    /**
     * The key refreshData last acted on; building an equal key on the next call skips the reload.
     */
    private String lastRequestKey = "";

    /**
     * The typeId goes into the arguments Bundle, which Android restores when it recreates the
     * fragment; onCreate reads it back from there.
     */
    public static DarenHomepageFragment newInstance(String typeId) {
        Bundle args = new Bundle();
        args.putString("typeId", typeId);
        DarenHomepageFragment fragment = new DarenHomepageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            typeId = bundle.getString("typeId");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A View can have only one parent, so the cached view is detached from its old container
        // before being returned again; adding a view that still has a parent throws
        // IllegalStateException.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            return view;
        }
        view = LayoutInflater.from(getActivity()).inflate(R.layout.frg_daren_homepage, null);
        viewCreated = true;
        initViews();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.i("DarenHomepageFragment", "onActivityCreated: " + typeId);
        super.onActivityCreated(savedInstanceState);
        // One of three load triggers, together with setUserVisibleHint and onResume; each of them
        // ends in the key check in refreshData.
        tryLoadData();
    }

    private void initViews() {
        refreshLayout = view.findViewById(R.id.refreshLayout);
        recyclerView = view.findViewById(R.id.recyclerview);
        // Two vertical columns; GAP_HANDLING_NONE stops the manager from moving items between
        // spans to fill gaps after scrolling.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new StaggeredItemDecoration());
        refreshLayout.setOnRefreshListener(DarenHomepageFragment.this);
        refreshLayout.setOnLoadmoreListener(DarenHomepageFragment.this);
        refreshLayout.setEnableLoadmore(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i("DarenHomepageFragment", "setUserVisibleHint  /" + typeId+":"+isVisibleToUser+"typeId:"+typeId);
        // This can be called before the view exists, so it goes through tryLoadData, which checks
        // viewCreated first.
        tryLoadData();
    }

    private void tryLoadData() {
        // Loads only when the view exists and the page is marked visible; in the hidden case it
        // just logs.
        if (viewCreated && getUserVisibleHint()) {
            Log.i("DarenHomepageFragment", "UserVisible: " + typeId);
            refreshData();
        } else if (viewCreated && !getUserVisibleHint()) {
            Log.i("DarenHomepageFragment", "UserINVisible: " + typeId);
        }
    }

    public void refreshData() {
        // The key looks like UID=<key>&DTID=<n>&VIDEOEXAM=<m>& followed by the query that
        // UserParams builds for REFRESH_CUR_ORG; a change in the user, in either counter or in
        // that query gives a new key.
        String nextReqKey = "UID=" + UserApp.getInstance().getUserIdKey()
                + "&DTID=" + UserApp.getInstance().getDataUpdateCounter("DARENLIST_" + UserApp.getInstance().getUserId())
                + "&VIDEOEXAM=" + UserApp.getInstance().getDataUpdateCounter("VIDEOEXAM_" + UserApp.getInstance().getUserId())
                + "&" + UserParams.buildQuery(new String[]{"REFRESH_CUR_ORG"});
        // Reload only when the request parameters have changed
        if (lastRequestKey.equals(nextReqKey)) {
            return;
        }
        lastRequestKey = nextReqKey;
        // Clearing loader makes requestData build a fresh ListLoader, whose URL then picks up the
        // current organisation ids again.
        loadMode = 0;
        loader = null;
        requestData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls refreshData directly, without the visibility check, so a resumed page still
        // reloads when the key has changed.
        if (viewCreated) {
            refreshData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any refresh or load-more indicator still running when the fragment leaves the
        // foreground.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (refreshLayout.isLoading()) {
            refreshLayout.finishLoadmore();
        }
    }

    private void requestData() {
        // A new loader is built only after a refresh cleared the field; load-more calls reuse it,
        // so its page position carries on.
        if (loader == null) {
            loader = new ListLoader();
            loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
                @Override
                public void onDataError(String error) {
                    // Ends whichever indicator matches the request that failed, passing false as
                    // the failure flag, and then shows the error message.
                    if (loadMode == 0) {
                        refreshLayout.finishRefresh(false);
                    } else {
                        refreshLayout.finishLoadmore(false);
                    }
                    UserApp.showDialogMessage(getActivity(), "错误", error.toString());
                }

                @Override
                public void onDataLoaded(CtDataLoader data) {
                    bindData(data.dataMap);
                }

                @Override
                public void onDataCanceled() {
                }

                @Override
                public void afterFetchData() {
                }
            });
            loader.showProgress = true;
            loader.cacheExpireTm = 0;
            // Both ids default to "0" when no current organisation is set.
            String qId = "0";
            String sqId = "0";
            if (OrgStore.getCurOrgId() != null) {
                qId = OrgStore.getCurSqPId();
                sqId = OrgStore.getCurOrgId();
            }
            loader.dataUrl = "/ct/cvt.nx?isWM=1&cvtId=17647&addparam_state=" + typeId + "&addparam_QID=" + qId
                    + "&addparam_SQID=" + sqId;
            loader.init(getActivity(), 1);
        }
        // Mode 0 asks the loader for a forced first-page load; any other mode asks for the next
        // page.
        if (loadMode == 0) {
            loader.load(true);
        } else {
            loader.loadMore();
        }
    }

    private void bindData(Map<String, Object> dataMap) {
        // pageNum 1 means the loader has just fetched the first page, so earlier rows are dropped;
        // later pages are appended. The items come from loader.getItems(), not from the dataMap
        // argument.
        if (loader.pageNum == 1) {
            dataList.clear();
        }
        dataList.addAll(loader.getItems());
        // The adapter is created on the first response; after that only a notify is needed,
        // because it holds dataList itself.
        if (adapter == null) {
            adapter = new HomepageAdapter(getActivity(), dataList);
            adapter.setOnAuditListener(DarenHomepageFragment.this);
            adapter.setType(typeId);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.refreshItems(dataList);
        }
        if (loadMode == 0) {
            refreshLayout.finishRefresh();
        } else {
            refreshLayout.finishLoadmore();
        }
        // Turns load-more off in refreshLayout once the loader reports no further pages, and back
        // on otherwise.
        if (!loader.hasMore()) {
            refreshLayout.setLoadmoreFinished(true);
        } else {
            refreshLayout.setLoadmoreFinished(false);
        }
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // Drops the loader so the list restarts at page one, without touching lastRequestKey.
        loadMode = 0;
        loader = null;
        requestData();
    }

    @Override
    public void onLoadmore(RefreshLayout refreshLayout) {
        // Keeps the current loader so loadMore continues from its page.
        loadMode = 1;
        requestData();
    }

    /**
     * Remembers the item between the choice dialog and onActivityResult, because the returned
     * Intent carries only the chosen reason.
     */
    private String selectedItemId;

    @Override
    public void showAuditDialog(String type, Map<String, Object> item) {
        // Only type "1" opens the dialog; any other type does nothing.
        if (type.equals("1")) {
            selectedItemId = DataUtils.toStr(item.get("ID"));
            AlertDialog.Builder builder = UserApp.createAlertBuilder((Context) getActivity());
            String[] items = new String[]{"审核通过", "审核不通过"};
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The first entry approves at once with state "1" and an empty memo; the
                    // second opens SelectModelActivity with request code 1 so that a reason can be
                    // picked.
                    if (which == 0) {
                        submitAudit("1", selectedItemId, "");
                    } else {
                        Intent intent = new Intent(getActivity(), SelectModelActivity.class);
                        getActivity().startActivityForResult(intent, 1);
                    }
                }
            };
            AlertDialog dialog = builder.setItems(items, listener).create();
            UserApp.showDialog(dialog);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null Intent, as on a cancelled pick, submits nothing; otherwise sbName becomes the
        // memo for a state "2" submission.
        if (requestCode == 1 && data != null) {
            data.getStringExtra("sbId");
            String memo = data.getStringExtra("sbName");
            submitAudit("2", selectedItemId, memo);
        }
    }

    /**
     * Posts one audit decision with its own CtUrlDataLoader, separate from the list loader; the
     * local name loader hides that field inside this method.
     */
    public void submitAudit(String type, String itemId, String memo) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader data) {
                // Only result code "0" counts as success. Other codes and errors are shown in a
                // dialog.
                if (data.resultCode.equals("0")) {
                    // Bumping this counter changes the key refreshData builds, so the next
                    // onResume reloads as well instead of being skipped.
                    UserApp.getInstance().incDataUpdateCounter("VIDEOEXAM_" + UserApp.getInstance().getUserId());
                    loadMode = 0;
                    // Qualified with the class name because the local variable loader hides the
                    // field; setting the field to null restarts the list from page one.
                    DarenHomepageFragment.this.loader = null;
                    requestData();
                } else {
                    UserApp.showDialogMessage(getActivity(), "错误", DataUtils.toStr(data.dataMap.get("errorMsg")));
                }
            }

            @Override
            public void onDataError(String error) {
                UserApp.showDialogMessage(getActivity(), "错误", error);
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.init(getActivity(), 1);
        // The memo is URL-encoded because it is free text, while itemId and type are appended as
        // they are.
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=711171&itemId=1&addparam_videoid=" + itemId + "&addparam_state=" + type + "&addparam_memo=" + NetUtil.urlEncode(memo);
        loader.cacheExpireTm = 0;
        loader.showProgress = true;
        loader.loadData();
    }
}
