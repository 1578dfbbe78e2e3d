package com.lorrazo.sq_coupon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_common.activity.DateTimePickerDialog;
import com.lorrazo.sq_common.util.DateFormatter;
import com.lorrazo.sq_events.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqCreateCouponActivity extends Activity {
    /**
     * Drives both the checks in submitCoupon and the addparam_typeId value. Only the three tab
     * listeners set it, and it starts at "0", so an untouched form validates as a cash coupon.
     */
    private String couponType = "0"; // 券类型: "0", "1", "2"(折扣券)
    private TextView cashTypeView, limitTypeView, discountTypeView, startTimeView, endTimeView, rangeView,unitView; // 选择优惠券类型
    private LinearLayout useLimitLayout, timeLayout; // 使用条件布局
    private EditText denominationEdit; // 金额
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    private String shopName = "";
    private String extraDpId = "";
    /**
     * Stays null unless both the dpName and dpId extras were non-empty; when whereType is empty, a
     * null value stops submission with a shop-selection toast.
     */
    private String selectedDpId;
    /**
     * Any other non-empty value still returns the result to the caller but skips the shop check,
     * while null or empty also requires selectedDpId.
     */
    private String whereType; // 为"1"时直接提交到服务器
    /**
     * -1 means no range has been picked yet; with whereType "1", submitCoupon will not proceed
     * until the range menu has set a LEVEL value.
     */
    private int rangeLevel = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_create_coupon);
        // Links Ct tag actions to this screen; URLs this activity recognises are consumed in
        // handleCouponUrl.
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity ctx, View ctView, String strUrl) {
                return handleCouponUrl(ctView, strUrl);
            }
        });
        if (getIntent().hasExtra("dpName")) shopName = getIntent().getStringExtra("dpName");
        if (getIntent().hasExtra("dpId")) extraDpId = getIntent().getStringExtra("dpId");
        if (getIntent().hasExtra("whereType")) whereType = getIntent().getStringExtra("whereType");
        // Views must be bound before listeners are attached, and bindViews reads whereType, so the
        // extras above are read first.
        bindViews();
        bindListeners();
        resolveShopId();
    }

    private void resolveShopId() {
        if (!extraDpId.equals("") && (!shopName.equals(""))) {
            selectedDpId = extraDpId;
        }
    }

    private void bindViews() {
        cashTypeView = (TextView) findViewById(R.id.coupon_type1);
        limitTypeView = (TextView) findViewById(R.id.coupon_type2);
        discountTypeView = (TextView) findViewById(R.id.coupon_type3);
        useLimitLayout = (LinearLayout) findViewById(R.id.ll_use_limit);
        timeLayout = (LinearLayout) findViewById(R.id.ll_time);
        denominationEdit = (EditText) findViewById(R.id.et_denomination);
        endTimeView = (TextView) findViewById(R.id.et_endtime);
        startTimeView = (TextView) findViewById(R.id.et_time);
        rangeView = (TextView) findViewById(R.id.select_range);
        unitView = (TextView) findViewById(R.id.tv_denomination_unit);
        // With whereType "1" the time fields, the range selector and the no-condition tab are
        // shown, matching the extra checks submitCoupon runs in that mode.
        if ("1".equals(whereType)) {
            timeLayout.setVisibility(View.VISIBLE);
            rangeView.setVisibility(View.VISIBLE);
            limitTypeView.setVisibility(View.VISIBLE);
        }
    }

    private void bindListeners() {
        cashTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightType(cashTypeView, limitTypeView, discountTypeView);
                // Cash coupons need a use-condition amount greater than the face value, so that
                // row is shown.
                useLimitLayout.setVisibility(View.VISIBLE);
                couponType = "0";
                denominationEdit.setHint("优惠券金额");
                unitView.setText("元");
            }
        });
        limitTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightType(limitTypeView, cashTypeView, discountTypeView);
                // This kind has no use condition; submitCoupon skips the use-condition checks when
                // couponType is "1".
                useLimitLayout.setVisibility(View.GONE);
                couponType = "1";
                denominationEdit.setHint("优惠券金额");
                unitView.setText("元");
            }
        });
        //折扣券
        discountTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightType(discountTypeView, cashTypeView, limitTypeView);
                // Discount coupons keep the use-condition row, which must be non-empty but is not
                // checked as a number for this kind.
                useLimitLayout.setVisibility(View.VISIBLE);
                couponType = "2";
                denominationEdit.setHint("优惠券折扣");
                unitView.setText("折");
            }
        });
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                DateTimePickerDialog dlg = new DateTimePickerDialog(SqCreateCouponActivity.this);
                dlg.setOnDateTimeSetListener(new DateTimePickerDialog.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(int year, int monthofyear, int dayofmonth,
                                  int hourofday, int minuteofhour) {
                        // "#00" pads each part to at least two digits, so month 3 and minute 5
                        // give "03" and "05"; seconds are always written as "00".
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
                DateTimePickerDialog dlg = new DateTimePickerDialog(SqCreateCouponActivity.this);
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
        rangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // A fresh list is built on each click and captured as final, so the listener
                // indexes the same list the dialog showed.
                final List<Map<String,Object>> ranges = buildRangeList();
                BottomMenuDialog rangedlg = new BottomMenuDialog(SqCreateCouponActivity.this, ranges, "NAME");
                rangedlg.setOnItemSelectedListener(new BottomMenuDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int pos) {
                        // LEVEL is stored as a string and converted with DataUtils.toInt; picking
                        // the second entry sets rangeLevel to 1 and shows its name.
                        rangeLevel = DataUtils.toInt(ranges.get(pos).get("LEVEL"));
                        rangeView.setText(DataUtils.toStr(ranges.get(pos).get("NAME")));
                    }
                });
                UserApp.showDialog(rangedlg);
            }
        });
    }

    /**
     * Builds the three fixed range entries in menu order. Each has a NAME for display and a LEVEL
     * from "0" to "2", which is sent as addparam_userange.
     */
    private List<Map<String,Object>> buildRangeList(){
        List<Map<String,Object>> dataList = new ArrayList<Map<String,Object>>();
        Map<String,Object> data = new HashMap<String,Object>();
        data.put("NAME","全部");
        data.put("LEVEL","0");
        Map<String,Object> data1 = new HashMap<String,Object>();
        data1.put("NAME","周边活动");
        data1.put("LEVEL","1");
        Map<String,Object> data2 = new HashMap<String,Object>();
        data2.put("NAME","精选好货");
        data2.put("LEVEL","2");
        dataList.add(data);
        dataList.add(data1);
        dataList.add(data2);
        return dataList;
    }

    /**
     * Gives the selected tab red text and a gray background and clears the other tabs; all shown
     * callers pass three non-null views, but cancel2 may be null.
     */
    private void highlightType(TextView select, TextView cancel1, @Nullable TextView cancel2) {
        select.setTextColor(getResources().getColor(R.color.lr_red));
        select.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.btn_bg_solid_gray1));
        cancel1.setTextColor(getResources().getColor(R.color.lr_grayD3));
        cancel1.setBackgroundDrawable(null);
        if (cancel2 != null) {
            cancel2.setTextColor(getResources().getColor(R.color.lr_grayD3));
            cancel2.setBackgroundDrawable(null);
        }
    }

    private boolean handleCouponUrl(View ctView, String strUrl) {
        // Returns true only for the create-coupon command, so only that counts as handled; any
        // other URL returns false.
        if (strUrl.startsWith("cmd://create_coupon/")) {
            submitCoupon();
            return true;
        }
        return false;
    }

    private void submitCoupon() {
        // Field values are read by name through CtActEnvHelper. Each check below shows a toast and
        // returns on its first failure, so nothing is sent or returned until all checks pass.
        String denomination = CtActEnvHelper.getCtViewValue(SqCreateCouponActivity.this, "et_denomination");
        String useConditions = CtActEnvHelper.getCtViewValue(SqCreateCouponActivity.this, "et_useconditions");
        String couponStock = CtActEnvHelper.getCtViewValue(SqCreateCouponActivity.this, "et_couponstock");
        String describe = CtActEnvHelper.getCtViewValue(SqCreateCouponActivity.this, "et_describe");
        String couponLimit = CtActEnvHelper.getCtViewValue(SqCreateCouponActivity.this, "et_couponlimit");
        if ("1".equals(whereType)) {
            String startDate = startTimeView.getText().toString();
            String endDate = endTimeView.getText().toString();
            if (TextUtils.isEmpty(startDate)) {
                UserApp.showShortToast(this, "使用开始时间不可以为空");
                return;
            } else if (TextUtils.isEmpty(endDate)) {
                UserApp.showShortToast(this, "使用结束时间不可以为空");
                return;
            } else {
                // Equal times give a difference of 0 and pass; only an end earlier than the start
                // is rejected.
                Long cha = Long.valueOf(DateFormatter.parseDateToMillis(endDate)) - Long.valueOf(DateFormatter.parseDateToMillis(startDate));
                if (cha < 0) {
                    UserApp.showShortToast(this, "使用结束时间必须大于使用开始时间");
                    return;
                }
            }
           if(rangeLevel == -1){
               UserApp.showShortToast(this, "使用范围不可以为空");
               return;
           }
        }
        // The empty-value message names a discount or a face value depending on couponType.
        if ("".equals(denomination)) {
            if (couponType.equals("2")) {
                UserApp.showShortToast("优惠券折扣不能为空");
                return;
            } else {
                UserApp.showShortToast("优惠券面值不能为空");
                return;
            }
        } else if (!DataUtils.isDouble(denomination)) {
            UserApp.showShortToast("请输入正确的金额");
            return;
        } else {
            if (couponType.equals("2")) {
                // Reached only after isDouble accepted the text. A discount must be strictly
                // between 0 and 10, so 8.5 passes while 0 and 10 are both rejected.
                if (Double.valueOf(denomination) >= 10 ||  Double.valueOf(denomination) <= 0) {
                    UserApp.showShortToast("请确认折扣在0到10之间");
                    return;
                }
            }
        }
        // Use-condition checks depend on couponType: "1" skips them, "2" only needs a non-empty
        // value, and "0" needs a number larger than the face value. So for a cash coupon, face
        // value 10 with condition 10 fails and with condition 50 passes.
        if (!couponType.equals("1") && "".equals(useConditions)) {
            UserApp.showShortToast("使用条件金额不能为空");
            return;
        } else if (couponType.equals("0") && !DataUtils.isDouble(useConditions)) {
            UserApp.showShortToast("请输入正确的金额");
            return;
        } else if (couponType.equals("0") && Double.valueOf(useConditions) <= Double.valueOf(denomination)) {
            UserApp.showShortToast("使用条件金额必须大于券面值");
            return;
        }
        // Stock must be non-empty and not the text "0".
        if ("".equals(couponStock)) {
            UserApp.showShortToast("券数不能为空");
            return;
        }else if (couponStock.equals("0")) {
            UserApp.showShortToast("库存必须大于0");
            return;
        }
        if ("".equals(couponLimit)) {
            UserApp.showShortToast("券限制不能为空");
            return;
        }
        // The shop check applies only when whereType is null or empty; with "1" the server request
        // sends dpId "0" instead.
        if (TextUtils.isEmpty(whereType)) {
            if (selectedDpId == null || "".equals(selectedDpId)) {
                UserApp.showShortToast("请选择所属店铺");
                return;
            }
        }
        // whereType为"1"时提交到服务器, 否则把参数返回给调用方
        if("1".equals(whereType)) {
            // Posts the form fields as addparam_ entries to the server URL, with the user id in
            // the query. Caching is disabled and a progress indicator is shown during the request.
            CtUrlDataLoader loader = new CtUrlDataLoader();
            loader.theCtx = this;
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("addparam_typeId", couponType);
            map.put("addparam_denomination", denomination); // 优惠券面额
            map.put("addparam_useConditions", useConditions); // 优惠券使用条件金额
            map.put("addparam_couponStock", couponStock); // 优惠券张数
            map.put("addparam_describe", describe); // 描述
            map.put("addparam_couponLimit", couponLimit);
            map.put("addparam_dpId", "0"); // 所属店铺
            map.put("addparam_activityId", "0"); // 所属活动
            map.put("addparam_startDate", startTimeView.getText().toString().trim()); // 开始时间
            map.put("addparam_endDate", endTimeView.getText().toString().trim()); // 结束时间
            // rangeLevel is put as an int, unlike the other values, which are strings.
            map.put("addparam_userange",rangeLevel);
            loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12761&itemId=1&addparam_userId=" + UserApp.getInstance().getUserId();
            loader.postParams = map;
            loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
                @Override
                public void onDataLoaded(CtDataLoader ctLoader) {
                    // A resultCode of "0" means success and closes the screen; any other code
                    // keeps the form open with a failure toast so it can be resubmitted.
                    if (ctLoader.resultCode.equals("0")) {
                        UserApp.showShortToast(SqCreateCouponActivity.this, "优惠券创建成功!");
                        finish();
                    } else {
                        UserApp.showShortToast(SqCreateCouponActivity.this, "优惠券创建失败!");
                    }
                }

                @Override
                public void onDataError(String sErr) {
                    // Request errors show the error text in a dialog and leave the form open.
                    UserApp.showDialogMessage(SqCreateCouponActivity.this, "创建出错", sErr);
                }

                @Override
                public void onDataCanceled() {

                }

                @Override
                public void afterFetchData() {

                }
            });
            loader.cacheExpireTm = 0;
            loader.showProgress = true;
            loader.loadData();
        }else {
            // Returns the values to the caller with RESULT_OK; times and range are not included,
            // and addparam_dpId carries selectedDpId.
            Intent intent = new Intent();
            intent.putExtra("addparam_typeId", couponType);
            intent.putExtra("addparam_denomination", denomination);
            intent.putExtra("addparam_useConditions", useConditions);
            intent.putExtra("addparam_couponStock", couponStock);
            intent.putExtra("addparam_describe", describe);
            intent.putExtra("addparam_couponLimit", couponLimit);
            intent.putExtra("addparam_dpId", selectedDpId);
            setResult(RESULT_OK, intent);
            finish();
        }

    }
}
