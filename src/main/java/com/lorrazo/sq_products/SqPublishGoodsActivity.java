package com.lorrazo.sq_products;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.views.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Publishes a product of a shop (extra dpId; productType 0 plain, 1 group buy): name, text, fare,
 * delivery mode and its specs, each added through SqCreateSpecActivity (result extra "map").
 * Posts the product to the stand-in cvId 710852 (ctAction=NewAndSave).
 */
public class SqPublishGoodsActivity extends Activity {

    private static final int SPEC_REQUEST = 1;
    private final List<Map<String, Object>> specs = new ArrayList<Map<String, Object>>();
    private CouponSpecAdapter specAdapter;
    private String dpId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_publish_goods);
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
        CtActEnvHelper.setViewValue(this, "middle_title", "发布商品");
        dpId = getIntent().getStringExtra("dpId");
        // The last entry stands for the "添加规格" cell.
        specs.add(new HashMap<String, Object>());
        specAdapter = new CouponSpecAdapter(this, specs);
        specAdapter.setMode(1);
        specAdapter.setShowAddButton(true);
        NoScrollGridView grid = (NoScrollGridView) findViewById(R.id.gv_spec);
        grid.setAdapter(specAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == specs.size() - 1) {
                    Intent intent = new Intent(SqPublishGoodsActivity.this, SqCreateSpecActivity.class);
                    intent.putExtra("dpId", dpId);
                    startActivityForResult(intent, SPEC_REQUEST);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SPEC_REQUEST && resultCode == RESULT_OK && data != null) {
            specs.add(specs.size() - 1, DataUtils.jsonToMap(data.getStringExtra("map")));
            specAdapter.notifyDataSetChanged();
        }
    }

    private void submit() {
        String name = CtActEnvHelper.getCtViewValue(this, "et_title");
        if (name == null || name.trim().length() == 0) {
            UserApp.showShortToast("商品名称不能为空");
            return;
        }
        if (specs.size() <= 1) {
            UserApp.showShortToast("请添加商品规格");
            return;
        }
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(specs.subList(0, specs.size() - 1));
        Map<String, Object> json = new HashMap<String, Object>();
        json.put("list", list);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("main.商品名称", name.trim());
        params.put("main.内容", CtActEnvHelper.getCtViewValue(this, "et_context"));
        params.put("main.运费", CtActEnvHelper.getCtViewValue(this, "et_fare"));
        params.put("main.送货上门", ((CheckBox) findViewById(R.id.cb_send)).isChecked() ? "1" : "0");
        params.put("main.社区自提", ((CheckBox) findViewById(R.id.cb_self)).isChecked() ? "1" : "0");
        params.put("main.商家编号", dpId);
        params.put("main.商品类型", String.valueOf(getIntent().getIntExtra("productType", 0)));
        params.put("addparam_JSONSTR", DataUtils.toJson(json));
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader l) {
                if ("0".equals(l.resultCode)) {
                    UserApp.showShortToast("商品发布成功");
                    UserApp.getInstance().incDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
                    finish();
                } else {
                    UserApp.showDialogMessage(SqPublishGoodsActivity.this, "错误", DataUtils.toStr(l.dataMap.get("errorMsg")));
                }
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
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=710852&ctAction=NewAndSave";
        loader.postParams = params;
        loader.showProgress = true;
        loader.init(this, 1);
        loader.loadData();
    }
}
