package com.lorrazo.sq_life.quntuan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_life.R;

import java.util.HashMap;
import java.util.Map;

public class SqGjGroupTeamInfoActivity extends Activity {
    /**
     * Null until loadTeamInfo receives a non-null data map.
     */
    Map<String, Object> teamInfo;

    ////////////////ct-ui event////////////////////////////////////
    CtActEnvHelper.OnCtViewUrlExecEvent viewUrlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View v, String sUrl) {
            return SqGjGroupTeamInfoActivity.this.handleUrlCommand(v, sUrl);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sqgj_groupteam_info);
        // The UI is built with an empty map so views exist before data arrives; onDataLoaded
        // builds it again with the real values.
        CtActEnvHelper.createCtTagUI(this, new HashMap<String, Object>(), viewUrlExecEvent);
        loadTeamInfo();
    }

    /**
     * With closePage true, any dismissal of the dialog (the button or back) finishes the activity.
     * An empty or null title is simply not set.
     */
    private void showMessageDialog(String title, String msg, boolean closePage) {
        AlertDialog.Builder bld = UserApp.createAlertBuilder(this);
        if (title != null && title.length() > 0)
            bld.setTitle(title);
        bld.setMessage(msg);
        bld.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog dlg = bld.create();
        if (closePage) {
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!isFinishing())
                        finish();
                }
            });
        }
        dlg.show();
    }

    private void loadTeamInfo() {
        CtUrlDataLoader cL = new CtUrlDataLoader();
        cL.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ld) {
                // A null data map leaves teamInfo null, so later commands show their "unavailable"
                // toasts.
                if (ld.dataMap != null) {
                    teamInfo = ld.dataMap;
                    CtActEnvHelper.createCtTagUI(SqGjGroupTeamInfoActivity.this, ld.dataMap, viewUrlExecEvent);
                    doNothing();
                }
            }

            @Override
            public void onDataError(String e) {
                showMessageDialog("错误", e, true);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
                if (!SqGjGroupTeamInfoActivity.this.isFinishing())
                    SqGjGroupTeamInfoActivity.this.finish();
            }

            @Override
            public void afterFetchData() {
            }
        });
        cL.showProgress = true;
        // The id extra is appended unencoded; if it is missing, the URL ends in "itemId=null".
        cL.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=13341&itemId=" + getIntent().getStringExtra("id");
        cL.init(this, 1);
        cL.refreshData();
    }

    /**
     * Returns true for the two handled command prefixes, even when the command only shows a toast;
     * any other URL returns false.
     */
    private boolean handleUrlCommand(View v, String sUrl) {
        if (sUrl.startsWith("cmd://sms/")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                // A user who is not logged in is sent to the login URL and no chat is attempted.
                UserApp.gotoUrlFromContext(this, "cmd://sww/?checkLogin=4");
                return true;
            }
            // Without loaded team data there is no leader to start a chat with.
            if (teamInfo == null) {
                UserApp.showShortToast(this, "暂时无法向负责人发起会话");
                return true;
            }
            String title = DataUtils.toStr(teamInfo.get("名称"));
            String leaderId = DataUtils.toStr(teamInfo.get("负责人编号"));
            // A missing or empty leader id produces the same toast as missing team data.
            if (TextUtils.isEmpty(leaderId))
                UserApp.showShortToast(this, "暂时无法向负责人发起会话");
            else
                startChatWithLeader(title, leaderId);
            return true;
        } else if (sUrl.startsWith("cmd://dial/")) {
            if (teamInfo == null || teamInfo.get("联系电话") == null) {
                UserApp.showShortToast(this, "暂无负责人的联系电话");
            } else {
                // The stored phone value is concatenated into a tel: URI; ACTION_DIAL only opens
                // the dialer with that number filled in.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + teamInfo.get("联系电话")));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            return true;
        }

        return false;
    }

    /**
     * Asks the server for a chat between the current user and userId. The chat screen opens only
     * when resultCode is "0" and a chatId is returned; otherwise nothing happens.
     */
    private void startChatWithLeader(String title, String userId) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if (dataLoader.resultCode.equals("0") && dataLoader.dataMap.containsKey("chatId")) {
                    String chatId = DataUtils.toStr(dataLoader.dataMap.get("chatId"));
                    // The title is URI-encoded because group names can hold spaces or non-ASCII
                    // text; this screen finishes once the chat screen has been requested.
                    UserApp.gotoUrlWithContext(SqGjGroupTeamInfoActivity.this, "act://showChatMsgs/?title=" + Uri.encode(title) + "&chatId=" + chatId + "&groupId=");
                    SqGjGroupTeamInfoActivity.this.finish();
                }
            }

            @Override
            public void onDataError(String error) {
                // Errors show a dialog but keep this screen open, unlike load errors in
                // loadTeamInfo.
                showMessageDialog("错误", error, false);
            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.custDataUrl = new StringBuilder().append(UserApp.getCurrentBaseUrl()).append("ctweixun.nx?action=newChat&userId=").append(UserApp.getInstance().getUserId())
                .append("&resId=").append(userId).append("&groupId=").toString();
        loader.showProgress = true;
        loader.init(this, 1);
        loader.loadData();
    }

    private void doNothing() {
    }
}
