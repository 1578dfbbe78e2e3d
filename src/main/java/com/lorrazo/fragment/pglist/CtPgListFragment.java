package com.lorrazo.fragment.pglist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.fragment.list.ListLoader;
import com.lorrazo.fragment.list.PullListFragment;

/**
 * A paged list (PullListFragment) whose subclass gives its loader and adapter in
 * initDataAndAdapter() and shows each loaded page itself in afterLoadData().
 * Tag items besides PullListFragment's: indexField and sortField, the row fields an indexed list
 * (IndexableXListView) groups and sorts its rows by.
 */
public class CtPgListFragment extends PullListFragment {

    /** Footer states for afterLoadData, as XListView.setNoMoreData takes them. */
    protected final boolean emptyState = true, noMoreState = true, moreState = false;

    protected ListLoader dataLoader;
    protected CtListAdapter listAdapter;
    protected XListView listView;
    protected String indexField;
    protected String sortField;

    /** Sets dataLoader and listAdapter. */
    protected void initDataAndAdapter() {
        dataLoader = new ListLoader();
        listAdapter = new CtListAdapter();
    }

    /** Shows the page dataLoader has just loaded. */
    protected void afterLoadData() {
        listAdapter.setItemList(dataLoader.getItems(), dataLoader.pageNum > 1);
    }

    @Override
    protected void initLoaderAndAdapter() {
        initDataAndAdapter();
        listLoader = dataLoader;
        headerAdapter = listAdapter;
    }

    @Override
    public void setupList() {
        super.setupList();
        String tag = getTag();
        if (indexField == null) indexField = CtActEnvHelper.getTagStringValue(tag, "indexField");
        if (sortField == null) sortField = CtActEnvHelper.getTagStringValue(tag, "sortField");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        listView = refreshLayout;
        return v;
    }

    @Override
    protected void onListLoaded() {
        if (listView != null)
            afterLoadData();
    }
}
