package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.sq_common.util.KeyboardUtil;
import com.lorrazo.sq_life.R;

public class SqGjAdminReplyAppointActivity  extends Activity {
    private String appointId;
    private EditText contentEdit;

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            return handleUrl(view, url);
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.act_sqgj_admin_replyapproint);

        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        CtActEnvHelper.setViewValue(this,"middle_title","回复");
        // Read from the "appointid" extra and sent unchanged with the reply.
        appointId = getIntent().getStringExtra("appointid");

        contentEdit = (EditText)findViewById(R.id.et_content);
    }

    /**
     * Returns true for the send command even when the text is empty, so that URL is always
     * consumed. Every other URL returns false.
     */
    private boolean handleUrl(View v, String url){
        if(url.startsWith("cmd://send/")){//发送
            if (!contentEdit.getText().toString().trim().equals("")){
                KeyboardUtil.hideKeyboard(this);
                sendReply();
            }else{
                UserApp.showShortToast("请输入内容");
            }
            return true;
        }

        return false;
    }

    private void sendReply(){
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                // A null map, a missing "status" key or any value other than "success" counts as
                // failure.
                if (dataLoader.dataMap != null && dataLoader.dataMap.containsKey("status") && DataUtils.toStr(dataLoader.dataMap.get("status")).equals("success")){
                    UserApp.showShortToast("回复成功");
                    setResult(Activity.RESULT_OK);
                    finish();
                }else{
                    UserApp.showShortToast("回复失败");
                }
            }

            @Override
            public void onDataError(String error) {

                UserApp.showDialogMessage(SqGjAdminReplyAppointActivity.this, "错误", error);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.showProgress = true;
        // Sends the same trimmed text that handleUrl checked, passed through NetUtil.urlEncode
        // before going into the query string.
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "sqgj_committee.nx?api_act=appoint/appointReply&userId=" + UserApp.getInstance().getUserId()
                + "&appointid=" + appointId + "&receive_text=" + NetUtil.urlEncode(contentEdit.getText().toString().trim());
        loader.cacheExpireTm = 0;
        loader.init(this, 1);
        loader.loadData();
    }

    @Override
    protected void onPause() {
        PageTrackHelper.onPagePause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        PageTrackHelper.onPageResume(this);
        super.onResume();
    }
}
