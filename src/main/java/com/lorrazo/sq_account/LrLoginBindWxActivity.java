/*
 * Runs an SMS-verified phone bind screen. Two text watchers keep phoneNumber and checkCode in step
 * with the inputs and turn the send and submit buttons on or off. The ct tag framework sends
 * button commands to handleCtUrl, which either requests a code and starts a 60-second countdown,
 * or submits the bind. Submit stays disabled until the typed phone equals boundPhone, the number a
 * code was last requested for, so a code must be requested first. A successful bind merges the
 * intent's accountMap with the server reply and hands it back to the caller.
 */
package com.lorrazo.sq_account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.wisq_account.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets a user link the account passed in the "accountMap" extra to a phone number verified by SMS
 * code. On success it returns the merged data as "bindResult" with RESULT_OK. Without accountMap
 * (act://bindPhone/) it binds the logged-in user's phone, then opens the "returnurl" extra.
 */
public class LrLoginBindWxActivity extends Activity {

    /**
     * View references looked up once in onCreate; the watchers, command handler and countdown all
     * change these same buttons.
     */
    EditText phoneEdit;
    EditText checkCodeEdit;
    Button checkCodeButton;
    private Button registButton;

    /**
     * Updated on every edit by the watchers. The phone is kept untrimmed and the code trimmed, so
     * a trailing space in the phone fails both isValidPhone and the boundPhone match.
     */
    String phoneNumber = "";
    String checkCode = "";
    /**
     * Set as soon as a send is attempted, before the server answers. Editing the phone afterwards
     * disables submit until the number matches again.
     */
    private String boundPhone = ""; // 记录已发送验证码的手机号
    /**
     * Counts down once per second from 60 and is reset to 60 when it reaches zero.
     */
    private int countdown = 60; // 倒计时
    /**
     * Created with the activity, so its ticks run on the main thread and may touch views directly.
     */
    private final Handler countdownHandler = new Handler();
    /**
     * True from the send tap until the countdown ends. While it is set, the phone watcher leaves
     * the send button alone, so typing a valid number cannot re-enable it early.
     */
    boolean codeSending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bindwx);

        phoneEdit = (EditText) findViewById(R.id.et_phonenumber);
        checkCodeEdit = (EditText) findViewById(R.id.et_checkcode);
        checkCodeButton = (Button) findViewById(R.id.bt_checkcode);
        registButton = (Button) findViewById(R.id.bt_regist);

        initTextWatchers();

        // 初始化 ct 标签框架
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity activity, View view, String cmd) {
                // Returns handleCtUrl's answer; false means neither known command prefix matched.
                return handleCtUrl(activity, view, cmd);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops any pending countdown tick so it cannot update the button after the activity is
        // gone.
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 初始化文本监听器
     */
    private void initTextWatchers() {
        phoneEdit.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Submit readiness is rechecked before the codeSending guard, so it tracks phone
                // edits even during a countdown.
                phoneNumber = phoneEdit.getText().toString();
                updateRegistButton();

                if (codeSending)
                    return;

                // Example: "13812345678" turns the button red with the send label; "1381234" greys
                // it out and disables it.
                if (!TextUtils.isEmpty(phoneNumber) && isValidPhone(phoneNumber)) {
                    checkCodeButton.setEnabled(true);
                    checkCodeButton.setBackgroundResource(R.drawable.btn_bg_red);
                    checkCodeButton.setTextColor(getResources().getColor(R.color.lr_red));
                    checkCodeButton.setText("发送验证码");
                } else {
                    checkCodeButton.setEnabled(false);
                    checkCodeButton.setBackgroundResource(R.drawable.btn_bg_gray);
                    checkCodeButton.setTextColor(getResources().getColor(R.color.lr_grayD3));
                    checkCodeButton.setText("获取验证码");
                }
            }
        });

        checkCodeEdit.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // The code is trimmed, so "  1234 " counts as filled; whitespace alone leaves it
                // empty and submit disabled.
                checkCode = checkCodeEdit.getText().toString().trim();
                updateRegistButton();
            }
        });
    }

    /**
     * 处理 ct 视图标签下的 cmd 命令
     */
    public boolean handleCtUrl(Activity activity, View v, String cmd) {
        // The button is locked before the request goes out. The countdown starts unconditionally,
        // even if sendCheckCode returns early.
        if (cmd.startsWith("cmd://getCheckCode/")) {
            codeSending = true;
            checkCodeButton.setBackgroundResource(R.drawable.btn_bg_gray);
            checkCodeButton.setTextColor(getResources().getColor(R.color.lr_grayD3));
            checkCodeButton.setEnabled(false);
            sendCheckCode();
            startCountdown();
            return true;
        }
        if (cmd.startsWith("cmd://doBindWx/")) {
            submitBind();
            return true;
        }
        return false;
    }

    /**
     * 显示 Toast 消息
     */
    protected void showToast(String msg) {
        // Null or empty messages are dropped, so server callbacks can pass their text through
        // without checking it.
        if(msg==null || msg.length()<=0)return;
        UserApp.showShortToast(this, msg);
    }

    /**
     * 发送验证码：从 ct 视图读取手机号，调用接口 cvId=10522&itemId=1
     */
    private void sendCheckCode() {
        // The number is read from the ct view here, not from the phoneNumber field.
        String phone = CtActEnvHelper.getCtViewValue(this, "et_phonenumber");
        if (phone == null || phone.trim().length() == 0) {
            UserApp.showShortToast("请输入手机号");
            return;
        }
        // Query values are URL-encoded before they are appended to the shared prefix.
        String url = UserApp.getCvUrlPrefix() + "&cvId=10522&itemId=1"
                + "&phone=" + NetUtil.urlEncode(phone)
                + "&appType=" + NetUtil.urlEncode(UserApp.getAppType())
                + "&devId=" + NetUtil.urlEncode(UserApp.getInstance().getDeviceId2())
                + "&curVer=" + NetUtil.urlEncode(UserApp.getAppVersion());
        // 记录当前已发送验证码的手机号，用于后续 updateRegistButton 判断
        boundPhone = phone;
        // A fresh loader is built for each request, bound to this activity, with a progress
        // indicator.
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.init(this, 1);
        loader.showProgress = true;
        loader.custDataUrl = url;
        loader.needVerifyCode = true;
        loader.cacheExpireTm = 0;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataCanceled() {
               showToast("操作中止");
            }

            @Override
            public void onDataError(String msg) {
               showToast(msg);
            }

            @Override
            public void onDataLoaded(CtDataLoader data) {
                // A missing current data map ends the callback silently, with no toast.
                if (data.getCurrentDataMap() == null)
                    return;
                // A non-empty errorMsg is shown both as a toast and in tv_link_tip. Any other
                // reply counts as a successful send.
                String errMsg = (String) data.dataMap.get("errorMsg");
                if (errMsg != null && errMsg.length() > 0) {
                   showToast(errMsg);
                   CtActEnvHelper.setViewValue(LrLoginBindWxActivity.this, "tv_link_tip", errMsg);
                } else {
                    showToast("短信验证码已经发送请查收");
                }
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.loadData();
    }

    /**
     * 提交绑定：从 ct 视图读取手机号、验证码，调用接口 cvId=10521&itemId=1
     * 参数：wxopenid（openid）、wxacctoken（access_token）
     */
    private void submitBind() {
        // Both values are read from the ct views, and each empty check stops the submit with its
        // own toast.
        String phone = CtActEnvHelper.getCtViewValue(this, "et_phonenumber");
        if (phone == null || phone.trim().length() == 0) {
            UserApp.showShortToast("请输入手机号");
            return;
        }
        String vercode = CtActEnvHelper.getCtViewValue(this, "et_checkcode");
        if (vercode == null || vercode.trim().length() == 0) {
            UserApp.showShortToast("请输入短信验证码");
            return;
        }

        // The submit button's background changes as the request starts; nothing in this method
        // resets it.
        registButton.setBackgroundResource(R.drawable.regist_bt_02);

        // 从 Intent 的 accountMap 中取 openid 与 access_token
        Map<String, Object> accountMap = DataUtils.toMap(getIntent().getSerializableExtra("accountMap"));
        // The empty map lets the two lookups below run without a null check.
        if (accountMap == null) accountMap = new HashMap<String, Object>(); // act://bindPhone/: no sign-in account
        String wxOpenId = DataUtils.toStr(accountMap.get("openid"));
        String wxAccessToken = DataUtils.toStr(accountMap.get("access_token"));

        // The openid and access token from accountMap are sent as wxopenid and wxacctoken,
        // alongside the phone and code.
        String url = UserApp.getCvUrlPrefix() + "&cvId=10521&itemId=1"
                + "&phone=" + NetUtil.urlEncode(phone)
                + "&vercode=" + NetUtil.urlEncode(vercode)
                + "&wxopenid=" + NetUtil.urlEncode(wxOpenId)
                + "&wxacctoken=" + NetUtil.urlEncode(wxAccessToken)
                + "&appType=" + NetUtil.urlEncode(UserApp.getAppType())
                + "&devId=" + NetUtil.urlEncode(UserApp.getInstance().getDeviceId2())
                + "&curVer=" + NetUtil.urlEncode(UserApp.getAppVersion());

        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.init(this, 1);
        loader.showProgress = true;
        loader.custDataUrl = url;
        loader.needVerifyCode = true;
        loader.cacheExpireTm = 0;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataCanceled() {
               showToast("操作中止");
            }

            @Override
            public void onDataError(String msg) {
               showToast(msg);
            }

            @Override
            public void onDataLoaded(CtDataLoader data) {
                // resultCode 0 means success and goes to handleBindResult. Any other code shows
                // the server's errorMsg.
                if (DataUtils.toInt(data.resultCode) == 0) {
                    handleBindResult(data.dataMap);
                } else {
                    // A null or empty errorMsg becomes "未知错误", so the toast always has a reason.
                    String errorMsg = DataUtils.toStr(data.dataMap.get("errorMsg"));
                    if (errorMsg == null || errorMsg.length() == 0)
                        errorMsg = "未知错误";
                    showToast("绑定失败：" + errorMsg);
                }
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.loadData();
    }

    /**
     * 处理绑定成功后的返回数据：合并后的数据以 bindResult 放入 result intent，
     * setResult(Activity.RESULT_OK) 并 finish()
     */
    protected void handleBindResult(Map<String,Object> data) {
        // 合并原 accountMap 与服务端返回的数据，需包含 account
        Map<String, Object> accountMap = DataUtils.toMap(getIntent().getSerializableExtra("accountMap"));
        // Server data is put in after accountMap, so the server wins on shared keys. Example:
        // accountMap {openid:"o1", account:""} plus reply {account:"u1"} gives account "u1".
        HashMap<String, Object> resultMap = new HashMap<>();
        if (accountMap != null) resultMap.putAll(accountMap);
        resultMap.putAll(data);
        String account = DataUtils.toStr(resultMap.get("account"));
        // With no account the screen stays open and no result is set, so the user can retry.
        if (account == null || account.length() == 0) {
            showToast("绑定失败：服务端未返回帐号信息");
            return;
        }
        showToast("绑定成功");
        if (accountMap == null) {
            // act://bindPhone/ bound the logged-in user's phone: the app keeps it, and the URL that
            // waited for it (returnurl) goes on.
            UserApp.getInstance().getUserInfoMap().put("PHONENUM", CtActEnvHelper.getCtViewValue(this, "et_phonenumber"));
            UserApp.getInstance().saveUserInfo();
        }
        Intent i = new Intent();
        i.putExtra("bindResult", resultMap);
        setResult(Activity.RESULT_OK, i);
        // finish() only schedules the close, so this activity can still serve as the context for
        // gotoUrl below.
        finish();
        String returnUrl = getIntent().getStringExtra("returnurl");
        if (returnUrl != null && returnUrl.length() > 0) UserApp.gotoUrl(this, null, returnUrl);
    }

    // 手机号校验
    final boolean isValidPhone(String phone) {
         // The pattern is a 1, then one digit in 3–8, then exactly nine digits, and the
         // whole string must match. "13812345678" passes. The 12-digit "133123456789" does not.
         return phone.matches("^[1][3-8]\\d{9}");
    }

    // 更新注册按钮状态
    final void updateRegistButton() {
        // All three conditions must hold. Example: phone "13812345678", boundPhone "13812345678",
        // code "1234" enables submit; changing the phone to "13812345679" disables it.
        if (phoneNumber.length() > 0 && boundPhone.equals(phoneNumber) && checkCode.length() > 0) {
            registButton.setEnabled(true);
            registButton.setBackgroundResource(R.drawable.regist_bt_03);
        } else {
            registButton.setEnabled(false);
            registButton.setBackgroundResource(R.drawable.regist_bt_01);
        }
    }

    // 验证码倒计时
    private void startCountdown() {
        // Each tick reposts itself one second later on the main thread's Looper. The first
        // text, "60秒后重发", appears one second after the tap. On the 60th tick, "1秒后重发" is
        // overwritten at once by the reset below.
        countdownHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The post-decrement shows the current value and then lowers it, so the first tick
                // shows 60 and leaves 59.
                checkCodeButton.setText((countdown--) + "秒后重发");
                if (countdown > 0) {
                    startCountdown();
                } else {
                    // Validity is rechecked against the current phone, since the user may have
                    // edited it during the countdown.
                    boolean valid = !TextUtils.isEmpty(phoneNumber) && isValidPhone(phoneNumber);
                    checkCodeButton.setBackgroundResource(valid ? R.drawable.btn_bg_red : R.drawable.btn_bg_gray);
                    checkCodeButton.setTextColor(getResources().getColor(valid ? R.color.lr_red : R.color.lr_grayD3));
                    checkCodeButton.setText(valid ? "发送验证码" : "获取验证码");
                    checkCodeButton.setEnabled(valid);
                    countdown = 60;
                    codeSending = false;
                }
            }
        }, 1000);
    }

    /**
     * TextWatcher 适配抽象类
     */
    abstract class TextWatcherAdapter implements TextWatcher {
        /**
         * The two empty callbacks let the anonymous watchers above override only afterTextChanged.
         */
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
    }
}
