package com.lorrazo.sq_products;

import android.os.Bundle;
import android.widget.CheckBox;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Publishes a product of a shop (extra dpId; productType 0 plain, 1 group buy): name, text, fare,
 * delivery mode and its specs, each added through SqCreateSpecActivity (result extra "map").
 * Posts the product to the stand-in cvId 710852 (ctAction=NewAndSave).
 */
public class SqPublishGoodsActivity extends EntryPublishActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initForm(R.layout.act_sq_publish_goods, "发布商品", R.id.gv_spec, 1, SqCreateSpecActivity.class);
    }

    @Override
    protected void submit() {
        String name = CtActEnvHelper.getCtViewValue(this, "et_title");
        if (name == null || name.trim().length() == 0) {
            UserApp.showShortToast("商品名称不能为空");
            return;
        }
        if (addedEntries().isEmpty()) {
            UserApp.showShortToast("请添加商品规格");
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("main.商品名称", name.trim());
        params.put("main.内容", CtActEnvHelper.getCtViewValue(this, "et_context"));
        params.put("main.运费", CtActEnvHelper.getCtViewValue(this, "et_fare"));
        params.put("main.送货上门", ((CheckBox) findViewById(R.id.cb_send)).isChecked() ? "1" : "0");
        params.put("main.社区自提", ((CheckBox) findViewById(R.id.cb_self)).isChecked() ? "1" : "0");
        params.put("main.商家编号", getIntent().getStringExtra("dpId"));
        params.put("main.商品类型", String.valueOf(getIntent().getIntExtra("productType", 0)));
        post("710852", params, "商品发布成功");
    }
}
