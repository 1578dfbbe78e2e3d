/*
 * Shows the user's orders in a ViewPager with three pages built by ProductPagerAdapter. The titles
 * 全部, 待付款 and 已付款 are paired by index with the status values "", "0" and "1".
 */
package com.lorrazo.sq_order;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_products.ProductPagerAdapter;
import com.lorrazo.sq_products.R;

/** The user's orders: every order, unpaid (STATUS 0) and paid (STATUS 1), one page each. */
public class MyOrderActivity extends CtFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_order);
        // Tagged views are set up with no data and no URL handler before the title is written into
        // middle_title.
        CtActEnvHelper.createCtTagUI(this, null, null);
        CtActEnvHelper.setViewValue(this, "middle_title", "我的订单");
        ViewPager pager = (ViewPager) findViewById(R.id.vp_order);
        pager.setAdapter(new ProductPagerAdapter(getSupportFragmentManager(),
                new String[]{"全部", "待付款", "已付款"}, new String[]{"", "0", "1"}, 7));
    }
}
