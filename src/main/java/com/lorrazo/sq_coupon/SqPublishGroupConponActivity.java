/*
 * Builds EntryPublishActivity's form from the group-buy layout, its coupon grid and
 * SqCreateGroupCouponActivity, and shows the shop name. On submit it checks the title and that at
 * least one coupon was added, then posts the main fields together with the shop and event type.
 */
package com.lorrazo.sq_coupon;

import android.os.Bundle;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_events.R;
import com.lorrazo.sq_products.EntryPublishActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Publishes a shop's group-buy coupon event (extras dpId, dpName, eventType): title, text and its
 * group-buy coupons, each made by SqCreateGroupCouponActivity (result extra "map"). Posts to the
 * stand-in cvId 12923 (ctAction=NewAndSave).
 */
public class SqPublishGroupConponActivity extends EntryPublishActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, so the base activity is set up before the form layout and
        // grid are given to it.
        initForm(R.layout.act_sq_publish_groupcoupon, "发布团购券", R.id.gv_coupon, 0, SqCreateGroupCouponActivity.class);
        CtActEnvHelper.setViewValue(this, "tv_shop", DataUtils.toStr(getIntent().getStringExtra("dpName")));
    }

    @Override
    protected void submit() {
        String title = CtActEnvHelper.getCtViewValue(this, "et_title");
        // A null or whitespace-only title stops here with a toast. The trimmed title is what gets
        // sent.
        if (title == null || title.trim().length() == 0) {
            UserApp.showShortToast("标题不能为空");
            return;
        }
        // With no coupon added, nothing is posted.
        if (addedEntries().isEmpty()) {
            UserApp.showShortToast("请添加团购券");
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("main.标题", title.trim());
        params.put("main.内容", CtActEnvHelper.getCtViewValue(this, "et_context"));
        params.put("main.商家编号", getIntent().getStringExtra("dpId"));
        // eventType defaults to 2 when the extra is absent and is sent as text, so 2 becomes "2".
        params.put("main.活动类型", String.valueOf(getIntent().getIntExtra("eventType", 2)));
        post("12923", params, "发布成功", "PLAZAWXBBS_");
    }
}
