/*
 * Shows a pull-to-refresh list of coupons of one type, built on PullListFragment. The type id set
 * by newInstance is appended to dataUrl in setupList. onResume reloads the list only when the user
 * key or a per-user data update counter has changed since the last load.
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

public class CouponListFragment extends PullListFragment {

    private String typeId;
    private String lastParams = "";

    public static CouponListFragment newInstance(String id) {
        Bundle args = new Bundle();
        args.putString("typeId", id);
        CouponListFragment fragment = new CouponListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initLoaderAndAdapter() {
        listLoader = new ListLoader();
        this.headerAdapter = new CouponListAdapter();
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
        this.headerAdapter.setItemLayoutId(R.layout.event_coupon_item);
        this.layoutName = "frg_xlistview";
        this.emptyText = "没有优惠劵";
        this.noMoreText = "没有更多优惠劵";
        // A missing bundle and a missing or null typeId both end as "0", so the query always
        // carries a type value.
        if (getArguments() != null) {
            typeId = getArguments().getString("typeId", "0");
        } else {
            typeId = "0";
        }
        this.dataUrl = "/ct/utf8cv.nx?dataType=json&cvId=12742&itemId=1&addparam_type=" + typeId;
        super.setupList();
    }

    @Override
    protected void refreshList() {
        super.refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key always starts with "UID=", so it never equals the initial empty lastParams and
        // the first resume always loads; later resumes reload only when the user key or the update
        // counter changes.
        String queryParams = "UID=" + UserApp.getInstance().getUserIdKey() + "&DTID=" + UserApp.getInstance().getDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
        // 用户或数据版本未变化时不重新加载
        if (lastParams.equals(queryParams)) return;
        lastParams = queryParams;
        setExtraParams("type=1");
        reloadData(true, true);
    }

}
