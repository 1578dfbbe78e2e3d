package com.lorrazo.sq_coupon;

/** 我的优惠券列表 (route sq_myCouponList): the user's discount coupons. */
public class MyCouponActivity extends CouponPagerActivity {

    @Override
    protected String pageTitle() {
        return "我的优惠券";
    }

    @Override
    protected int pageType() {
        return 0;
    }
}
