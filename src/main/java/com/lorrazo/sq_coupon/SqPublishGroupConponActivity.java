package com.lorrazo.sq_coupon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.views.NoScrollGridView;
import com.lorrazo.sq_events.R;
import com.lorrazo.sq_products.CouponSpecAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Publishes a shop's group-buy coupon event (extras dpId, dpName, eventType): title, text and its
 * group-buy coupons, each made by SqCreateGroupCouponActivity (result extra "map"). Posts to the
 * stand-in cvId 12923 (ctAction=NewAndSave).
 */
public class SqPublishGroupConponActivity extends Activity {

    private static final int COUPON_REQUEST = 1;
    private final List<Map<String, Object>> coupons = new ArrayList<Map<String, Object>>();
    private CouponSpecAdapter couponAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_publish_groupcoupon);
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity act, View v, String url) {
                if (url.startsWith("cmd://publish/")) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        CtActEnvHelper.setViewValue(this, "middle_title", "发布团购券");
        CtActEnvHelper.setViewValue(this, "tv_shop", DataUtils.toStr(getIntent().getStringExtra("dpName")));
        // The last entry stands for the "添加优惠券" cell.
        coupons.add(new HashMap<String, Object>());
        couponAdapter = new CouponSpecAdapter(this, coupons);
        couponAdapter.setShowAddButton(true);
        NoScrollGridView grid = (NoScrollGridView) findViewById(R.id.gv_coupon);
        grid.setAdapter(couponAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == coupons.size() - 1) {
                    Intent intent = new Intent(SqPublishGroupConponActivity.this, SqCreateGroupCouponActivity.class);
                    intent.putExtra("dpId", getIntent().getStringExtra("dpId"));
                    startActivityForResult(intent, COUPON_REQUEST);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == COUPON_REQUEST && resultCode == RESULT_OK && data != null) {
            coupons.add(coupons.size() - 1, DataUtils.jsonToMap(data.getStringExtra("map")));
            couponAdapter.notifyDataSetChanged();
        }
    }

    private void submit() {
        String title = CtActEnvHelper.getCtViewValue(this, "et_title");
        if (title == null || title.trim().length() == 0) {
            UserApp.showShortToast("标题不能为空");
            return;
        }
        if (coupons.size() <= 1) {
            UserApp.showShortToast("请添加团购券");
            return;
        }
        Map<String, Object> json = new HashMap<String, Object>();
        json.put("list", new ArrayList<Map<String, Object>>(coupons.subList(0, coupons.size() - 1)));
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("main.标题", title.trim());
        params.put("main.内容", CtActEnvHelper.getCtViewValue(this, "et_context"));
        params.put("main.商家编号", getIntent().getStringExtra("dpId"));
        params.put("main.活动类型", String.valueOf(getIntent().getIntExtra("eventType", 2)));
        params.put("addparam_JSONSTR", DataUtils.toJson(json));
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader l) {
                if ("0".equals(l.resultCode)) {
                    UserApp.showShortToast("发布成功");
                    UserApp.getInstance().incDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
                    finish();
                } else {
                    UserApp.showDialogMessage(SqPublishGroupConponActivity.this, "错误", DataUtils.toStr(l.dataMap.get("errorMsg")));
                }
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showDialogMessage(SqPublishGroupConponActivity.this, "错误", msg);
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12923&ctAction=NewAndSave";
        loader.postParams = params;
        loader.showProgress = true;
        loader.init(this, 1);
        loader.loadData();
    }
}
