/*
 * Shows a pull-to-refresh list of group coupons for one type id, drawn by GroupCouponItemAdapter.
 * setupList builds the list URL from the fragment argument, with the coupon type fixed at 0.
 * onResume reloads only when the user, or that user's coupon refresh counter, has changed since
 * the last load.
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

public class GroupCouponListFragment extends PullListFragment {

    private String typeId;
    private String lastRequest = "";

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @param typeId value passed as the list's type parameter
     * @return A new instance of fragment GroupCouponListFragment.
     */
    public static GroupCouponListFragment newInstance(String typeId) {
        GroupCouponListFragment instance = new GroupCouponListFragment();
        Bundle args = new Bundle();
        args.putString("typeId", typeId);
        instance.setArguments(args);
        return instance;
    }

    @Override
    protected void initLoaderAndAdapter() {
        listLoader = new ListLoader();
        // setCouponType is not called here, so rows draw with the adapter's default type 0.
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
        layoutName = "frg_xlistview";
        emptyText = "没有团购劵";
        noMoreText = "没有更多团购劵";
        // With no arguments, or no typeId entry, the type falls back to "0".
        if (getArguments() != null)
            typeId = getArguments().getString("typeId", "0");
        else
            typeId = "0";
        dataUrl = "/ct/cvt.nx?isWM=1&cvtId=12401&addparam_type="
                + typeId
                + "&addparam_couponType=0";          // 0:团购券   1：代金券
        super.setupList();
    }

    @Override
    protected void refreshList() {
        super.refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();
        String req = "UID=" + UserApp.getInstance().getUserId()
                + "&DTID=" + UserApp.getInstance().getDataUpdateCounter("COUPONREFRESH_" + UserApp.getInstance().getUserId());
        // lastRequest starts empty and req always begins with UID=, so the first resume always
        // loads. Later resumes load again only after a user switch or after the COUPONREFRESH_
        // counter for that user id changes.
        if (lastRequest.equals(req))
            return;
        lastRequest = req;
        setExtraParams("type=1");
        reloadData(true, true);
    }
}
