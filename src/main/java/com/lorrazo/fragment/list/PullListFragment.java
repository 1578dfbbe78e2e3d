package com.lorrazo.fragment.list;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.common.ui.XListView;

import java.util.List;
import java.util.Map;

/**
 * List fragment: an XListView showing the pages that listLoader fetches from dataUrl, through
 * headerAdapter. Pull down reloads the first page, pull up loads the next one.
 * Settings (from code in setupList, or from the fragment tag): dataUrl, layout, item_layout,
 * emptyText, noMoreText, pageSize, EnablePullRefresh, EnablePullLoad.
 */
public class PullListFragment extends Fragment {

    /** Called after each page with the rows of that page. */
    public interface OnDataLoadedListener {
        void onDataLoaded(List<Map<String, Object>> list);
    }

    /** Lets the owner change each page's URL and each row view. */
    public interface ListCallback {
        String transformDataUrl(ListLoader loader, String url);

        View getItemView(CtListAdapter adapter, int position, View view);
    }

    public ListLoader listLoader;
    public CtListAdapter headerAdapter;
    public XListView refreshLayout;
    public View rootView;
    public String layoutName = "frg_xlistview";
    public String dataUrl;
    public String extraParams;
    public String emptyText;
    public String noMoreText;
    public ListCallback listCallback;
    public CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent;
    protected boolean loading = false;
    private OnDataLoadedListener dataLoadedListener;

    /** Creates listLoader and headerAdapter. */
    protected void initLoaderAndAdapter() {
        listLoader = new ListLoader();
        headerAdapter = new CtListAdapter();
    }

    /** Fills the list settings; fields left empty are taken from the fragment tag. */
    public void setupList() {
        String tag = getTag();
        if (dataUrl == null) dataUrl = CtActEnvHelper.getTagStringValue(tag, "dataUrl");
        if (emptyText == null) emptyText = CtActEnvHelper.getTagStringValue(tag, "emptyText");
        if (noMoreText == null) noMoreText = CtActEnvHelper.getTagStringValue(tag, "noMoreText");
        String s = CtActEnvHelper.getTagStringValue(tag, "layout");
        if (s != null && s.length() > 0) layoutName = s;
        s = CtActEnvHelper.getTagStringValue(tag, "item_layout");
        if (s != null && s.length() > 0 && headerAdapter != null)
            headerAdapter.setItemLayoutId(AppUrlManager.getAndroidResourceIdOfURL("res://layout/" + s));
        s = CtActEnvHelper.getTagStringValue(tag, "pageSize");
        if (s != null && s.matches("\\d+") && listLoader != null) listLoader.pageSize = Integer.parseInt(s);
    }

    /** Sets up refreshLayout once the view exists. */
    protected void refreshList() {
        String tag = getTag();
        refreshLayout.setPullRefreshEnable(!"0".equals(CtActEnvHelper.getTagStringValue(tag, "EnablePullRefresh")));
        refreshLayout.setPullLoadEnable(!"0".equals(CtActEnvHelper.getTagStringValue(tag, "EnablePullLoad")));
        setupListListener();
        refreshLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick((ListView) parent, view, position, id);
            }
        });
    }

    protected void setupListListener() {
        refreshLayout.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                reloadData(false);
            }

            @Override
            public void onLoadMore() {
                loadMore();
            }
        });
    }

    /** Called after each page has been loaded into listLoader. */
    protected void onListLoaded() {
        if (headerAdapter != null) {
            // the host may set urlExecEvent after starting the load (MyAblumActivity, MyEventsActivity)
            headerAdapter.urlExecEvent = urlExecEvent;
            headerAdapter.items = listLoader.getDataList();
            headerAdapter.notifyDataSetChanged();
        }
    }

    /** Called after a page when there is no next one. */
    protected void onListEnd() {
        if (refreshLayout != null) refreshLayout.setNoMoreData(true);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (listLoader == null || headerAdapter == null)
            initLoaderAndAdapter();
        headerAdapter.theAct = activity;
        listLoader.init(activity, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupList();
        int layoutId = AppUrlManager.getAndroidResourceIdOfURL("res://layout/" + layoutName);
        rootView = layoutId > 0 ? inflater.inflate(layoutId, container, false) : null;
        refreshLayout = findListView(rootView);
        if (refreshLayout == null) {
            refreshLayout = new XListView(getActivity());
            rootView = refreshLayout;
        }
        refreshLayout.setEmptyText(emptyText);
        if (noMoreText != null) refreshLayout.setNoMoreDataHint(noMoreText);
        headerAdapter.urlExecEvent = urlExecEvent;
        refreshLayout.setAdapter(headerAdapter);
        refreshList();
        return rootView;
    }

    private static XListView findListView(View v) {
        if (v instanceof XListView) return (XListView) v;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                XListView lv = findListView(vg.getChildAt(i));
                if (lv != null) return lv;
            }
        }
        return null;
    }

    private void prepareLoader(boolean showProgress) {
        if (dataUrl != null) listLoader.dataUrl = dataUrl;
        listLoader.urlParams = extraParams;
        listLoader.listCallback = listCallback;
        listLoader.showProgress = showProgress;
        headerAdapter.urlExecEvent = urlExecEvent;
        headerAdapter.listCallback = listCallback;
        listLoader.setCtDataEvt(dataEvent);
        loading = true;
    }

    /** Loads the first page again. */
    public void reloadData(boolean showProgress) {
        if (listLoader == null) return;
        prepareLoader(showProgress);
        if (refreshLayout != null) refreshLayout.setNoMoreData(false);
        listLoader.load(true);
    }

    /** As reloadData(showProgress), emptying the shown list first when clearList. */
    public void reloadData(boolean showProgress, boolean clearList) {
        if (clearList && listLoader != null) {
            listLoader.getDataList().clear();
            if (headerAdapter != null) headerAdapter.notifyDataSetChanged();
        }
        reloadData(showProgress);
    }

    /** Loads the next page. */
    public void loadMore() {
        if (listLoader == null) return;
        prepareLoader(false);
        if (!listLoader.loadMore()) {
            loading = false;
            stopLoading();
        }
    }

    /** Query text ("type=1") added to each page's URL. */
    public void setExtraParams(String params) {
        extraParams = params;
    }

    public void loadWithParams(String params) {
        setExtraParams(params);
        reloadData(true);
    }

    public void setDataUrl(String url) {
        dataUrl = url;
        if (listLoader != null) listLoader.dataUrl = url;
    }

    /** Stops the pull spinners left running when no load is under way. */
    public void checkRefresh() {
        if (!loading) stopLoading();
    }

    public void setOnDataLoadedListener(OnDataLoadedListener listener) {
        dataLoadedListener = listener;
    }

    private void stopLoading() {
        if (refreshLayout == null) return;
        refreshLayout.stopRefresh();
        refreshLayout.stopLoadMore();
    }

    private final CtDataLoader.OnCtDataEvent dataEvent = new CtDataLoader.OnCtDataEvent() {
        @Override
        public void onDataLoaded(CtDataLoader loader) {
            loading = false;
            stopLoading();
            if (getActivity() == null) return;
            onListLoaded();
            if (!listLoader.hasMore()) onListEnd();
            if (dataLoadedListener != null) dataLoadedListener.onDataLoaded(listLoader.getItems());
        }

        @Override
        public void onDataError(String msg) {
            loading = false;
            stopLoading();
            if (getActivity() != null) UserApp.showToast(getActivity(), msg, false);
        }

        @Override
        public void onDataCanceled() {
            loading = false;
            stopLoading();
        }

        @Override
        public void afterFetchData() {
        }
    };
}
