/*
 * Shows one service item's details. It reads "itemId" from the launching intent and requests that
 * item with caching off. It then fills the screen title and four text views from keys in the
 * response. Command URLs from the tag UI reach handleCmdUrl, which consumes none of them.
 */
package com.lorrazo.sq_life.txservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.sq_life.R;

/**
 * 同心服务 > 同心服务详情
 */
public class SqTXServiceDetailActivity extends Activity {
    /**
     * Set from the intent in onCreate before the request. If the extra is absent, it is null and
     * the request URL ends in "itemId=null".
     */
    private String itemId;
    /**
     * Holds the "负责人联系电话" value from the most recent successful load; it is null until then.
     */
    private String contactPhone;

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity uiActivity, View view, String cmdUrl) {
            return handleCmdUrl(view, cmdUrl);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sqgj_txservice_detial_item);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);

        Intent intent = getIntent();
        itemId = intent.getStringExtra("itemId");

        loadServiceDetail();
    }

    private void loadServiceDetail() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataTask) {
                // "名称" fills both the screen title and tv_propertyname. tv_address is filled from
                // the "职务" key, and tv_contact from the same phone key that is stored in
                // contactPhone.
                CtActEnvHelper.setViewValue(SqTXServiceDetailActivity.this,"middle_title",DataUtils.toStr(dataTask.dataMap.get("名称")));
                CtActEnvHelper.setViewValue(SqTXServiceDetailActivity.this,"tv_propertyname",DataUtils.toStr(dataTask.dataMap.get("名称")));
                CtActEnvHelper.setViewValue(SqTXServiceDetailActivity.this,"tv_address",DataUtils.toStr(dataTask.dataMap.get("职务")));
                CtActEnvHelper.setViewValue(SqTXServiceDetailActivity.this,"tv_manager",DataUtils.toStr(dataTask.dataMap.get("负责人")));
                CtActEnvHelper.setViewValue(SqTXServiceDetailActivity.this,"tv_contact",DataUtils.toStr(dataTask.dataMap.get("负责人联系电话")));
                contactPhone = DataUtils.toStr(dataTask.dataMap.get("负责人联系电话"));
            }

            @Override
            public void onDataError(String message) {
                UserApp.showDialogMessage(SqTXServiceDetailActivity.this, "错误", message);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        // The item id is appended as-is, with no encoding, so it must already be valid in a URL.
        loader.custDataUrl = UserApp.getCurrentBaseUrl() +
                "ct/utf8cv.nx?dataType=json&cvId=711198&itemId=" + itemId;
        loader.cacheExpireTm = 0; // 立即刷新
        loader.init(this, 1);
        loader.loadData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTrackHelper.onPagePause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTrackHelper.onPageResume(this);
    }

    /**
     * Returning false reports every command URL as not handled here.
     */
    public boolean handleCmdUrl(View view, String cmdUrl) {

        return false;
    }
}
