/*
 * Screen for writing a reply to a mailbox letter, built on the SqCommonSeekActivity hooks it
 * overrides. initExtra reads the letter's PID and mailboxType from the intent and hides the
 * address, name and phone inputs. mailboxType picks the save endpoint, buildPostParams supplies
 * the form, and onSubmitResult handles the save response. When the checkbox is ticked, a
 * successful save is followed by a second request through submitStatus, and the screen closes only
 * once that request also succeeds.
 */
package com.lorrazo.sq_life.mailbox;

import android.view.View;
import android.widget.CheckBox;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.common.SqCommonSeekActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

//写评论
public class SqReplyMailboxActivity extends SqCommonSeekActivity {


    private String pid = "";
    private CheckBox checkBox;
    private String mailboxType = "";

    @Override
    public void initExtra() {
        CtActEnvHelper.setViewValue(this, "middle_title", "输入回复内容");
        pid = getIntent().getStringExtra("PID");
        mailboxType = getIntent().getStringExtra("mailboxType");
        addressLayout.setVisibility(View.GONE);
        nameInput.setVisibility(View.GONE);
        phoneInput.setVisibility(View.GONE);
        checkBox = findViewById(R.id.checkBox);
        // Only users with the secretary or property role see the checkbox that adds the status
        // step after saving.
        if (AdminRoleManager.getInstance().isSecretary() || AdminRoleManager.getInstance().isProperty()) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }
    }

    @Override
    public String getCustomDataUrl() {
        // Types "1", "2" and "3" each map to a different cvId on the same NewAndSave endpoint; any
        // other value yields null.
        if (mailboxType.equals("1")) {
            return UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=13281";
        } else if (mailboxType.equals("2")) {
            return UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=13282";
        } else if (mailboxType.equals("3")) {
            return UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=711078";
        }
        return null;
    }

    @Override
    public Map<String, Object> buildPostParams() {
        Map<String, Object> reMap = new HashMap<>();
        reMap.put("main.作者名称", UserApp.getInstance().getRealName());
        reMap.put("main.内容", contentInput.getText().toString());
        reMap.put("main.扩展属性", UserApp.getInstance().getPhoneNum());
        // The timestamp puts 年, 月 and 日 after the year, month and day and uses a 24-hour clock, in
        // the device's default locale and time zone.
        reMap.put("main.活动时间", new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date(System.currentTimeMillis())));
        reMap.put("main.用户编号", UserApp.getInstance().getUserId());
        reMap.put("main.CREATOR", UserApp.getInstance().getUserId());
        reMap.put("addparam_ATTSESSIONID", sessionId);
        reMap.put("addparam_userId", UserApp.getInstance().getUserId());
        reMap.put("addparam_QID", OrgStore.getCurSqPId());
        reMap.put("addparam_SQID", OrgStore.getCurOrgId());
        // Links the reply to the letter whose PID came in the intent.
        reMap.put("main.PID", pid);
        return reMap;
    }

    @Override
    public void onSubmitResult(CtDataLoader dataLoader) {
        // A resultCode of "0" is treated as success; any other code shows the failure toast and
        // keeps the screen open for another try.
        if (dataLoader.resultCode.equals("0")) {
            if (checkBox.isChecked()) {
                // In this branch, success is reported only after the status request also returns
                // "0".
                submitStatus("2");
            } else {
                UserApp.showShortToast(this, "回复成功!");
                setResult(RESULT_OK);
                finish();
            }
        } else {
            UserApp.showShortToast(this, "回复失败!");
        }
    }

    private void submitStatus(String status) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataLoaded(CtDataLoader dataLoader1) {
                // A result other than "0" ends silently with the screen still open; transport
                // errors go to the dialog in onDataError instead.
                if (dataLoader1.resultCode.equals("0")) {
                    UserApp.showShortToast(SqReplyMailboxActivity.this, "回复成功!");
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showDialogMessage(SqReplyMailboxActivity.this, "出错", errMsg);
            }

            @Override
            public void onDataCanceled() {

            }
        });
        dataLoader.showProgress = true;
        // Sends the same pid with the given status as URL parameters.
        dataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&itemId=1&cvId=13442&addparam_id=" + pid + "&addparam_status=" + status;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

}
