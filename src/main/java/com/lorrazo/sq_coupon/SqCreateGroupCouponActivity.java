package com.lorrazo.sq_coupon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_common.activity.DateTimePickerDialog;
import com.lorrazo.sq_common.util.DateFormatter;
import com.lorrazo.sq_events.R;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Map;

public class SqCreateGroupCouponActivity extends Activity {
    public TextView startTimeView, endTimeView;
    /**
     * Taken from the launching intent; it is null when the extra is absent, which makes
     * submitGroupCoupon stop with a shop-selection toast.
     */
    private String dpId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_create_groupcoupon);
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity ctx, View ctView, String strUrl) {
                return handleCouponUrl(ctView, strUrl);
            }
        });
        dpId = getIntent().getStringExtra("dpId");
        bindViews();
        bindListeners();
    }

    private void bindViews() {
        startTimeView = (TextView) findViewById(R.id.et_time);
        endTimeView = (TextView) findViewById(R.id.et_endtime);
    }

    private void bindListeners() {
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                DateTimePickerDialog dlg = new DateTimePickerDialog(SqCreateGroupCouponActivity.this);
                dlg.setOnDateTimeSetListener(new DateTimePickerDialog.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(int year, int monthofyear, int dayofmonth,
                                  int hourofday, int minuteofhour) {
                        // "#00" pads each part to two digits, so hour 9 and minute 0 become
                        // "09:00", followed by ":00" for seconds.
                        final DecimalFormat formater = new DecimalFormat("#00");
                        startTimeView.setText(year + "-" + formater.format(monthofyear) + "-" + formater.format(dayofmonth) + " " + formater.format(hourofday) + ":" + formater.format(minuteofhour) + ":" + "00");
                    }
                });
                dlg.show();
            }
        });
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                DateTimePickerDialog dlg = new DateTimePickerDialog(SqCreateGroupCouponActivity.this);
                dlg.setOnDateTimeSetListener(new DateTimePickerDialog.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(int year, int monthofyear, int dayofmonth,
                                  int hourofday, int minuteofhour) {
                        final DecimalFormat formater = new DecimalFormat("#00");
                        endTimeView.setText(year + "-" + formater.format(monthofyear) + "-" + formater.format(dayofmonth) + " " + formater.format(hourofday) + ":" + formater.format(minuteofhour) + ":" + "00");
                    }
                });
                dlg.show();
            }
        });

    }

    /**
     * Only the create-coupon command is consumed and returns true; other URLs return false.
     */
    private boolean handleCouponUrl(View ctView, String strUrl) {
        if (strUrl.startsWith("cmd://create_coupon/")) {
            submitGroupCoupon();
            return true;
        }
        return false;
    }

    private void submitGroupCoupon() {
        // Checks run in a fixed order, and each failure shows a toast and returns, so the result
        // is set only when every field is valid.
        String denomination = CtActEnvHelper.getCtViewValue(SqCreateGroupCouponActivity.this, "et_denomination");
        String money = CtActEnvHelper.getCtViewValue(SqCreateGroupCouponActivity.this, "et_money");
        String couponStock = CtActEnvHelper.getCtViewValue(SqCreateGroupCouponActivity.this, "et_couponstock");
        String describe = CtActEnvHelper.getCtViewValue(SqCreateGroupCouponActivity.this, "et_describe");
        String couponLimit = CtActEnvHelper.getCtViewValue(SqCreateGroupCouponActivity.this, "et_couponlimit");
        if ("".equals(denomination)) {
            UserApp.showShortToast("优惠券面值不能为空");
            return;
        }
        // An empty price becomes "0", so a coupon with no purchase price still passes the number
        // check.
        if ("".equals(money)) {
            money = "0";
        }
        if (!DataUtils.isDouble(money) || !DataUtils.isDouble(denomination)) {
            UserApp.showShortToast("请输入正确的价格");
            return;
        }
        // The price may equal the face value but not exceed it: price 20 with face value 15 is
        // rejected, and 15 with 15 passes.
        if (Double.valueOf(money) > Double.valueOf(denomination)) {
            UserApp.showShortToast("购买金额不能大于券面值");
            return;
        }
        // Stock must be non-empty and not the text "0".
        if ("".equals(couponStock)) {
            UserApp.showShortToast("券数不能为空");
            return;
        } else if (couponStock.equals("0")) {
            UserApp.showShortToast("库存必须大于0");
            return;
        }
        // The per-person limit must be an integer above 0; isInt is checked first, so
        // Integer.valueOf only ever gets parseable text.
        if(TextUtils.isEmpty(couponLimit)){
            UserApp.showShortToast("每人限购不能为空");
            return;
        }else{
            if(!DataUtils.isInt(couponLimit)){
                UserApp.showShortToast("请输入正确的限购数量");
                return;
            }
            if(Integer.valueOf(couponLimit)<=0){
                UserApp.showShortToast("每人限购数量必须大于0");
                return;
            }
        }
        if(dpId==null||"".equals(dpId)){
            UserApp.showShortToast("请选择所属店铺");
            return;
        }
        String startDate = startTimeView.getText().toString();
        String endDate = endTimeView.getText().toString();
        if (TextUtils.isEmpty(startDate)) {
            UserApp.showShortToast(this, "购买开始时间不可以为空");
            return;
        }else if(TextUtils.isEmpty(endDate)){
            UserApp.showShortToast(this, "购买结束时间不可以为空");
            return;
        }else{
            // Equal start and end times pass; only an end before the start is rejected.
            Long cha=Long.valueOf(DateFormatter.parseDateToMillis(endDate))-Long.valueOf(DateFormatter.parseDateToMillis(startDate));
            if(cha<0){
                UserApp.showShortToast(this, "购买结束时间必须大于购买开始时间");
                return;
            }
        }
        Intent intent = new Intent();
        // Values are gathered in a map and serialized with DataUtils.toJson into one extra, unlike
        // the separate extras of SqCreateCouponActivity; couponLimit is sent as addparam_xgnum.
        Map data = new ArrayMap<String, Object>();
        data.put("addparam_denomination", denomination);
        data.put("addparam_money", money);
        data.put("addparam_couponStock", couponStock);
        data.put("addparam_xgnum", couponLimit);
        data.put("addparam_describe", describe);
        data.put("addparam_dpId", dpId);
        // Times are trimmed here, while the emptiness checks above used the untrimmed text.
        data.put("addparam_buystartDate", startTimeView.getText().toString().trim());//开始时间
        data.put("addparam_buyendDate", endTimeView.getText().toString().trim());//结束时间
        intent.putExtra("map", DataUtils.toJson(data));
        setResult(RESULT_OK, intent);
        finish();
    }
}
