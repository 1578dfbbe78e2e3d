package com.lorrazo.sq_coupon;

import com.lorrazo.ba.app.DataUtils;

/**
 * 活动聚合 (route sq_activitysAggregate, lists' rows of 消息类别 "14"): the coupons of the
 * aggregate's type (extra typeId), titled by the extra title.
 */
public class CouponEventsActivity extends CouponPagerActivity {

    @Override
    protected String pageTitle() {
        return DataUtils.toStr(getIntent().getStringExtra("title"));
    }

    @Override
    protected int pageType() {
        return 1;
    }

    @Override
    protected String[] titles() {
        return new String[]{pageTitle()};
    }

    @Override
    protected String[] typeIds() {
        return new String[]{DataUtils.toStr(getIntent().getStringExtra("typeId"))};
    }
}
