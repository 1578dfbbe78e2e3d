/*
 * Runs the account "me" page on top of CommonMoreActivity. It defaults the layout to act_lrme,
 * shows or hides entries by app package and by business/staff role, and sends the avatar-change
 * and QR-code ct commands to handleCmd. It notes the user id and user-info string at creation;
 * onResume compares them with the current values and rebuilds the ct UI when either has changed.
 * It then loads fan and follow counts, or shows "--" when logged out. A "CHANGETX" broadcast also
 * rebuilds the ct UI; the receiver and the ActivityStack entry are added in onCreate and removed
 * in onDestroy.
 */
package com.lorrazo.sq_account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.account.more.CommonMoreActivity;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_account.myinfo.AvatarPicker;
import com.lorrazo.sq_account.myinfo.QrCodeDialog;
import com.lorrazo.sq_common.util.ActivityStack;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.wisq_account.R;

public class LrMeActivity extends CommonMoreActivity {

    /**
     * Null until the first avatar command; kept so onActivityResult can pass picker results back
     * to it.
     */
    private AvatarPicker portraitTask = null; // 头像更换任务
    /**
     * Compared with the current user id on every resume to detect an account switch.
     */
    private int lastDarenId = 0; // 上次登录的userid
    /**
     * Holds the string form of the USERINFO object. Concatenating with "" turns null into "null",
     * so a missing object still compares as a string.
     */
    private String lastUserInfo = ""; // 上次登录的用户信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The default goes into the intent before super.onCreate runs, so any read of the extra
        // during that call sees act_lrme.
        String layout = getIntent().getStringExtra("layout");
        if (layout == null || layout.length() == 0) {
            getIntent().putExtra("layout", "act_lrme");
        }
        super.onCreate(savedInstanceState);
        // Both snapshots are taken after super.onCreate, so the first resume compares against the
        // values current at creation.
        lastDarenId = UserApp.getInstance().getUserId();
        lastUserInfo = "" + UserApp.getInstance().getCityInfoObject("USERINFO");
        // Paired with unregisterReceiver in onDestroy.
        registerTxReceiver();
        //处理身份区别,显示按钮
        applyRoleVisibility();

        placeholder();
        // This first build uses an anonymous listener; later rebuilds use urlExecListener. Both
        // forward to handleCmd.
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity activity, View tagView, String url) {
                return handleCmd(tagView, url);
            }
        });
        // Paired with removeActivity in onDestroy.
        ActivityStack.getInstance().pushActivity(this);
        if (AppPackageChecker.isGuanjiaPackage()) {
            loadScore();
        }

    }

    private void loadScore() {
        // Fetches the user's score and writes the "积分" field into tv_score when resultCode is "0".
        // Errors are shown in a dialog.
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataError(String err) {
                UserApp.showDialogMessage(LrMeActivity.this, "错误", err.toString());
            }

            @Override
            public void onDataLoaded(CtDataLoader data) {
                if (data.resultCode.equals("0")) {
                    String score = DataUtils.toStr(data.dataMap.get("积分"));
                    CtActEnvHelper.setViewValue(LrMeActivity.this, "tv_score", score);
                }
            }

            @Override
            public void onDataCanceled() {


            }

            @Override
            public void afterFetchData() {

            }

        });
        loader.showProgress = true;
        // The loader is configured before init is called on it.
        loader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=711067&itemId=1";
        loader.init(LrMeActivity.this, 1);

        loader.loadData();
    }

    /*
     * 按应用类型与商家身份控制各入口的显示隐藏
     */
    private void applyRoleVisibility() {
        // The Guanjia branch hides the business entries no matter the role. In the other branches,
        // business entries change only when ISBUSINESS is "1"; otherwise they keep their layout
        // defaults. If no package matches, nothing changes.
        if (AppPackageChecker.isGuanjiaPackage()) {
            findViewById(R.id.layout_business).setVisibility(View.GONE);
            findViewById(R.id.tv_userscore).setVisibility(View.GONE);
            findViewById(R.id.tv_grade).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_createCoucon).setVisibility(View.GONE);
            findViewById(R.id.ll_productManager).setVisibility(View.GONE);
            findViewById(R.id.ll_shopping).setVisibility(View.GONE);
            findViewById(R.id.ll_maillist).setVisibility(View.GONE);
            findViewById(R.id.ll_createCoucon).setVisibility(View.GONE);
            findViewById(R.id.ll_productManager).setVisibility(View.GONE);
            findViewById(R.id.ll_dzz).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_myscore).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_mydaren).setVisibility(View.GONE);
            findViewById(R.id.ll_darenvideo).setVisibility(View.GONE);
            findViewById(R.id.ll_darenarticle).setVisibility(View.GONE);
            findViewById(R.id.ll_daren).setVisibility(View.GONE);

        } else if (AppPackageChecker.isLifePackage()) {
            findViewById(R.id.ll_dzz).setVisibility(View.GONE);
            findViewById(R.id.ll_myscore).setVisibility(View.GONE);
            findViewById(R.id.tv_grade).setVisibility(View.GONE);
            findViewById(R.id.ll_mydaren).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_darenvideo).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_darenarticle).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_daren).setVisibility(View.VISIBLE);

            // Example: Life package, ISBUSINESS "1", not staff: shopping and mail list show, while
            // coupon creation and product management are hidden.
            if ("1".equals(UserApp.getInstance().getUserInfo("ISBUSINESS"))) {
                findViewById(R.id.layout_business).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_userscore).setVisibility(View.VISIBLE);

                findViewById(R.id.ll_shopping).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_maillist).setVisibility(View.VISIBLE);

                if (AdminRoleManager.getInstance().isStaffRole()) {
                    findViewById(R.id.ll_createCoucon).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_productManager).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.ll_createCoucon).setVisibility(View.GONE);
                    findViewById(R.id.ll_productManager).setVisibility(View.GONE);
                }
            }

        } else if (AppPackageChecker.isWyglPackage()) {
            findViewById(R.id.ll_dzz).setVisibility(View.GONE);
            findViewById(R.id.ll_myscore).setVisibility(View.GONE);
            findViewById(R.id.tv_grade).setVisibility(View.GONE);
            findViewById(R.id.ll_mydaren).setVisibility(View.GONE);
            findViewById(R.id.ll_darenvideo).setVisibility(View.GONE);
            findViewById(R.id.ll_darenarticle).setVisibility(View.GONE);
            findViewById(R.id.ll_daren).setVisibility(View.GONE);

            // In this package every business entry is hidden whether or not the user has a staff
            // role.
            if ("1".equals(UserApp.getInstance().getUserInfo("ISBUSINESS"))) {
                findViewById(R.id.layout_business).setVisibility(View.GONE);
                findViewById(R.id.tv_userscore).setVisibility(View.GONE);

                findViewById(R.id.ll_shopping).setVisibility(View.GONE);
                findViewById(R.id.ll_maillist).setVisibility(View.GONE);

                if (AdminRoleManager.getInstance().isStaffRole()) {
                    findViewById(R.id.ll_createCoucon).setVisibility(View.GONE);
                    findViewById(R.id.ll_productManager).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.ll_createCoucon).setVisibility(View.GONE);
                    findViewById(R.id.ll_productManager).setVisibility(View.GONE);
                }
            }
        } else if (AppPackageChecker.isIsqPackage()) {
            // Unlike the Life branch, this one hides ll_mydaren but shows the other three daren
            // entries.
            findViewById(R.id.ll_dzz).setVisibility(View.GONE);
            findViewById(R.id.ll_myscore).setVisibility(View.GONE);
            findViewById(R.id.tv_grade).setVisibility(View.GONE);
            findViewById(R.id.ll_mydaren).setVisibility(View.GONE);
            findViewById(R.id.ll_darenvideo).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_darenarticle).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_daren).setVisibility(View.VISIBLE);
            if ("1".equals(UserApp.getInstance().getUserInfo("ISBUSINESS"))) {
                findViewById(R.id.layout_business).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_userscore).setVisibility(View.VISIBLE);

                findViewById(R.id.ll_shopping).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_maillist).setVisibility(View.VISIBLE);

                if (AdminRoleManager.getInstance().isStaffRole()) {
                    findViewById(R.id.ll_createCoucon).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_productManager).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.ll_createCoucon).setVisibility(View.GONE);
                    findViewById(R.id.ll_productManager).setVisibility(View.GONE);
                }
            }

        }
    }

    @SuppressLint("NewApi")
    public boolean handleCmd(View v, String cmd) {
        // Logged-out users are sent to the login page. Otherwise each tap builds a new picker,
        // which replaces any earlier one, using the inherited ctDataLoader.
        if (cmd.startsWith("cmd://doChangePortrait/")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "app://login/");
                return true;
            }
            portraitTask = new AvatarPicker(this, ctDataLoader);
            portraitTask.showImageSourceDialog();
            return true;
        } else if (cmd.startsWith("cmd://my_qrcode/")) {
            //我的二维码
            if (!UserApp.getInstance().isLoggedIn()) {
                // Unlike the avatar command, the QR command asks first, and only the positive
                // button opens login.
                AlertDialog dialog = UserApp.createAlertBuilder(this)
                        .setTitle("尚未登录")
                        .setMessage("此功能需要登录后才能使用，请先执行登录操作")
                        .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UserApp.gotoUrlWithContext(LrMeActivity.this, "app://login/");
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create();
                UserApp.showDialog(dialog);
            } else {
                QrCodeDialog qrCodeDialog = new QrCodeDialog(this, R.style.Comm_Dialog_Theme);
                UserApp.showDialog(qrCodeDialog);
            }
            return true;
        }
        // False hands every other command back to the caller.
        return false;
    }

    private void placeholder() {
    }

    /**
     * Fetches fan and follow counts for the current user id without a progress indicator. Errors
     * and cancels are ignored, so the views keep their previous text.
     */
    private void loadFansCount() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataError(String msg) {

            }

            @Override
            public void onDataLoaded(CtDataLoader data) {
                if (data.resultCode.equals("0")) {
                    CtActEnvHelper.setViewValue(LrMeActivity.this, "tv_fans", DataUtils
                            .toStr(data.dataMap.get("粉丝数")));// 将值设置到界面元素中来
                    CtActEnvHelper.setViewValue(LrMeActivity.this, "tv_attention", DataUtils
                            .toStr(data.dataMap.get("关注数")));
                }

            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=711167&itemId=1&addparam_darenid=" + UserApp.getInstance().getUserId();
        loader.init(this, 1);
        loader.showProgress = false;
        loader.cacheExpireTm = 0;
        loader.loadData();
    }



    @Override
    protected void onResume() {
        super.onResume();
        //当值发生变化的时候重新调用请求数据的方法
        refreshUserInfo();

    }

    public void refreshUserInfo() {
        // On an account switch only coupon and product visibility is recomputed, not the whole
        // applyRoleVisibility. Example: business user, staff role, not Wygl: both show; in every
        // other case both are hidden.
        if (lastDarenId != UserApp.getInstance().getUserId()) {
            CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
            lastDarenId = UserApp.getInstance().getUserId();
            if (AppPackageChecker.isGuanjiaPackage()) {
                findViewById(R.id.ll_createCoucon).setVisibility(View.GONE);
                findViewById(R.id.ll_productManager).setVisibility(View.GONE);
            } else if ("1".equals(UserApp.getInstance().getUserInfo("ISBUSINESS"))) {
                if (AdminRoleManager.getInstance().isStaffRole() && !AppPackageChecker.isWyglPackage()) {
                    findViewById(R.id.ll_createCoucon).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_productManager).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.ll_createCoucon).setVisibility(View.GONE);
                    findViewById(R.id.ll_productManager).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.ll_createCoucon).setVisibility(View.GONE);
                findViewById(R.id.ll_productManager).setVisibility(View.GONE);
            }
            //管家才能有的方法
            if (AppPackageChecker.isGuanjiaPackage()) {
                loadScore();
            }
        }
        // A change in the user-info string also rebuilds the ct UI, even if the user id is the
        // same.
        if (!lastUserInfo.equals("" + UserApp.getInstance().getCityInfoObject("USERINFO"))) {
            CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
            lastUserInfo = "" + UserApp.getInstance().getCityInfoObject("USERINFO");
        }
        //已登录时加载粉丝数与关注数，未登录时显示占位
        if(UserApp.getInstance().isLoggedIn()) {
            // Counts are fetched again on every resume while logged in.
            loadFansCount();
        } else {
            CtActEnvHelper.setViewValue(LrMeActivity.this, "tv_fans", "--");
            CtActEnvHelper.setViewValue(LrMeActivity.this, "tv_attention", "--");
        }
    }

    /**
     * Shared listener for the ct UI rebuilds on resume and on broadcast; it forwards to handleCmd.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View v, String cmd) {
            return handleCmd(v, cmd);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on only after an avatar picker has been created.
        if (portraitTask != null)
            portraitTask.onActivityResult(requestCode, resultCode, data);
    }




    public void registerTxReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CHANGETX");
        // Registered for the "CHANGETX" action only.
        registerReceiver(changeTxReceiver, intentFilter);
    }

    private BroadcastReceiver changeTxReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds the ct UI so the views pick up the change.
            if (intent.getAction().equals("CHANGETX")) {
                CtActEnvHelper.createCtTagUI(LrMeActivity.this, null, urlExecListener);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered and the stack entry removed in the same callback that ends
        // the activity.
        unregisterReceiver(changeTxReceiver);
        ActivityStack.getInstance().removeActivity(this);
    }
}
