package com.lorrazo.sq_order;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lorrazo.fragment.list.PullListFragment;
import com.lorrazo.sq_products.R;

/** Pages of the user's order list, one per order state. */
public class OrderFragments {

    /** Stand-in list URL of the user's orders (the original URL sat in a missing layout). */
    public static final String ORDER_LIST_URL = "/ct/cvt.nx?isWM=1&cvtId=710851";

    /** The orders whose STATUS is id ("" = every order). */
    public static Fragment createFragment(String id) {
        OrderListFragment f = new OrderListFragment();
        Bundle args = new Bundle();
        args.putString("status", id);
        f.setArguments(args);
        return f;
    }

    public static class OrderListFragment extends PullListFragment {
        @Override
        protected void initLoaderAndAdapter() {
            super.initLoaderAndAdapter();
            headerAdapter.setItemLayoutId(R.layout.sq_order_item);
            dataUrl = ORDER_LIST_URL;
            emptyText = "没有订单";
            String status = getArguments() == null ? null : getArguments().getString("status");
            if (status != null && status.length() > 0) setExtraParams("addparam_STATUS=" + status);
        }

        @Override
        public void onResume() {
            super.onResume();
            reloadData(false);
        }
    }
}
