/*
 * Shows a paged two-column list of items for a typeId; for type "6", which is also used when no
 * type is given, it adds a banner header of ads above a plain grid. Lifecycle and visibility
 * callbacks go through tryLoadData to refreshData, which builds a key from update counters, the
 * city SKEY and the organisation. When that key has changed, refreshData drops the loader, loads
 * page one through loadList and, for type 6, starts loadAdList. loadList reuses one ListLoader for
 * load-more calls; its callback hands the results to bindData, which fills the shared dataList and
 * ends the indicator that pageMode selects. Ads come in on a separate request into adList, and
 * bindAdData builds the banner pages and their click routing from it.
 */
package com.lorrazo.sq_daren;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.fragment.BaseFragment;
import com.lorrazo.fragment.list.ListLoader;
import com.lorrazo.recycler.GridItemDecoration;
import com.lorrazo.recycler.HeaderWrapperAdapter;
import com.lorrazo.recycler.StaggeredItemDecoration;
import com.lorrazo.sq_life.ad.BannerViewBuilder;
import com.lorrazo.sq_life.ad.BannerViewPager;
import com.lorrazo.sq_life.ad.OnBannerItemClickListener;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.ScreenUtil;
import com.lorrazo.sq_common.util.UserParams;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DarenListFragment extends BaseFragment implements com.scwang.smartrefresh.layout.listener.OnLoadmoreListener,
        com.scwang.smartrefresh.layout.listener.OnRefreshListener {

    /**
     * Root view kept across onCreateView calls, so inflation and initViews run only once.
     */
    View view;
    private RecyclerView recyclerView;
    public ListLoader loader;
    private DarenListAdapter adapter;
    private RefreshLayout refreshLayout;
    /**
     * Set before initViews, and tryLoadData checks it, so no load starts before the views are
     * found.
     */
    private boolean viewCreated = false;
    private String typeId;
    /**
     * Optional argument that newInstance does not put; when it is present, loadList adds it to the
     * list URL as addparam_darenid.
     */
    private String darenId;
    /**
     * Shared by reference with DarenListAdapter, so bindData's in-place changes become visible
     * through a notify.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    /**
     * 0 means first-page refresh and 1 means load-more; it chooses between load(true) and
     * loadMore(), and between finishRefresh and finishLoadmore.
     */
    public int pageMode = 0;
    private String lastRequestKey = "";
    private int spanCount = 2;

    /**
     * Inflated only for type 6; it is attached later through HeaderWrapperAdapter in bindData.
     */
    private View headerView;
    private BannerViewPager bannerViewPager;
    private HeaderWrapperAdapter headerAdapter;
    private String sortParam = "";

    public static DarenListFragment newInstance(String type) {
        Bundle args = new Bundle();
        args.putString("typeId", type);
        DarenListFragment fragment = new DarenListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            typeId = bundle.getString("typeId");
            darenId = bundle.getString("darenId");
        }
        Log.i("DarenHomepageFragment", "onCreate: " + typeId);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view != null) {
            // A View can have only one parent, so the cached root is detached from its old
            // container before being reused; otherwise adding it would throw
            // IllegalStateException.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            return view;
        }
        view = LayoutInflater.from(getActivity()).inflate(R.layout.frg_daren_homepage, null);
        viewCreated = true;
        initViews();
        Log.i("DarenHomepageFragment", "onCreateView: " + typeId);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.i("DarenHomepageFragment", "onActivityCreated: " + typeId);
        super.onActivityCreated(savedInstanceState);
        // One of three load triggers, together with setUserVisibleHint and onResume; they all pass
        // through tryLoadData and the key check in refreshData.
        tryLoadData();
    }

    private void initViews() {
        refreshLayout = view.findViewById(R.id.refreshLayout);
        recyclerView = view.findViewById(R.id.recyclerview);
        // A missing or empty typeId becomes "6" here, so the typeId.equals calls in refreshData
        // and bindData see a non-null value.
        if (TextUtils.isEmpty(typeId))
            typeId = "6";
        // Type 6 uses a uniform two-column grid with the ad banner header, whose height comes from
        // ScreenUtil.getThirdWidth; other types use a staggered grid where cards can differ in
        // height.
        if (typeId.equals("6")) {
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.act_sqdaren_header_ad, null);
            bannerViewPager = (BannerViewPager) headerView.findViewById(R.id.layout_ad);
            ViewGroup.LayoutParams params = bannerViewPager.getLayoutParams();
            params.height = ScreenUtil.getThirdWidth(getActivity());
            GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
            recyclerView.addItemDecoration(new GridItemDecoration());
            recyclerView.setLayoutManager(manager);
            sortParam = "";
        } else {
            StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            // GAP_HANDLING_NONE stops the staggered manager from moving items between columns to
            // close gaps.
            manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
            recyclerView.addItemDecoration(new StaggeredItemDecoration());
            recyclerView.setLayoutManager(manager);
            sortParam = "";
        }
        refreshLayout.setOnRefreshListener(DarenListFragment.this);
        refreshLayout.setOnLoadmoreListener(DarenListFragment.this);
        refreshLayout.setEnableLoadmore(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i("DarenHomepageFragment", "setUserVisibleHint  /" + typeId + ":" + isVisibleToUser + "typeId:" + typeId);
        // May run before onCreateView, so it goes through tryLoadData, which checks viewCreated.
        tryLoadData();
    }

    private void tryLoadData() {
        // Loads only when the view exists and the page is marked visible; a hidden page only logs.
        if (viewCreated && getUserVisibleHint()) {
            Log.i("DarenHomepageFragment", "load_UserVisible: " + typeId);
            refreshData();
        } else if (viewCreated && !getUserVisibleHint()) {
            Log.i("DarenHomepageFragment", "load_UserINVisible: " + typeId);
        }
    }

    public void refreshData() {
        String skey = DataUtils.toStr(UserApp.getInstance().getCityInfo("SKEY"));
        // The key looks like DTID=<n>&COUNT=<m>&SKEY=<city>& followed by the REFRESH_CUR_ORG
        // query, so a new list counter, a like counter change, a city switch or an organisation
        // change triggers a reload.
        String nextReqKey = "DTID=" + UserApp.getInstance().getDataUpdateCounter("DARENLIST_" + UserApp.getInstance().getUserId())
                + "&COUNT=" + UserApp.getInstance().getDataUpdateCounter("ZANCOUNT")
                + "&SKEY=" + skey + "&" + UserParams.buildQuery(new String[]{"REFRESH_CUR_ORG"});
        // Reload only when the request parameters have changed
        if (lastRequestKey.equals(nextReqKey)) {
            return;
        }
        lastRequestKey = nextReqKey;
        loader = null;
        pageMode = 0;
        // Lifecycle-driven loads show the loader's progress; pull-to-refresh and load-more pass
        // false instead.
        loadList(true);
        // The ad banner reloads only for type 6, and only when the list key has changed.
        if (typeId.equals("6")) {
            loadAdList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("DarenHomepageFragment", "onResume: " + viewCreated + "====typeId:" + typeId);
        // Goes through tryLoadData, so a page that is not marked visible does not reload on
        // resume.
        tryLoadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends any refresh or load-more indicator still running as the fragment pauses.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (refreshLayout.isLoading()) {
            refreshLayout.finishLoadmore();
        }
    }


    public void loadList(boolean isShowProgress) {
        // A loader is built only when a refresh cleared the field; load-more calls reuse it so it
        // keeps its page position.
        if (loader == null) {
            loader = new ListLoader() {

            };
            loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
                @Override
                public void onDataError(String error) {
                    // Ends the indicator that matches the failed request, passing false as the
                    // failure flag, and then shows the error.
                    if (pageMode == 0) {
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
            String qId = "0";
            String sqId = "0";
            // Without a current organisation both ids stay "0".
            if (OrgStore.getCurOrgId() != null) {
                qId = OrgStore.getCurSqPId();
                sqId = OrgStore.getCurOrgId();
            }
            // Repeats the fallback, so the URL never carries an empty typeId even if loadList runs
            // before initViews has set it.
            if (TextUtils.isEmpty(typeId))
                typeId = "6";
            // sortParam is appended as addparam_wt; both branches of initViews set it to an empty
            // string.
            loader.dataUrl = "/ct/cvt.nx?isWM=1&cvtId=17743&addparam_typeId=" + typeId + "&addparam_SKEY=" +
                    DataUtils.toStr(UserApp.getInstance().getCityInfo("SKEY")) + "&addparam_QID=" + qId
                    + "&addparam_SQID=" + sqId + "&addparam_wt=" + sortParam;
            if (darenId != null) loader.dataUrl += "&addparam_darenid=" + darenId;
            loader.init(getActivity(), 1);
        }
        // Applied on every call, so a reused loader follows each caller's progress choice rather
        // than the true set when it was built.
        loader.showProgress = isShowProgress;

        // Mode 0 forces a first-page load, and any other mode fetches the next page.
        if (pageMode == 0) {
            loader.load(true);
        } else {
            loader.loadMore();
        }
    }

    private void bindData(Map<String, Object> dataMap) {
        // pageNum 1 means the first page has just arrived, so old rows are cleared; later pages
        // are appended from loader.getItems().
        if (loader.pageNum == 1) {
            dataList.clear();
        }
        dataList.addAll(loader.getItems());
        // For type 6 the RecyclerView holds the header wrapper, so later updates notify the
        // wrapper, the adapter the view observes, instead of the inner adapter.
        if (typeId.equals("6")) {
            if (adapter == null) {
                adapter = new DarenListAdapter(getActivity(), dataList);
                headerAdapter = new HeaderWrapperAdapter<>(adapter);
                headerAdapter.addHeaderView(headerView);
                recyclerView.setAdapter(headerAdapter);
            } else {
                headerAdapter.notifyDataSetChanged();
            }
        } else {
            if (adapter == null) {
                adapter = new DarenListAdapter(getActivity(), dataList);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.refreshItems(dataList);
            }
        }
        if (pageMode == 0) {
            refreshLayout.finishRefresh();
        } else {
            refreshLayout.finishLoadmore();
        }
        // Turns load-more off in refreshLayout when the loader reports no further pages, and back
        // on when it does.
        if (!loader.hasMore()) {
            refreshLayout.setLoadmoreFinished(true);
        } else {
            refreshLayout.setLoadmoreFinished(false);
        }
    }

    /**
     * Rows behind the banner pages; createViews reads it when the banner builds its views.
     */
    private List<Map<String, Object>> adList = new ArrayList<>();

    public void loadAdList() {
        // A separate CtUrlDataLoader for ads; the local name hides the list loader field.
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataError(String error) {
                UserApp.showDialogMessage(getActivity(), "错误", error.toString());
            }

            @Override
            public void onDataLoaded(CtDataLoader data) {
                bindAdData(data.dataMap);
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "sq/sqHomeAdList.nx?";
        loader.showProgress = false;
        // The ad request is given a non-zero cache lifetime, unlike the list loader, which is set
        // to 0.
        loader.cacheExpireTm = 300000;
        loader.needVerifyCode = true;
        // Sends the app type, the app version and type 2, then the organisation ids, or 0 and 0
        // when no organisation is set.
        loader.extraParams = "&addparam_P_APPTYPE=" + UserApp.getAppType() + "&addparam_P_CURVER=" + UserApp.getAppVersion() + "&addparam_type=2";
        if (OrgStore.getCurOrgId() != null) {
            loader.extraParams += "&addparam_QID=" + OrgStore.getCurSqPId() + "&addparam_SQID=" + OrgStore.getCurOrgId();
        } else {
            loader.extraParams += "&addparam_QID=0&addparam_SQID=0";
        }
        loader.init(getActivity(), 1);
        loader.loadData();
    }

    private void bindAdData(Map<String, Object> dataMap) {
        // Responses without a colNameList entry are ignored; otherwise DataUtils.getMapList builds
        // the rows from itemList and colNameList.
        if (dataMap.containsKey("colNameList")) {
            List<Map<String, Object>> items = DataUtils.getMapList(dataMap, null, "itemList", "colNameList");
            // An empty or null result leaves the existing banner and adList unchanged.
            if (items != null && items.size() > 0) {
                adList.clear();
                adList.addAll(items);
                BannerViewBuilder builder = new BannerViewBuilder() {
                    @Override
                    protected List<View> createViews() {
                        List<View> result = new ArrayList<>();
                        // Each page first shows a local placeholder while the remote image loads,
                        // and it stores its row map as the view tag so the click handler can find
                        // the ad.
                        for (Map<String, Object> vm : adList) {
                            final String iu = DataUtils.toStr(vm.get("AD_IMAGE_URL"));
                            ImageView vi = new ImageView(getActivity());
                            vi.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                            vi.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            vi.setImageResource(R.drawable.icon_loadlogo_l);
                            CtWebImageLoader.loadImageUrlToView(getActivity(), vi, iu);
                            vi.setTag(vm);
                            result.add(vi);
                        }
                        return result;
                    }
                };
                builder.setBuildMode(BannerViewBuilder.BuildMode.ADD_CHILD_VIEW);
                bannerViewPager.setBuilder(builder, new OnBannerItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Inside the package that AppPackageChecker.isIsqPackage reports, a click
                        // from a user who is not logged in goes to the login command and the ad is
                        // not opened.
                        if (AppPackageChecker.isIsqPackage()) {
                            if (!UserApp.getInstance().isLoggedIn()) {
                                UserApp.gotoUrlFromContext(getActivity(), "cmd://sww/?checkLogin=4");
                                return;
                            }
                        }
                        if (view.getTag() == null || !(view.getTag() instanceof Map))
                            return;
                        Map<String, Object> vm = (Map<String, Object>) view.getTag();
                        String url = (String) vm.get("CLICKURL");
                        if (url != null && url.length() > 0) {
                            // An app_click_url parameter inside CLICKURL takes priority; when it
                            // is absent or empty, the whole CLICKURL is used.
                            String nurl = NetUtil.getUrlParam(url, "app_click_url");
                            if (nurl == null || nurl.length() == 0)
                                nurl = url;
                            if (nurl.startsWith("app://") || nurl.startsWith("cmd://") || nurl.startsWith("act://")) {
                                UserApp.gotoUrlFromContext(getActivity(), nurl);
                            } else {
                                String title = (String) vm.get("NAME");
                                UserApp.gotoUrlFromContext(getActivity(), "act://sqweb/?url=" + android.net.Uri.encode(nurl) + "&title=" + android.net.Uri.encode(title));
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // Drops the loader so the list restarts at page one; lastRequestKey stays as it is, so
        // this pull always reloads.
        pageMode = 0;
        loader = null;
        loadList(false);
    }

    @Override
    public void onLoadmore(RefreshLayout refreshLayout) {
        // Keeps the current loader so the next page follows the last one fetched.
        pageMode = 1;
        loadList(false);
    }

}
