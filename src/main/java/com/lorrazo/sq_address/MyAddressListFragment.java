/*
 * Plugs a plain ListLoader and an AddressListAdapter into the pull-to-refresh list; every other
 * override just calls the superclass.
 */
package com.lorrazo.sq_address;

import android.view.View;
import android.widget.ListView;

import com.lorrazo.fragment.list.ListLoader;
import com.lorrazo.fragment.list.PullListFragment;

public class MyAddressListFragment extends PullListFragment {

    @Override
    protected void initLoaderAndAdapter() {
        listLoader = new ListLoader();
        headerAdapter = new AddressListAdapter();
    }

    @Override
    public void onListItemClick(ListView lv, View view, int position, long id) {
        super.onListItemClick(lv, view, position, id);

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
