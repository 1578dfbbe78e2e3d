package com.lorrazo.sq_coupon;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_events.R;

/**
 * Base of the coupon list screens: a title and one CouponPagerAdapter page per state
 * (未使用 / 已使用 / 已过期, typeIds 1-3) of the fragment that pageType() names.
 */
public abstract class CouponPagerActivity extends CtFragmentActivity {

    protected abstract String pageTitle();

    protected abstract int pageType();

    protected String[] titles() {
        return new String[]{"未使用", "已使用", "已过期"};
    }

    protected String[] typeIds() {
        return new String[]{"1", "2", "3"};
    }

    /** Commands of the screen's tagged views; true when handled. */
    protected boolean handleCommand(View v, String url) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_coupon_pager);
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity act, View v, String url) {
                return handleCommand(v, url);
            }
        });
        CtActEnvHelper.setViewValue(this, "middle_title", pageTitle());
        ViewPager pager = (ViewPager) findViewById(R.id.vp_coupon);
        pager.setAdapter(new CouponPagerAdapter(getSupportFragmentManager(), titles(), typeIds(), pageType()));
    }
}
