package com.lorrazo.sq_common.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorrazo.common.ui.XListView;
import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.fragment.list.PullListFragment;

/**
 * A paged list (PullListFragment) that its owner drives by page loads, with a filter added to
 * each page's URL and a callback run on pull-down.
 */
public class CommCtPgListFragment extends PullListFragment {

    public interface RefreshCallback {
        void onRefresh();
    }

    public ListView listView;
    public CtListAdapter pgListAdapter;
    public boolean pullLoadEnabled = true;
    private RefreshCallback refreshCallback;

    /** Rows are CommCtListAdapter rows, so an owner can set their ListHelper (msgHelper). */
    @Override
    protected void initLoaderAndAdapter() {
        listLoader = new com.lorrazo.fragment.list.ListLoader();
        headerAdapter = new CommCtListAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        listView = refreshLayout;
        pgListAdapter = headerAdapter;
        return v;
    }

    @Override
    protected void setupListListener() {
        refreshLayout.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                if (refreshCallback != null) refreshCallback.onRefresh();
                reloadData(false);
            }

            @Override
            public void onLoadMore() {
                loadMore();
            }
        });
    }

    public void setRefreshCallback(RefreshCallback callback) {
        refreshCallback = callback;
    }

    /** Query text ("type=1") added to each page's URL. */
    public void setFilter(String filter) {
        setExtraParams(filter);
    }

    public void setUrlParams(String params) {
        setExtraParams(params);
    }

    public void addUrlParams(String params) {
        setExtraParams(extraParams == null || extraParams.length() == 0 ? params : extraParams + "&" + params);
    }

    /** Loads the first page. */
    public void loadPage(boolean showProgress) {
        loadPage(showProgress, false);
    }

    /** Loads the first page, emptying the shown rows first when clearList. */
    public void loadPage(boolean showProgress, boolean clearList) {
        if (refreshLayout != null) refreshLayout.setPullLoadEnable(pullLoadEnabled);
        // An owner that added header rows first clears the adapter; the rows show again with it.
        if (listView != null && listView.getAdapter() == null) listView.setAdapter(headerAdapter);
        reloadData(showProgress, clearList);
    }

    public void refreshData(boolean showProgress) {
        loadPage(showProgress, false);
    }
}
