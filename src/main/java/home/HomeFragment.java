/*
 * Hosts an events list fragment and decorates its pull-to-refresh list with an ad banner header
 * and a menu header built through CtActEnvHelper. Each completed list load hands its dataMap to a
 * callback that opens the "app_click_url" once. After loadAdList has installed its callback, that
 * load also rebuilds the banner from the "adList_WmList" entries. onResume calls refreshUrlParams,
 * which reloads the list only when the user id, data-update counter or org query differ from the
 * last call, and writes the current org ids into the activity intent. urlExecEvent routes
 * menu-header clicks through shouldInterceptUrl.
 */
package home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.isq.view.R;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.fragment.NettedFragment;
import com.lorrazo.fragment.list.PullListFragment;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.UserParams;
import com.lorrazo.sq_events.SqSqgjEventsListFragment;
import com.lorrazo.sq_life.ad.BannerViewBuilder;
import com.lorrazo.sq_life.ad.BannerViewPager;
import com.lorrazo.sq_life.ad.OnBannerItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFragment extends NettedFragment {

    View rootView;
    public SqSqgjEventsListFragment eventsFragment;

    private View headerMenuView;

    // 通知提示
    private View notifyIcon;
    private View notifyIconP;
    private View notifyIconS;
    private View notifyIconC;

    /**
     * Key of the last reload done by refreshUrlParams; it starts empty and so never matches the
     * first built key, which means the first resume always reloads.
     */
    private String lastUrlParams = "";
    private String keyword = "";

    private int selectedIndex = 0;

    private List<Map<String, Object>> items = new ArrayList<>();

    private View adHeaderView;
    private BannerViewPager bannerPager;
    private List<Map<String, Object>> adList = new ArrayList<>();
    /**
     * String-valued copies of adList built by initBanner; the banner views and their click tags
     * are read from this list.
     */
    public List<Map<String, String>> bannerItems = new ArrayList<Map<String, String>>();

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout is kept across view recreation and detached from its old parent
        // before being returned, since Android refuses to add a view that already has a parent;
        // init is skipped here so the headers are not added twice.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (null != parent) {
                parent.removeView(rootView);
            }
            return rootView;
        }
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.act_gjhome, null);
        initFragment();
        initRefreshListener();
        return rootView;
    }

    private void initFragment() {
        eventsFragment = (SqSqgjEventsListFragment) findFragment(R.id.frg_wxlist);
        eventsFragment.setExtraParams("type=1");
        eventsFragment.urlExecEvent = urlExecEvent;
        // Guards header creation so the ad and menu headers are inflated and added to the list
        // only once per fragment instance.
        if (headerMenuView == null && adHeaderView == null) {
            headerMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.act_gjhome_header_menu, null);

            notifyIcon = (View) headerMenuView.findViewById(R.id.icon_notify);
            notifyIconP = (View) headerMenuView.findViewById(R.id.icon_notify_p);
            notifyIconS = (View) headerMenuView.findViewById(R.id.icon_notify_s);
            notifyIconC = (View) headerMenuView.findViewById(R.id.icon_notify_c);
            adHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.act_sqlife_header_ad, null);
            bannerPager = (BannerViewPager) adHeaderView.findViewById(R.id.layout_ad);
            CtActEnvHelper.createCtTagUIEx(getActivity(), headerMenuView, null, urlExecEvent);
            // The ad header is added before the menu header, so the banner sits above the menu in
            // the list.
            eventsFragment.refreshLayout.addHeaderView(adHeaderView);
            eventsFragment.refreshLayout.addHeaderView(headerMenuView);
        }
        eventsFragment.setExtraParams("type=1");
        eventsFragment.urlExecEvent = urlExecEvent;
        // This listener only handles the click URL; loadAdList later replaces it with one that
        // also builds the banner.
        eventsFragment.setOnDataLoadedListener(new PullListFragment.OnDataLoadedListener() {
            @Override
            public void onDataLoaded(List<Map<String, Object>> data) {
                Map<String, Object> dataMap = eventsFragment.listLoader.dataMap;
                if (dataMap != null) {
                    String url = DataUtils.toStr(dataMap.get("app_click_url"));
                    if (url != null && url.length() > 0) {
                        openAppClickUrl(url);
                    }
                }
            }
        });
    }

    // 同一链接只打开一次
    protected void openAppClickUrl(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        // The last opened URL is read from the app parameters under a fixed key; a missing value
        // becomes empty, so any non-empty URL counts as new.
        String lastAppUrl = UserApp.getInstance().getAppParam("APPSETTING.Home.lastAppClickUrl", null);
        if (lastAppUrl == null) {
            lastAppUrl = "";
        }
        if (!lastAppUrl.equals(url)) {
            // Stored before navigating, so a later load that returns the same URL again is
            // skipped.
            UserApp.getInstance().setAppParam("APPSETTING.Home.lastAppClickUrl", url);
            UserApp.gotoUrlWithContext(getActivity(), url);
        }
    }

    private void initRefreshListener() {
        eventsFragment.refreshLayout.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads from the first page and re-installs the banner callback
                // for the data that load brings.
                eventsFragment.reloadData(true);
                loadAdList();
            }

            @Override
            public void onLoadMore() {
                eventsFragment.loadMore();
            }
        });
    }

    private void loadAdList() {
        // Only installs a callback: the banner is rebuilt from the dataMap of the next completed
        // load, and hidden when that map has no "adList_WmList" entry.
        adList.clear();
        eventsFragment.setOnDataLoadedListener(new PullListFragment.OnDataLoadedListener() {
            @Override
            public void onDataLoaded(List<Map<String, Object>> data) {
                openAppClickUrl(DataUtils.toStr(eventsFragment.listLoader.dataMap.get("app_click_url")));
                if (eventsFragment.listLoader.dataMap.get("adList_WmList") != null) {
                    adList = DataUtils.getMapList(eventsFragment.listLoader.dataMap, null, "adList_WmList", "");
                    bannerPager.setVisibility(View.VISIBLE);
                    initBanner();
                } else {
                    bannerPager.setVisibility(View.GONE);
                }

            }
        });
    }

    private void initBanner() {
        // Each ad map is copied with every value turned into a string, and each key is cast to
        // String.
        bannerItems.clear();
        for (int i = 0; i < adList.size(); i++) {
            Map<String, String> map = new HashMap<String, String>();
            for (Object key : adList.get(i).keySet()) {
                map.put((String) key, DataUtils.toStr(adList.get(i).get(key)));
            }
            bannerItems.add(map);
        }

        BannerViewBuilder builder = new BannerViewBuilder() {
            @Override
            protected List<View> createViews() {
                List<View> viewList = new ArrayList<>();
                for (Map<String, String> item : bannerItems) {
                    String picUrl = item.get("PICURL");
                    View aView = LayoutInflater.from(getActivity()).inflate(R.layout.ad_img_item, null);
                    ImageView imageView = (ImageView) aView.findViewById(R.id.image);
                    CtWebImageLoader.loadImageUrlToView(getActivity(), imageView, picUrl);
                    // The item map is kept as the view's tag so the click listener can read its
                    // URL and fields.
                    aView.setTag(item);
                    viewList.add(aView);
                }
                return viewList;
            }
        };
        builder.setBuildMode(BannerViewBuilder.BuildMode.ADD_CHILD_VIEW);
        bannerPager.setBuilder(builder, new OnBannerItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (view.getTag() != null && view.getTag() instanceof Map) {
                    Map<String, String> item = (Map<String, String>) view.getTag();
                    String url = item.get("CLICKURL");
                    if (url != null && url.length() > 0) {
                        // An "app_click_url" query parameter inside CLICKURL takes priority;
                        // without one the whole CLICKURL is used.
                        String nodeClickUrl = NetUtil.getUrlParam(url, "app_click_url");
                        if (nodeClickUrl == null || nodeClickUrl.length() == 0)
                            nodeClickUrl = url;
                        if (nodeClickUrl.startsWith("app://")
                                || nodeClickUrl.startsWith("cmd://")
                                || nodeClickUrl.startsWith("act://")) {
                            UserApp.gotoUrlWithContext(getActivity(), nodeClickUrl);
                        } else {
                            String title = item.get("NAME");
                            nodeClickUrl = "act://sqweb/?url=" + Uri.encode(url) + "&title=" + Uri.encode(title);
                            UserApp.gotoUrlWithContext(getActivity(), nodeClickUrl);
                        }
                    } else {
                        // Without a CLICKURL the banner opens the event detail page, passing the
                        // item's ID, its encoded title field and its category field, with apptype
                        // fixed to sqgj.
                        String sTag = "app://sq_eventinfo/?itemId=" + item.get("ID")
                                + "&title=" + Uri.encode(item.get("标题"))
                                + "&type=" + item.get("消息类别")
                                + "&apptype=sqgj";
                        UserApp.gotoUrlWithContext(getActivity(), sTag);
                    }
                }
            }
        });

    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity context, View view, String sTag) {
            // The boolean is handed back to CtActEnvHelper for each tag URL clicked in the menu
            // header.
            return shouldInterceptUrl(view, sTag);
        }
    };

    public boolean shouldInterceptUrl(View view, String sTag) {
        if (sTag.startsWith("act://")) {
            Map aParam = NetUtil.parseUrlParams(sTag);
            if (aParam == null || !"1".equals("" + aParam.get("checkChooseOrg")))
                return false;
            if (OrgStore.getOrgInfo(getActivity()) == null)
                return false;
            if ("1".equals("" + aParam.get("checkCommittee")))
                return true;
            return false;
        }
        return false;
    }


    @Override
    public void onResume() {
        PageTrackHelper.onPageResume(getActivity());
        super.onResume();
        refreshUrlParams();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void refreshUrlParams() {
        // Key for this state: user id, the user's PLAZAWXBBS data-update counter and the
        // REFRESH_CUR_ORG query; if, for example, only the counter moves from 3 to 4, the key
        // changes and the list reloads.
        String paramStr = "UID=" + UserApp.getInstance().getUserId() + "&" + "DTID=" + UserApp.getInstance().getDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId()) + "&"
                + UserParams.buildQuery(new String[]{"REFRESH_CUR_ORG"});
        if (lastUrlParams.equals(paramStr)) return;
        lastUrlParams = paramStr;
        Intent intent = getActivity().getIntent();
        // The org ids go into the activity's intent, the parent id as QID and the id as SQID, with
        // "0" for both when no current id is set.
        if (OrgStore.getCurSqId() != null) {
            intent.putExtra("QID", OrgStore.getCurSqPId());
            intent.putExtra("SQID", OrgStore.getCurSqId());
        } else {
            intent.putExtra("QID", "0");
            intent.putExtra("SQID", "0");
        }
        // The banner callback is installed before reloadData so that the load it starts can build
        // the banner.
        loadAdList();
        intent.putExtra("typeId", "0");
        eventsFragment.reloadData(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
