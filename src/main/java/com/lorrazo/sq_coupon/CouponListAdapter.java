/*
 * Adds a click to each coupon row drawn by the base adapter. The click opens
 * BusinessCouponInfoActivity with the row's ID as itemId and its 是否过期 as STATUS.
 */
package com.lorrazo.sq_coupon;

import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;

import java.util.Map;

/** The merchant's coupon rows; a row opens the coupon's details and claim records. */
public class CouponListAdapter extends DiscountCouponItemAdapter {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        final Map<String, Object> item = getItemMap(position);
        // Set again on every getView, replacing the listener a recycled view carried for an
        // earlier row.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserApp.gotoUrlWithContext(theAct, "act://" + BusinessCouponInfoActivity.class.getName() + "/?itemId="
                        + DataUtils.toStr(item.get("ID")) + "&STATUS=" + DataUtils.toStr(item.get("是否过期")));
            }
        });
        return v;
    }
}
