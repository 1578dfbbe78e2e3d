/*
 * Shows the call prompt and handles its two answers. On create it stores the channel extra as
 * "callphone", registers a receiver for a hang-up broadcast, and sets "callphoneing" to "true",
 * which stops MainService from starting another call. The ring_off command sends a hang-up request
 * and closes the screen. The ring_on command opens ElderChatActivity with the same channel and
 * closes. The receiver may be unregistered in onReceive, in handleUrlCommand or in onDestroy, and
 * onDestroy tolerates it already being gone.
 */
package com.lorrazo.ylphone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

public class RequestVideoCallActivity extends Activity{

    /**
     * Closes the screen when the hang-up action arrives. The later unregister in onDestroy then
     * throws, and that throw is caught there.
     */
    BroadcastReceiver hangUpReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(hangUpReceiver!=null)
             unregisterReceiver(hangUpReceiver);
             finish();
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(io.agora.vediocall.R.layout.act_request_videocall);

        // urlExecEvent is a field initializer, so it is already set when onCreate runs, even
        // though it is declared below.
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        // 获取实例
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The "ecHANEL" extra is the family number that MainService put in the intent.
        UserApp.getInstance().setCityInfo("callphone",(Object) getIntent().getStringExtra("ecHANEL"));

        // 注册接收挂断广播的receiver
        IntentFilter hangUpfileter = new IntentFilter();
        hangUpfileter.addAction("qizi.intent.action.HALL_OFF");
        registerReceiver(hangUpReceiver, hangUpfileter);
        // Within this file, only the hang-up request's loaded and error callbacks set this back to
        // "false".
        UserApp.getInstance().setCityInfo("callphoneing",(Object) "true");

    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {

        @Override
        public boolean doExecUrl(Activity act, View view, String urlCmd) {
            return handleUrlCommand(view, urlCmd);
        }
    };
    protected boolean handleUrlCommand(View ctView, String urlCmd) {
        boolean res = false;
        if (urlCmd.startsWith("cmd://ring_off/")) {
            // Sent before finish, so its callbacks may run after the screen has closed; they only
            // touch UserApp.
            sendHangUpRequest();
            if (hangUpReceiver != null)
                unregisterReceiver(hangUpReceiver);
            finish();
            res = true;
        }else if (urlCmd.startsWith("cmd://ring_on/")) {
            Intent mIntent = new Intent(RequestVideoCallActivity.this, ElderChatActivity.class);
            // Passes the same channel on, so the chat screen uses the number MainService chose.
            mIntent.putExtra("ecHANEL",getIntent().getStringExtra("ecHANEL"));
            startActivity(mIntent);

            if (hangUpReceiver != null)
                unregisterReceiver(hangUpReceiver);
            finish();
            res = true;
        }
        return res;
    }
    /**
     * String.valueOf turns a missing family number into the text "null", so Uri.encode always
     * receives a non-null string.
     */
    public void sendHangUpRequest(){

        CtUrlDataLoader drLoader = new CtUrlDataLoader();
        drLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            public void onDataError(String errMsg) {
                // Clears the in-call flag on error too, so MainService can call again; a cancel
                // leaves the flag set.
                UserApp.getInstance().setCityInfo("callphoneing",(Object) "false");
                UserApp.showShortToast("获取数据操作错误");
            }

            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
            }

            public void onDataLoaded(CtDataLoader dLoader) {
                //挂断完成，清除通话中标记
                UserApp.getInstance().setCityInfo("callphoneing",(Object) "false");

            }

            public void afterFetchData() {

            }
        });
        drLoader.showProgress = false;
        drLoader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=711259&itemId=1&addparam_sbbz=" + android.net.Uri.encode(String.valueOf(UserApp.getInstance().getAppParam("familyNumber", null)));
        //如下设置取消缓存
        drLoader.cacheExpireTm = 0;
        drLoader.init(this, 1);
        drLoader.loadData();

    }

    @Override
    protected void onDestroy() {
        try {
            // Covers the receiver having already been unregistered by onReceive or
            // handleUrlCommand.
            unregisterReceiver(hangUpReceiver);
        } catch (IllegalArgumentException e) {
            // 已注销
        }
        super.onDestroy();

    }

}
