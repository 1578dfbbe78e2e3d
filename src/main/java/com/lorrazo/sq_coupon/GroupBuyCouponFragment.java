/*
 * Lists group-buy coupons of one type id in a pull-to-refresh list. It uses GroupCouponItemAdapter
 * without setting a coupon type and asks the server for coupon type 0. The type id goes from
 * newInstance through the arguments into dataUrl in setupList, and onResume reloads only when the
 * user or that user's update counter differs from the previous resume.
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

public class GroupBuyCouponFragment extends PullListFragment {

    private String lastParams = "";
    private String typeId;

    /**
     * The type id is kept in the argument bundle rather than a field, so the system can restore it
     * when it recreates the fragment.
     */
    public static GroupBuyCouponFragment newInstance(String typeId) {
        Bundle bundle = new Bundle();
        bundle.putString("typeId", typeId);
        GroupBuyCouponFragment fragment = new GroupBuyCouponFragment();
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
        // Unlike the cash coupon lists, setCouponType is not called here, so the adapter keeps its
        // default coupon type.
        headerAdapter.setItemLayoutId(R.layout.act_sq_groupcoupon_item);
        layoutName = "frg_xlistview";
        emptyText = "没有团购券";
        noMoreText = "没有更多团购劵";
        if (getArguments() != null) {
            typeId = getArguments().getString("typeId", "0");
        } else {
            typeId = "0";
        }
        // Same query as the cash coupon list, except that couponType is 0 and comes after the type
        // parameter.
        dataUrl = "/ct/utf8cv.nx?dataType=json&cvId=13261&itemId=1&addparam_type="
                + typeId + "&addparam_couponType=0";
        super.setupList();
    }

    @Override
    protected void refreshList() {
        super.refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shares the counter key with the cash coupon lists, so one counter change makes all of
        // them reload on their next resume.
        String s = "UID=" + UserApp.getInstance().getUserIdKey() + "&DTID=" +
                UserApp.getInstance().getDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
        if (lastParams.equals(s)) return;
        lastParams = s;
        //加个参数并重新加载数据
        setExtraParams("type=1");
        reloadData(true, true);
    }
}
