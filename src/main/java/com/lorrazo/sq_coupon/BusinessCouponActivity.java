package com.lorrazo.sq_coupon;

import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_events.R;

/** The merchant's coupons, with a button that creates one (act://create_coupon/?whereType=1). */
public class BusinessCouponActivity extends CouponPagerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done after super.onCreate, which sets the shared pager layout that holds the button.
        findViewById(R.id.btn_create).setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean handleCommand(View v, String url) {
        if (url.startsWith("cmd://create/")) {
            UserApp.gotoUrlWithContext(this, "act://create_coupon/?whereType=1");
            // True marks the command handled. Any other URL returns false.
            return true;
        }
        return false;
    }

    @Override
    protected String pageTitle() {
        return "优惠券管理";
    }

    @Override
    protected int pageType() {
        return 1;
    }
}
