/*
 * Lists cash vouchers of one type id in a pull-to-refresh list, using GroupCouponItemAdapter in
 * coupon-type 1 mode and a cvt.nx data URL. The type id passes from newInstance through the
 * fragment arguments into dataUrl in setupList, and onResume refreshes the list when the user or
 * the user's update counter differs from the last resume.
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

public class CashVoucherFragment extends PullListFragment {

    private String lastParams = "";
    private String typeId;

    /**
     * Arguments are used so the type id outlives recreation of the fragment; nothing else stores
     * it.
     */
    public static CashVoucherFragment newInstance(String typeId) {
        Bundle bundle = new Bundle();
        bundle.putString("typeId", typeId);
        CashVoucherFragment fragment = new CashVoucherFragment();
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
        emptyText = "没有代金劵";
        noMoreText = "没有更多代金劵";
        if (getArguments() != null) {
            // Falls back to "0" both when there are no arguments and when the key is missing or
            // null.
            typeId = getArguments().getString("typeId", "0");
        } else {
            typeId = "0";
        }
        dataUrl = "/ct/cvt.nx?isWM=1&cvtId=12401&addparam_couponType=1&addparam_type=" + typeId;
        super.setupList();
    }

    @Override
    protected void refreshList() {
        super.refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key compares user identity and update counter; an unchanged key means nothing
        // changed since the last resume, so returning early avoids a needless network reload on
        // every resume.
        String s = "UID=" + UserApp.getInstance().getUserIdKey() + "&DTID=" +
                UserApp.getInstance().getDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
        if (lastParams.equals(s)) return;
        lastParams = s;
        //加个参数并重新加载数据
        setExtraParams("type=1");
        reloadData(true, true);
    }
}
