package com.lorrazo.sq_message.contacts.group;

import android.app.Activity;
import android.view.View;

import com.lorrazo.ba.ctact.CtActEnvHelper;

/** The organisation page's tagged views: cmd://edit_intro/ and cmd://edit_bulletin/ open the editor; other URLs go on. */
class CtViewUrlExecListener implements CtActEnvHelper.OnCtViewUrlExecEvent {
    private final OrgInfoActivity activity;

    CtViewUrlExecListener(OrgInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean doExecUrl(Activity act, View view, String url) {
        return activity.handleEditCmd(url);
    }
}
