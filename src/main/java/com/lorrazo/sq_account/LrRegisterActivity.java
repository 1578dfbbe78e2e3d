/*
 * Runs a two-step phone registration screen on top of RegisterActivity. A text watcher on the
 * phone field enables the send-code button. sendVerifyCode requests an SMS code and, on success,
 * starts a one-second countdown. The watcher and the countdown share the codeSending and countdown
 * fields. The "next" command validates input and switches from the step1 layout to step2.
 * submitRegister posts the password to the URL built by getRegisterUrl. On success,
 * finishWithCredentials returns the phone and password to the caller as an activity result.
 */
package com.lorrazo.sq_account;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.account.RegisterActivity;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.wisq_account.R;

import java.util.HashMap;
import java.util.Map;

public class LrRegisterActivity extends RegisterActivity {
    public static Class<?> activityClass = RegisterActivity.class;
    /**
     * Read by initView each time the screen is created, so changing this static before launch
     * changes which layout is inflated.
     */
    public static int layoutRes = R.layout.act_register;
    /**
     * Copied into the inherited viewCreated field in initView, as regResultCode is into
     * listAdapter.
     */
    public static int regRequestCode = 10038;
    public static int regResultCode = 10037;

    public EditText inviteCode;

    private EditText phoneEdit, passwordEdit, confirmPasswordEdit;
    private TextView sendCodeButton;
    /**
     * True from a successful code send until the countdown ends; while true, the phone watcher
     * leaves the button alone.
     */
    private boolean codeSending;
    /**
     * Seconds left before a resend; decremented once per tick and reset to 60 when the countdown
     * finishes.
     */
    private int countdown = 60;


    private boolean ready = true;

    @Override
    protected void initView() {
        // Must come first, because every findViewById below depends on the inflated layout.
        this.setContentView(layoutRes);
        CtActEnvHelper.setViewValue(this, "middle_title", "注册");
        viewCreated = regRequestCode;
        listAdapter = regResultCode;
        inviteCode = (EditText) findViewById(R.id.invite_code);
        // Hiding only affects the view; getRegisterUrl still reads this field's trimmed text,
        // which is normally empty when the field is hidden.
        if (AppPackageChecker.isGuanjiaPackage()) {
            inviteCode.setVisibility(android.view.View.GONE);
        } else {
            inviteCode.setVisibility(android.view.View.VISIBLE);
        }
        passwordEdit = (EditText) findViewById(R.id.password);
        confirmPasswordEdit = (EditText) findViewById(R.id.password2);


        sendCodeButton = (TextView) findViewById(R.id.sendyzm);
        // The button starts gray and unclickable until the phone field holds text.
        sendCodeButton.setBackgroundResource(R.drawable.btn_bg_gray);
        sendCodeButton.setClickable(false);
        sendCodeButton.setText("获取验证码");

        phoneEdit = (EditText) findViewById(R.id.phone);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // While the countdown runs the button state is left alone
                if (codeSending) {
                    return;
                }
                // Any non-empty text enables the button, with no format check; a lone space
                // enables it, but sendVerifyCode then rejects it after trimming.
                if (!TextUtils.isEmpty(phoneEdit.getText().toString())) {
                    sendCodeButton.setBackgroundResource(R.drawable.btn_bg_red);
                    sendCodeButton.setTextColor(getResources().getColor(R.color.lr_red));
                    sendCodeButton.setText("发送验证码");
                    sendCodeButton.setClickable(true);
                } else {
                    sendCodeButton.setBackgroundResource(R.drawable.btn_bg_gray);
                    sendCodeButton.setTextColor(getResources().getColor(R.color.lr_grayD2));
                    sendCodeButton.setClickable(false);
                    sendCodeButton.setText("获取验证码");
                }
            }
        });

    }

    @Override
    public boolean doExecUrl(Activity parentView, View currentView, String urlExec) {
        // Commands match by prefix, so anything after the command path is ignored; unmatched URLs
        // fall through to the superclass.
        if (urlExec.startsWith("cmd://finishReg/")) {
            submitRegister();
            return true;
        } else if (urlExec.startsWith("cmd://sendCode/")) {
            // Hides the keyboard before the request starts.
            UserApp.gotoUrl(this, currentView, "cmd://hidekb/");
            sendVerifyCode();
            return true;
        }else if (urlExec.startsWith("cmd://next/")) {
            // Invalid input keeps step1 showing but still reports the command as handled.
            if (!validateInput()) {
                return true;
            }
            CtActEnvHelper.ShowOrHideViewById(this, null, "step1", 0);
            CtActEnvHelper.ShowOrHideViewById(this, null, "step2", 1);
            return true;
        } else if (urlExec.startsWith("cmd://return/")) {
            // Back goes from step2 to step1 and is consumed; on step1 it returns false without
            // delegating to the superclass.
            LinearLayout step2 = (LinearLayout) findViewById(R.id.step2);
            if (step2.getVisibility() == View.VISIBLE) {
                CtActEnvHelper.ShowOrHideViewById(this, null, "step1", 1);
                CtActEnvHelper.ShowOrHideViewById(this, null, "step2", 2);
                return true;
            } else {
                return false;
            }
        }
        return super.doExecUrl(parentView, currentView, urlExec);
    }

    @Override
    protected String getSendCodeUrl() {
        String tel = CtActEnvHelper.getCtViewValue(this, "phone");
        // The phone value is URL-encoded. An empty phone still yields a valid URL, but
        // sendVerifyCode checks for blank before using it.
        return UserApp.getCurrentBaseUrl() + "wisq_apidata.nx?api_act=user/code&type=register&tel=" + NetUtil.urlEncode(tel);
    }

    // Ticks the resend countdown once per second and restores the button when it ends
    private void scheduleCountdown() {
        // Stops the tick chain once the activity is finishing, so no more ticks are posted after
        // the screen closes.
        if (sendCodeButton == null || isFinishing()) {
            return;
        } else {
            // Each tick shows the current value and then decrements it. After a successful send
            // shows 60, ticks show 59, 58 and so on. The tick that shows 1 leaves countdown at 0,
            // so it restores the button in the same run, about 59 seconds after the send.
            sendCodeButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendCodeButton.setText("重新发送(" + countdown-- + ")");
                    if (countdown > 0) {
                        scheduleCountdown();
                    } else {
                        if (!TextUtils.isEmpty(phoneEdit.getText().toString())) {
                            sendCodeButton.setBackgroundResource(R.drawable.btn_bg_red);
                            sendCodeButton.setTextColor(getResources().getColor(R.color.lr_red));
                            sendCodeButton.setText("发送验证码");
                            sendCodeButton.setClickable(true);
                        } else {
                            sendCodeButton.setBackgroundResource(R.drawable.btn_bg_gray);
                            sendCodeButton.setTextColor(getResources().getColor(R.color.lr_grayD2));
                            sendCodeButton.setClickable(false);
                            sendCodeButton.setText("获取验证码");
                        }
                        // Resets the counter so the next send starts from 60. Clearing codeSending
                        // hands button control back to the phone watcher.
                        countdown = 60;
                        codeSending = false;
                        sendCodeButton.setClickable(!TextUtils.isEmpty(phoneEdit.getText().toString()));
                    }
                }
            }, 1000);
        }
    }

    @Override
    protected void sendVerifyCode() {
        // The loader is set up before the permission check; if isRequestAllowed refuses, it is
        // dropped without loadData being called.
        CtUrlDataLoader urlLoader = new CtUrlDataLoader();
        urlLoader.init(this, 1);
        urlLoader.showProgress = true;
        if (!isRequestAllowed()) {
            return;
        }

        String tel = CtActEnvHelper.getCtViewValue(this, "phone");
        // A missing number or one made only of spaces is rejected before any request.
        if (tel == null || tel.trim().length() == 0) {
            showMessage("请输入手机号");
            return;
        }
        urlLoader.custDataUrl = getSendCodeUrl();
        urlLoader.needVerifyCode = true;
        urlLoader.cacheExpireTm = 0;
        urlLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataCanceled() {
                showMessage("操作中止");
            }

            @Override
            public void onDataError(String error) {
                showMessage(error);
            }

            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                // With no current data map, nothing is shown and the button stays as it was.
                if (dataLoader.getCurrentDataMap() == null) return;
                // A missing status counts as an error. The comparison is case-insensitive, so
                // "ERROR" matches as well.
                String status = (String) dataLoader.dataMap.get("status");
                if (status == null || status.toLowerCase().equals("error")) {
                    // A missing or non-numeric code becomes 0 and falls to the generic branch.
                    // That branch shows the server message, or "null" when there is none.
                    int errCode = DataUtils.toInt(dataLoader.dataMap.get("code"), 0);
                    if (errCode == 90101) {
                        showMessage("获取验证码失败，该手机号码已被注册");
                    } else if (errCode == 90105) {
                        showMessage("获取验证码过于频繁，请稍后重试");
                    } else {
                        showMessage("" + dataLoader.dataMap.get("message"));
                    }
                } else {
                    // Success disables the button and shows 60 (countdown becomes 59) before the
                    // first delayed tick is scheduled.
                    sendCodeButton.setBackgroundResource(R.drawable.btn_bg_gray);
                    sendCodeButton.setTextColor(getResources().getColor(R.color.lr_grayD2));
                    sendCodeButton.setText("重新发送(" + countdown-- + ")");
                    sendCodeButton.setClickable(false);
                    codeSending =true;
                    scheduleCountdown();
                    showMessage("验证码短信已发送给该手机号码");
                }
            }

            @Override
            public void afterFetchData() {

            }
        });
        urlLoader.loadData();
    }

    @Override
    protected void showPopup(Map<String, Object> context) {
        String msgPopup = (String) context.get("CTMESSAGE_POPUP");
        // A non-empty popup message is both toasted and written into the yzm_msg view.
        if (msgPopup != null && msgPopup.length() > 0) {
            showMessage(msgPopup);
            CtActEnvHelper.setViewValue(this, "yzm_msg", msgPopup);
        }
    }

    @Override
    protected void submitRegister() {
        CtUrlDataLoader urlLoader = new CtUrlDataLoader();
        urlLoader.init(this, 1);
        urlLoader.showProgress = true;
        if (!isRequestAllowed()) {
            return;
        }
        // The inherited validateInput runs before the password checks below, which add
        // empty-password and mismatch rules.
        if (!validateInput()) {
            return;
        }
        String tel = CtActEnvHelper.getCtViewValue(this, "phone");
        String pwd = CtActEnvHelper.getCtViewValue(this, "password");
        String pwd2 = CtActEnvHelper.getCtViewValue(this, "password2");
        if (pwd == null || pwd.length() == 0) {
            showMessage("请输入密码");
            return;
        }
        // Passwords are compared exactly, with no trimming; a null confirmation counts as a
        // mismatch.
        if (pwd2 == null || !pwd.equals(pwd2)) {
            showMessage("两次输入的密码不一样，请确认");
            return;
        }
        urlLoader.custDataUrl = getRegisterUrl();
        // Only the password goes in the POST body; phone, code, invite code and community id
        // travel in the query string from getRegisterUrl.
        urlLoader.postParams = new HashMap<String, Object>();
        urlLoader.postParams.put("password", pwd);
        urlLoader.needVerifyCode = true;
        urlLoader.cacheExpireTm = 0;
        // Final copies let the anonymous callback below pass them to finishWithCredentials.
        final String tel1 = tel;
        final String pwd1 = pwd;
        urlLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataCanceled() {
                showMessage("操作中止");
            }

            @Override
            public void onDataError(String error) {
                showMessage(error);
            }

            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                String status = (String) dataLoader.dataMap.get("status");
                // Codes 90102, 90103, 90104 and 1001 get fixed messages; any other error shows the
                // server message after a prefix.
                if (status == null || status.toLowerCase().equals("error")) {
                    int errCode = DataUtils.toInt(dataLoader.dataMap.get("code"), 0);
                    if (errCode == 90102) {
                        showMessage("该手机号码尚未注册，请检查手机号码");
                    } else if (errCode == 90103) {
                        showMessage("验证码过期或不存在");
                    } else if (errCode == 90104) {
                        showMessage("错误的验证码");
                    } else if (errCode == 1001) {
                        showMessage("提交失败，请检查输入的信息");
                    } else {
                        showMessage("错误：" + dataLoader.dataMap.get("message"));
                    }
                } else {
                    // The phone number is passed on as the username.
                    finishWithCredentials(tel1, pwd1);
                }
            }

            @Override
            public void afterFetchData() {

            }
        });
        urlLoader.loadData();
    }

    @Override
    protected String getRegisterUrl() {
        String tel = CtActEnvHelper.getCtViewValue(this, "phone");
        String yzm = CtActEnvHelper.getCtViewValue(this, "yzm");
        // Community id falls back to "1" when no organisation is stored
        String sq_id = "1";
        // The phone number is sent as both tel and nickname; the invite code is trimmed before
        // encoding.
        String url = UserApp.getCurrentBaseUrl() + "wisq_apidata.nx?api_act=user/register"
                + "&tel=" + NetUtil.urlEncode(tel)
                + "&code=" + NetUtil.urlEncode(yzm)
                + "&nickname=" + NetUtil.urlEncode(tel)
                + "&invitationCode=" + NetUtil.urlEncode(inviteCode.getText().toString().trim())
                + "&community_id=" ;
        Map org = OrgStore.getOrgInfo(this);
        // The stored sqId replaces the default only when both the map and the entry are non-null;
        // the value is cast straight to String.
        if (org != null && org.get("sqId") != null) {
            sq_id = (String) org.get("sqId");

        }
        url = url + sq_id;

        // The tk timestamp makes each register URL unique per millisecond.
        url += "&tk=" + System.currentTimeMillis();
        return url;
    }

    @Override
    protected void finishWithCredentials(String username, String pwd) {
        showMessage("操作执行成功，请重新登录");
        // A missing returnurl extra is passed back as an empty string rather than null.
        String returnUrl = getIntent().getStringExtra("returnurl");
        if (returnUrl == null) returnUrl = "";
        Intent intent = new Intent();
        intent.putExtra("username", username);
        intent.putExtra("password", pwd);
        intent.putExtra("returnurl", returnUrl);
        // The caller receives username, password and returnurl with RESULT_OK; the toast is shown
        // before the activity finishes.
        setResult(RESULT_OK, intent);
        finish();
    }
}
