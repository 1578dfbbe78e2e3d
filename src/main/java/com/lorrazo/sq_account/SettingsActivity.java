/*
 * Provides the settings screen on top of CommonMoreActivity. When the caller names no layout, it
 * uses act_settings. Four checkboxes mirror on/off app parameters and write each change back as a
 * "true" or "false" string. A privacy row opens a fixed-size dialog with two clickable spans, each
 * launching PrivateActivity with its own URL and title. The login and logout buttons follow the
 * login state on every resume and after login or logout URL results.
 */
package com.lorrazo.sq_account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorrazo.account.more.CommonMoreActivity;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.wisq_account.R;

public class SettingsActivity extends CommonMoreActivity {

    private CheckBox messageCheck,shakeCheck,soundCheck,shakeBleCheck;
    private View privacyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The default layout is used only when the caller sent none or an empty name.
        String localUi = getIntent().getStringExtra("layout");
        if (localUi == null || localUi.length() == 0) {
            // Written into the intent before super.onCreate, so the layout name is already there
            // when the inherited creation runs.
            getIntent().putExtra("layout", "act_settings");
        }
        super.onCreate(savedInstanceState);
        CtActEnvHelper.setViewValue(this, "middle_title", "设置");
        // Any exception while wiring the settings is printed and creation continues; views after
        // the failing step may be left unwired.
        try {
            initSettings();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tag UI is rebuilt with urlExecEvent on every resume, and the login or logout button
        // is then chosen from the current login state.
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        if (UserApp.getInstance().isLoggedIn()) {
            findViewById(R.id.loginbtn).setVisibility(View.GONE);
            findViewById(R.id.logoutbtn).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.loginbtn).setVisibility(View.VISIBLE);
            findViewById(R.id.logoutbtn).setVisibility(View.GONE);
        }
    }

    private void initSettings() {
        messageCheck = (CheckBox)findViewById(R.id.cb_message);
        shakeCheck = (CheckBox)findViewById(R.id.cb_shake);
        soundCheck = (CheckBox)findViewById(R.id.cb_sound);
        shakeBleCheck = (CheckBox)findViewById(R.id.cb_shake_ble);
        privacyView= findViewById(R.id.yhys);

        // Each click inflates and shows a new dialog; nothing is cached between clicks.
        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater layoutInflater = LayoutInflater.from(SettingsActivity.this);
                final View view = layoutInflater.inflate(R.layout.dialog_xieyi_yinsi_style, null);
                TextView tvTitle = view.findViewById(R.id.tv_title);
               tvTitle.setText("隐私政策");

                TextView tv_content = view.findViewById(R.id.tv_content);
                SpannableStringBuilder spannableString = new SpannableStringBuilder();
                spannableString.append("欢迎您使用爱社区APP。\n\n");
                spannableString.append("为您使用本软件及服务，您应当阅读并遵守《用户协议》以及《隐私政策》。请您务必审慎阅读、充分理解各条款内容。除非您已充分阅读、完全理解并接受本协议所有条款，否则您无权使用本软件相关服务。您点击“同意”、使用、登录等行为或者您以其他方式明示或者模式方式接受本协议的约束。本协议即在您与爱社区直接产生法律效力，成为对双方均具有约束力的法律文件。");
                // Offsets 33-39 and 41-47 cover the two bracketed document titles
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Both spans start PrivateActivity and differ only in the url and title
                        // extras.
                        Intent intent = new Intent(SettingsActivity.this, PrivateActivity.class);
                        intent.putExtra("url", "http://h5.app.example/xieyi/index.html");
                        intent.putExtra("title", "用户协议");
                        startActivity(intent);
                    }
                }, 33, 39, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(SettingsActivity.this, PrivateActivity.class);
                        intent.putExtra("url", "http://huodong.app.example/private/index.html");
                        intent.putExtra("title", "隐私政策");
                        startActivity(intent);
                    }
                }, 41, 47, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
               tv_content.setText(spannableString);
               // LinkMovementMethod is needed for the ClickableSpans to receive taps.
               tv_content.setMovementMethod(LinkMovementMethod.getInstance());
               tv_content.setText(spannableString);

                final AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this)
                        .setView(view)
                        .show();

                // Width and height are in pixels and are applied after show(), once the dialog's
                // window exists.
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.width = 800;
                layoutParams.height = 1000;

                // The dialog ignores back presses and outside touches, so the close button is the
                // only way out.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.getWindow().setAttributes(layoutParams);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                // The cancel button is hidden and the confirm button is relabelled, leaving a
                // single close action.
                Button tvCancle =  view.findViewById(R.id.tv_cancle);
                tvCancle.setVisibility(View.GONE);
                Button btnsure = view.findViewById(R.id.tv_sure);
                btnsure.setText("关闭");
                btnsure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });



            }
        });
        // When a parameter is absent, sound defaults to off and the other three default to on.
        boolean isMessage = DataUtils.objToBool(UserApp.getInstance().getAppParam("SETTING_RECEIVE_MSG", "true"));
        boolean isShake = DataUtils.objToBool(UserApp.getInstance().getAppParam("SETTING_SHAKE", "true"));
        boolean isSound = DataUtils.objToBool(UserApp.getInstance().getAppParam("SETTING_SOUND", "false"));
        boolean isShakeBle = DataUtils.objToBool(UserApp.getInstance().getAppParam("SETTING_SHAKE_BLE", "true"));
        messageCheck.setChecked(isMessage);
        shakeCheck.setChecked(isShake);
        soundCheck.setChecked(isSound);
        shakeBleCheck.setChecked(isShakeBle);
        // Listeners are attached only after setChecked, so restoring the saved states does not
        // write them back.
        messageCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isMessage) {
                // The boolean is stored as the string "true" or "false", matching the defaults
                // read above.
                UserApp.getInstance().setAppParam("SETTING_RECEIVE_MSG", isMessage + "");
            }
        });
        shakeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isShake) {
                UserApp.getInstance().setAppParam("SETTING_SHAKE", isShake + "");
            }
        });
        soundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isSound) {
                UserApp.getInstance().setAppParam("SETTING_SOUND", isSound + "");
            }
        });
        shakeBleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isShakeBle) {
                UserApp.getInstance().setAppParam("SETTING_SHAKE_BLE", isShakeBle + "");
            }
        });
    }

    @Override
    public void onCtUrlResult(String ctTag, String urlExec, Object ctData, View currentView) {
        // The superclass handles the result first; the button visibility then follows login and
        // logout tags by prefix.
        super.onCtUrlResult(ctTag, urlExec, ctData, currentView);
        if (ctTag.startsWith("app://logout/")) {
            findViewById(R.id.loginbtn).setVisibility(View.VISIBLE);
            findViewById(R.id.logoutbtn).setVisibility(View.GONE);
        }
        if (ctTag.startsWith("app://login/")) {
            findViewById(R.id.loginbtn).setVisibility(View.GONE);
            findViewById(R.id.logoutbtn).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Initialised with the instance, so it already exists when onResume passes it to
     * createCtTagUI. It returns false for every URL.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {

        @Override
        public boolean doExecUrl(Activity parentView, View currentView, String urlExec)
        {
            return false;
        }
    };
}
