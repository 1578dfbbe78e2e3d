package com.lorrazo.sq_message.contacts.group;

import android.app.Activity;
import android.view.View;

import com.lorrazo.ba.ctact.CtActEnvHelper;

/** The group board's tagged views, list rows and reply box: their URLs go to the screen's handleCmd; unhandled ones go on. */
class WxCtViewUrlExecListener implements CtActEnvHelper.OnCtViewUrlExecEvent {
    private final OrgWxBbsMsgListActivity activity;

    WxCtViewUrlExecListener(OrgWxBbsMsgListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean doExecUrl(Activity act, View view, String url) {
        return activity.handleCmd(view, url);
    }
}
