/*
 * Loads the appointment by appointId and takes its itemList map. It adds state_text, rebinds the
 * layout, and while state is 0 shows cancel to non-staff and reply to staff. Commands go through
 * handleUrl. Cancel asks for confirmation, sends state 2 and finishes with RESULT_OK on result
 * "0". Reply opens the admin reply screen with request code 1; a RESULT_OK answer marks this
 * screen's result OK and reloads it.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_life.R;

import java.util.Map;

/**
 * One appointment: what, where, when, who booked it, its state and the staff reply. While it is
 * 预约中 (state 0) the resident may cancel it and committee staff may reply to it; either ends
 * with RESULT_OK. The "appointid" extra comes as an int or a String.
 */
public class SqAppointDetailActivity extends Activity {
    /**
     * Kept as a String whichever type the extra had, so it can be appended to URLs and passed on
     * unchanged.
     */
    private String appointId;

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            return handleUrl(url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_appoint_detail);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        CtActEnvHelper.setViewValue(this, "middle_title", "预约详情");
        // Bundle.get reads the raw extra, so both an Integer and a String are accepted; with no
        // extras, null goes to DataUtils.toStr.
        Object id = getIntent().getExtras() == null ? null : getIntent().getExtras().get("appointid");
        appointId = DataUtils.toStr(id);
        loadDetail();
    }

    private void loadDetail() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            public void onDataLoaded(CtDataLoader ldr) {
                // Binds only when itemList is a map; any other shape leaves the first empty bind
                // on screen.
                if (ldr.dataMap != null && ldr.dataMap.get("itemList") instanceof Map)
                    bindDetail(DataUtils.toMap(ldr.dataMap.get("itemList")));
            }

            public void onDataError(String err) {
                UserApp.showDialogMessage(SqAppointDetailActivity.this, "错误", err);
            }

            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
            }

            public void afterFetchData() {
            }
        });
        loader.showProgress = true;
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "sqgj_committee.nx?api_act=appoint/appointDetail&appointid=" + appointId;
        loader.cacheExpireTm = 0;
        loader.init(this, 1);
        loader.loadData();
    }

    protected void bindDetail(Map<String, Object> detail) {
        // A missing or unreadable state becomes -1.
        int state = DataUtils.toInt(detail.get("state"), -1);
        // Example: 0 gives 预约中, 1 gives 已完结, and 2, -1 or any other value gives 已取消.
        detail.put("state_text", state == 0 ? "预约中" : state == 1 ? "已完结" : "已取消");
        CtActEnvHelper.createCtTagUI(this, detail, urlExecListener);
        // Either committee role counts as staff.
        boolean staff = AdminRoleManager.getInstance().isCommittee() || AdminRoleManager.getInstance().isCommitteeStaff();
        // The two buttons exclude each other, and both stay hidden unless state is 0.
        findViewById(R.id.btn_cancel).setVisibility(state == 0 && !staff ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_reply).setVisibility(state == 0 && staff ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true for the cancel and reply commands; any other URL returns false.
     */
    protected boolean handleUrl(String url) {
        if (url.startsWith("cmd://cancel/")) {
            // Cancelling runs only after 确定 is pressed; 取消 just closes the dialog.
            UserApp.showDialog(UserApp.createAlertBuilder(this).setTitle("提示").setMessage("确定取消预约？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cancelAppoint();
                        }
                    }).setNegativeButton("取消", null).create());
            return true;
        } else if (url.startsWith("cmd://reply/")) {
            // Passes the same appointId string on; request code 1 is the one onActivityResult
            // checks.
            startActivityForResult(new Intent(this, SqGjAdminReplyAppointActivity.class).putExtra("appointid", appointId), 1);
            return true;
        }
        return false;
    }

    private void cancelAppoint() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            public void onDataLoaded(CtDataLoader ldr) {
                if ("0".equals(ldr.resultCode)) {
                    UserApp.showShortToast("已取消预约");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    UserApp.showDialogMessage(SqAppointDetailActivity.this, "错误", "取消预约失败");
                }
            }

            public void onDataError(String err) {
                UserApp.showDialogMessage(SqAppointDetailActivity.this, "错误", err);
            }

            public void onDataCanceled() {
            }

            public void afterFetchData() {
            }
        });
        loader.showProgress = true;
        // Sends state=2, a state that bindDetail shows as 已取消.
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "sqgj_committee.nx?api_act=appoint/cancel&itemId=" + appointId
                + "&userId=" + UserApp.getInstance().getUserId() + "&state=2";
        loader.cacheExpireTm = 0;
        loader.init(this, 1);
        loader.loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // RESULT_OK is set before reloading, so the caller learns the appointment changed even
            // though this screen stays open.
            setResult(RESULT_OK);
            loadDetail();
        }
    }
}
