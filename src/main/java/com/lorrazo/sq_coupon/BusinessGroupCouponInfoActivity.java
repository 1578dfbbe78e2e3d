package com.lorrazo.sq_coupon;

import android.widget.BaseAdapter;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.ctact.CtDataLoader;

/**
 * A merchant's group-buy coupon (extras itemId, STATUS): its details and purchase records
 * (购券记录). The record is the stand-in cvId 12746.
 */
public class BusinessGroupCouponInfoActivity extends BusinessCouponInfoActivity {

    @Override
    protected int recordCvId() {
        return 12746;
    }

    @Override
    protected BaseAdapter recordAdapter(CtDataLoader loader, String status) {
        CouponRecordAdapter2 adapter = new CouponRecordAdapter2(this, DataUtils.getMapList(loader.dataMap, null, "购券记录", "购券记录"));
        adapter.setStatus(status);
        return adapter;
    }
}
