package com.lorrazo.sq_coupon;

/** The merchant's group-buy coupons (extra couponType "0") or cash vouchers ("1"). */
public class BusinessGroupCouponActivity extends CouponPagerActivity {

    private boolean vouchers() {
        return "1".equals(getIntent().getStringExtra("couponType"));
    }

    @Override
    protected String pageTitle() {
        return vouchers() ? "代金券管理" : "团购券管理";
    }

    @Override
    protected int pageType() {
        return vouchers() ? 6 : 3;
    }
}
