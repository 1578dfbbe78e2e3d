/*
 * Shows a pull-to-refresh list of discount coupons for one type id, using
 * DiscountCouponItemAdapter and the event coupon row layout. The type id moves from newInstance
 * into the arguments and then into dataUrl in setupList. onResume reloads when the user key or the
 * COUPONREFRESH counter for that user has changed.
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

public class DiscountCouponFragment extends PullListFragment {

    private String lastParams = "";
    private String typeId;

    /**
     * Keeps the type id in the arguments so it is still available after the fragment is rebuilt.
     */
    public static DiscountCouponFragment newInstance(String typeId) {
        Bundle bundle = new Bundle();
        bundle.putString("typeId", typeId);
        DiscountCouponFragment fragment = new DiscountCouponFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initLoaderAndAdapter() {
        listLoader = new ListLoader();
        headerAdapter = new DiscountCouponItemAdapter();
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
        headerAdapter.setItemLayoutId(R.layout.event_coupon_item);
        layoutName = "frg_xlistview";
        emptyText = "没有优惠劵";
        noMoreText = "没有更多优惠劵";

        if (getArguments() != null) {
            // Missing arguments, a missing key or a null value all give type "0".
            typeId = getArguments().getString("typeId", "0");
        } else {
            typeId = "0";
        }
        dataUrl = "/ct/cvt.nx?isWM=1&cvtId=12121&addparam_type=" + typeId;

        super.setupList();
    }

    @Override
    protected void refreshList() {
        super.refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike the group-coupon lists, this key uses the COUPONREFRESH counter, so only changes
        // that bump that counter make this list reload on resume.
        String s = "UID=" + UserApp.getInstance().getUserIdKey() + "&DTID=" +
                UserApp.getInstance().getDataUpdateCounter("COUPONREFRESH_" + UserApp.getInstance().getUserId());
        // The first resume always reloads, since the empty starting value never matches a key that
        // starts with "UID="; later resumes reload only when the key changes.
        if (lastParams.equals(s)) return;
        lastParams = s;
        //加个参数并重新加载数据
        setExtraParams("type=1");
        reloadData(true, true);
    }
}
