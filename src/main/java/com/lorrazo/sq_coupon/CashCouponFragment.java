/*
 * Shows a pull-to-refresh list of cash coupons for one type id, with GroupCouponItemAdapter set to
 * coupon type 1. newInstance stores the type id in the arguments, setupList reads it back into the
 * dataUrl query before the parent sets the list up, and onResume reloads only when the user or
 * that user's update counter has changed.
 */
package com.lorrazo.sq_coupon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.fragment.list.ListLoader;
import com.lorrazo.fragment.list.PullListFragment;
import com.lorrazo.sq_events.R;

public class CashCouponFragment extends PullListFragment {

    private String lastParams = "";
    private String typeId;

    /**
     * The type id goes into the argument bundle rather than a field, so it is still there when the
     * fragment is recreated and setupList reads it.
     */
    public static CashCouponFragment newInstance(String typeId) {
        Bundle bundle = new Bundle();
        bundle.putString("typeId", typeId);
        CashCouponFragment fragment = new CashCouponFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initLoaderAndAdapter() {
        listLoader = new ListLoader();
        headerAdapter = new GroupCouponItemAdapter();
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
    public void setupList() {
        headerAdapter.setItemLayoutId(R.layout.act_sq_groupcoupon_item);
        ((GroupCouponItemAdapter) headerAdapter).setCouponType(1);
        layoutName = "frg_xlistview";
        emptyText = "没有代金券";
        noMoreText = "没有更多代金劵";
        if (getArguments() != null) {
            // Bundle.getString with a default gives "0" when the key is absent or mapped to null,
            // so the query never ends with an empty type.
            typeId = getArguments().getString("typeId", "0");
        } else {
            typeId = "0";
        }
        dataUrl = "/ct/utf8cv.nx?dataType=json&cvId=13261&itemId=1&addparam_couponType=1&addparam_type="
                + typeId;
        super.setupList();
    }

    @Override
    protected void refreshList() {
        super.refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // lastParams starts empty and can never equal a string beginning with "UID=", so the first
        // resume always reloads; after that a reload happens only if, for example, the counter
        // goes from 3 to 4 or another user signs in.
        String s = "UID=" + UserApp.getInstance().getUserIdKey() + "&DTID=" +
                UserApp.getInstance().getDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
        if (lastParams.equals(s)) return;
        lastParams = s;
        //加个参数并重新加载数据
        setExtraParams("type=1");
        reloadData(true, true);
    }
}
