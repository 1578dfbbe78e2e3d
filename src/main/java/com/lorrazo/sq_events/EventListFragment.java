/*
 * Shows the home events of one typeId as a paged list with pull-to-refresh and load-more. Loading
 * starts once the view exists and the fragment is visible to the user, and loadData skips a
 * request whose user, update counter and org parameters match the previous one. fetchPage builds
 * or reuses a ListLoader whose URL carries the current org ids, and each loaded page goes through
 * showData into the shared items list and the adapter. loadMode records which gesture started a
 * request, so the matching indicator is closed on success or error.
 */
package com.lorrazo.sq_events;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.fragment.NettedFragment;
import com.lorrazo.fragment.list.ListLoader;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.UserParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventListFragment extends NettedFragment implements com.scwang.smartrefresh.layout.listener.OnLoadmoreListener, com.scwang.smartrefresh.layout.listener.OnRefreshListener {
    View rootView;
    private String typeId;

    private com.scwang.smartrefresh.layout.api.RefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    private EventListAdapter adapter;
    /**
     * The same list object is handed to the adapter, so it is the adapter's data: it is cleared on
     * the first page and appended to on later pages.
     */
    private List<Map<String, Object>> items = new ArrayList<>();


    ListLoader loader;
    private int loadMode = 0;	//0-刷新，下拉，1上拉 加载更多
    /**
     * Request key of the last loadData call; it starts empty, so the first call always loads.
     */
    private String lastRequestKey = "";
    /**
     * Used to decide whether more pages exist; it starts at 2 and is replaced by any positive
     * pageSize the server returns.
     */
    private int pageSize = 2;

    private ResultListener resultListener;
    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }
    /**
     * Stores typeId in the arguments so it survives re-creation of the fragment; onCreate reads it
     * back.
     */
    public static EventListFragment newInstance(String typeId) {
        Bundle bundle = new Bundle();
        bundle.putString("typeId", typeId);
        EventListFragment fragment = new EventListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle param = getArguments();
        if (param != null) {
            typeId = param.getString("typeId");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across view re-creation. On reuse it is first detached from
        // its old parent, because a view that already has a parent cannot be added to another one.
        if (rootView == null){
            rootView = LayoutInflater.from(getActivity()).inflate(R.layout.frg_event_sqhome, null);
            // viewCreated gates loadIfVisible, since setUserVisibleHint can be called before any
            // view exists.
            viewCreated = true;
            initViews();
        }else{
            ViewGroup group = (ViewGroup) rootView.getParent();
            if (group != null)
                group.removeView(rootView);
        }
        return rootView;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.i("DarenHomepageFragment", "onActivityCreated: "+typeId);
        super.onActivityCreated(savedInstanceState);
        loadIfVisible();
    }

    private void initViews(){
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        recyclerView = rootView.findViewById(R.id.recyclerview);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Leaves a 1px gap above each row.
                outRect.top = 1;
            }
        });


        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadmoreListener(this);
        refreshLayout.setEnableLoadmore(true);
    }


    private boolean viewCreated = false;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i("DarenHomepageFragment", "setUserVisibleHint  /"+typeId+":"+isVisibleToUser+"typeId:"+typeId);

        loadIfVisible();
    }


    private void loadIfVisible(){
        // Both onActivityCreated and setUserVisibleHint call this, so loading starts from
        // whichever of them finds both conditions true. A repeat trigger is filtered by the
        // request key in loadData.
        if (viewCreated && getUserVisibleHint()) {
            Log.i("DarenHomepageFragment", "UserVisible: "+typeId);
            loadData();
        } else if (viewCreated && !getUserVisibleHint()) {
            Log.i("DarenHomepageFragment", "UserINVisible: "+typeId);
        }
    }


    public void loadData(){

        // The key joins the user id key, this user's PLAZAWXBBS_ update counter and the current
        // org query, so a fragment that becomes visible again reloads only when one of these has
        // changed.
        final String reqParam = ("UID=" + UserApp.getInstance().getUserIdKey() + "&DTID=" + UserApp.getInstance().getDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId()) + "&"
                + UserParams.buildQuery(new String[]{"REFRESH_CUR_ORG"}));
        if (lastRequestKey.equals(reqParam)) return;
        lastRequestKey = reqParam;

        loadMode = 0;
        // Dropping the loader makes fetchPage build a new one that starts at page 1, with the
        // current org ids in its URL.
        loader = null;
        fetchPage(true);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any refresh or load-more indicator still running when the fragment pauses.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (refreshLayout.isLoading()) {
            refreshLayout.finishLoadmore();
        }
    }



    private void fetchPage(boolean isReload) {
        // A loader is built only when none exists, which is after loadData or onRefresh cleared
        // it; load-more keeps the existing loader so it can advance its page.
        if (loader == null){
            loader = new ListLoader(){
                @Override
                protected void afterLoadData() {
                    // Takes the page's rows from the itemList_WmList entry, and resets the
                    // loader's own list on page 1. hasMore becomes false when the page is shorter
                    // than pageSize, e.g. 7 rows with a pageSize of 10.
                    List<Map<String, Object>> list = DataUtils.getMapList(dataMap, dataKey, "itemList_WmList", "");
                    items.clear();
                    items.addAll(list);
                    if (pageNum == 1)
                        listData.clear();
                    listData.addAll(list);
                    int _pageSize = DataUtils.toInt(dataMap.get("pageSize"));
                    if (_pageSize > 0) pageSize = _pageSize;
                    if (pageSize == 0 || list.size() < pageSize) {
                        hasMore = false;
                    }
                }
            };
            loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
                @Override
                public void onDataError(String error) {
                    // The failure closes whichever indicator loadMode says is open, and the error
                    // is then shown in a dialog.
                    if (loadMode == 0) {
                        refreshLayout.finishRefresh(false);
                    }else{
                        refreshLayout.finishLoadmore(false);
                    }
                    UserApp.showDialogMessage(getActivity(), "错误", error.toString());
                }

                @Override
                public void afterFetchData() {

                }

                @Override
                public void onDataLoaded(CtDataLoader loader) {
                    showData(loader.dataMap);
                }

                @Override
                public void onDataCanceled() {

                }
            });
            // With no current org both ids stay "0"; otherwise qId comes from getCurSqPId and sqId
            // is the current org id.
            String qId = "0";
            String sqId = "0";
            if (OrgStore.getCurOrgId() != null) {
                qId = OrgStore.getCurSqPId();
                sqId = OrgStore.getCurOrgId();

            }
            loader.dataUrl = "/sq/sqHomeActivityList.nx?qId=" + qId
                    + "&sqId=" + sqId
                    + "&userId=" + UserApp.getInstance().getUserId() + "&addparam_P_APPTYPE=" + UserApp.getAppType()
                    + "&addparam_P_CURVER=" + UserApp.getAppVersion()
                    +"&addparam_typeId"+"="+ typeId;
            loader.init(getActivity(), 1);
        }
        // Only loadData passes true; the pull gestures pass false.
        loader.showProgress = isReload;
        if (loadMode == 0) {
            loader.load(true);
        } else
            loader.loadMore();
    }

    private void showData(Map<String, Object> data) {
        // The first page replaces the rows and later pages append. The adapter is created on the
        // first result and shares items; later results only notify it.
        if (loader.pageNum == 1) items.clear();
        items.addAll(loader.getItems());
        if (adapter == null) {
            adapter = new EventListAdapter(getActivity(), items);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.updateItems(items);
        }
        if (loadMode == 0) {
            refreshLayout.finishRefresh();
        } else {
            refreshLayout.finishLoadmore();
        }
        // Turns load-more off once the loader reports no more pages, and back on after a page that
        // reports more.
        if (!loader.hasMore()) {
            refreshLayout.setLoadmoreFinished(true);
        }else{
            refreshLayout.setLoadmoreFinished(false);
        }

        if(resultListener != null){
            // The listener receives 2 and the raw response map after each successful page.
            resultListener.onResult(2,data);
        }

    }

    @Override
    public void onRefresh(com.scwang.smartrefresh.layout.api.RefreshLayout refreshLayout) {        //下拉
        loadMode = 0;
        // Pull-down discards the loader so the list restarts at page 1, and it bypasses the
        // request-key check in loadData.
        loader = null;
        fetchPage(false);
    }

    @Override
    public void onLoadmore(com.scwang.smartrefresh.layout.api.RefreshLayout refreshLayout) {          //上拉
        // Pull-up keeps the current loader and asks it for the next page.
        loadMode = 1;
        fetchPage(false);
    }

    public interface ResultListener {
        public void onResult(int ret, Map<String,Object> map);
    }

}
