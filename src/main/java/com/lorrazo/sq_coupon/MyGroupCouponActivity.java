package com.lorrazo.sq_coupon;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_pay.PayResult;
import com.lorrazo.sq_pay.PaySuccessActivity;

import java.util.Map;

/**
 * 我的团购券列表 (route sq_mygroupCouponList, extra couponType "0" group-buy coupons, "1" cash
 * vouchers). Its rows pay unpaid bills through Alipay, whose result (what=1, the payV2 map) comes
 * to handler: only "9000" is paid and opens the payment result; anything else stays unpaid.
 */
public class MyGroupCouponActivity extends CouponPagerActivity {

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            if (msg.what != 1) return;
            PayResult result = new PayResult((Map<String, String>) msg.obj);
            if (TextUtils.equals(result.getResultStatus(), "9000"))
                UserApp.gotoUrlWithContext(MyGroupCouponActivity.this, "act://" + PaySuccessActivity.class.getName() + "/");
        }
    };

    private boolean vouchers() {
        return "1".equals(getIntent().getStringExtra("couponType"));
    }

    @Override
    protected String pageTitle() {
        return vouchers() ? "我的代金券" : "我的团购券";
    }

    @Override
    protected int pageType() {
        return vouchers() ? 5 : 2;
    }
}
