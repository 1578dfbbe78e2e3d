package com.lorrazo.sq_message.bbs;

import android.app.Activity;
import android.view.View;

import com.lorrazo.ba.ctact.CtActEnvHelper;

/** The board screen's tagged views, list rows and reply box: their URLs go to the screen's handleCommand; unhandled ones go on. */
class BbsUrlExecEvent implements CtActEnvHelper.OnCtViewUrlExecEvent {
    private final WxBbsMsgListActivity activity;

    BbsUrlExecEvent(WxBbsMsgListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean doExecUrl(Activity act, View view, String url) {
        return activity.handleCommand(view, url);
    }
}
