/*
 * Builds the product publish form on top of EntryPublishActivity. initForm sets the layout, the
 * title and the spec grid, with SqCreateSpecActivity as the screen that adds a spec. submit checks
 * the fields and hands them to post. The dpId extra on this activity's own Intent is the shared
 * state: it either comes with the launch or is set by chooseShop, and the spec screen and the
 * posted form both read it from there.
 */
package com.lorrazo.sq_products;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Publishes a product of a shop (extra dpId; productType 0 plain, 1 group buy): name, text, fare,
 * delivery mode and its specs, each added through SqCreateSpecActivity (result extra "map").
 * Without a dpId, 所属店铺 (tv_shop) lets the user choose one of their shops (我的店铺, cvtId 12921).
 * Posts the product to the stand-in cvId 710852 (ctAction=NewAndSave).
 */
public class SqPublishGoodsActivity extends EntryPublishActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Grid mode 1 is passed on to CouponSpecAdapter. initForm must run before tv_shop is
        // looked up, because initForm sets the content view.
        initForm(R.layout.act_sq_publish_goods, "发布商品", R.id.gv_spec, 1, SqCreateSpecActivity.class);
        View shop = findViewById(R.id.tv_shop);
        // When a dpId is given at launch, the shop picker is hidden; otherwise tapping it loads
        // the user's shops.
        if (getIntent().getStringExtra("dpId") != null) shop.setVisibility(View.GONE);
        else shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseShop();
            }
        });
    }

    /** Lists the user's shops; the one chosen becomes the form's dpId (for its specs and the post). */
    private void chooseShop() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader l) {
                // Each shop's 商家名称 becomes the dialog item at the same index, so which maps
                // straight back to the shop row whose ID is stored.
                final List<Map<String, Object>> shops = DataUtils.getMapList(l.dataMap, null, "itemList", "colNameList");
                final String[] names = new String[shops.size()];
                for (int i = 0; i < names.length; i++) names[i] = DataUtils.toStr(shops.get(i).get("商家名称"));
                UserApp.showDialog(UserApp.createAlertBuilder(SqPublishGoodsActivity.this).setTitle("所属店铺")
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Writing dpId into getIntent() makes later spec screens and
                                // submit see it, since both read
                                // getIntent().getStringExtra("dpId").
                                getIntent().putExtra("dpId", DataUtils.toStr(shops.get(which).get("ID")));
                                CtActEnvHelper.setViewValue(SqPublishGoodsActivity.this, "tv_shop", names[which]);
                            }
                        }).create());
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showDialogMessage(SqPublishGoodsActivity.this, "错误", msg);
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=12921";
        loader.showProgress = true;
        loader.init(this, 1);
        loader.loadData();
    }

    @Override
    protected void submit() {
        // Checks run in the order name, shop, specs, and the first failure toasts and stops. A
        // name made only of spaces counts as empty.
        String name = CtActEnvHelper.getCtViewValue(this, "et_title");
        if (name == null || name.trim().length() == 0) {
            UserApp.showShortToast("商品名称不能为空");
            return;
        }
        if (getIntent().getStringExtra("dpId") == null) {
            UserApp.showShortToast("请选择所属店铺");
            return;
        }
        // addedEntries leaves out the trailing add cell, so an empty result means no spec was
        // added.
        if (addedEntries().isEmpty()) {
            UserApp.showShortToast("请添加商品规格");
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("main.商品名称", name.trim());
        params.put("main.内容", CtActEnvHelper.getCtViewValue(this, "et_context"));
        params.put("main.运费", CtActEnvHelper.getCtViewValue(this, "et_fare"));
        // The two checkbox states are sent as "1" or "0". Text and fare are sent as read from
        // their views.
        params.put("main.送货上门", ((CheckBox) findViewById(R.id.cb_send)).isChecked() ? "1" : "0");
        params.put("main.社区自提", ((CheckBox) findViewById(R.id.cb_self)).isChecked() ? "1" : "0");
        params.put("main.商家编号", getIntent().getStringExtra("dpId"));
        // productType defaults to 0 when the launch intent has no such extra.
        params.put("main.商品类型", String.valueOf(getIntent().getIntExtra("productType", 0)));
        // post adds the spec list as addparam_JSONSTR. On success it bumps the counter PRODUCTS_
        // followed by the user id (for example PRODUCTS_42 for user 42) and finishes.
        post("710852", params, "商品发布成功", "PRODUCTS_");
    }
}
