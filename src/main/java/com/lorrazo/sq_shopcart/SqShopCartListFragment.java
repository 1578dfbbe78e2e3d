/*
 * Specializes PullListFragment for the cart by supplying a plain ListLoader and a ShopCartAdapter;
 * the other overrides only call through to the base class.
 */
package com.lorrazo.sq_shopcart;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.fragment.list.PullListFragment;

public class SqShopCartListFragment extends PullListFragment {

    @Override
    protected void initLoaderAndAdapter() {
        listLoader = new com.lorrazo.fragment.list.ListLoader();
        // SqShopCartActivity casts headerAdapter to ShopCartAdapter, relying on this assignment.
        headerAdapter = new com.lorrazo.sq_shopcart.ShopCartAdapter();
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
