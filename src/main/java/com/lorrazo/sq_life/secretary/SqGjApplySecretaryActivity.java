/*
 * Configures the inherited seek screen for contacting a secretary. It sets the title, which a
 * "title" intent extra can override, and shows the mailbox icon and the community picker with its
 * prompt. It supplies the form's data URL. Mailbox commands open the mailbox screen, and every
 * other command goes to the parent handler.
 */
package com.lorrazo.sq_life.secretary;

import android.view.View;
import android.widget.ImageView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.common.SqCommonSeekActivity;

/**
 * 找书记
 */
public class SqGjApplySecretaryActivity extends SqCommonSeekActivity {
    private ImageView mailboxIcon;// 信箱

    @Override
    public void initExtra() {
        // The default title is set first, so it stays when no "title" extra is passed.
        CtActEnvHelper.setViewValue(this,"middle_title","找书记");
        if (getIntent().hasExtra("title"))
            CtActEnvHelper.setViewValue(this,"middle_title",getIntent().getStringExtra("title"));
        mailboxIcon = (ImageView) findViewById(R.id.mailbox);
        mailboxIcon.setVisibility(View.VISIBLE);
        communityDialogTitle = "请选择小区";
        // The hint and visibility are applied only when the parent has provided communityText; the
        // dialog title above is set either way.
        if (communityText != null) {
            communityText.setHint(communityDialogTitle);
            communityText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getCustomDataUrl() {
        return  UserApp.getCurrentBaseUrl()+"ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=13281";
    }

    @Override
    protected boolean handleCmdUrl(View view, String cmdUrl) {
        if (cmdUrl.startsWith("cmd://mailbox/")){
            UserApp.gotoUrlFromContext(this,"act://mailbox/?mailboxType=1");
            return true;
        }
        return super.handleCmdUrl(view, cmdUrl);
    }
}
