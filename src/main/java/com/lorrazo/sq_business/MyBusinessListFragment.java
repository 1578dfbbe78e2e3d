/*
 * Pull-to-refresh list that pairs a plain ListLoader with a BusinessListAdapter. Every other
 * override only calls the base class, so loading, paging, refreshing and item clicks behave as in
 * PullListFragment.
 */
package com.lorrazo.sq_business;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.fragment.list.ListLoader;
import com.lorrazo.fragment.list.PullListFragment;

public class MyBusinessListFragment extends PullListFragment {
    @Override
    protected void initLoaderAndAdapter() {
        listLoader = new ListLoader();
        headerAdapter = new BusinessListAdapter();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void refreshList() {
        super.refreshList();
    }

    @Override
    protected void onListLoaded() {
        super.onListLoaded();
    }
}
