package com.lorrazo.sq_message.contacts.group;

import android.view.MotionEvent;
import android.view.View;

/** A touch on the group board list closes the open reply panel (cmd://touch/); the list still scrolls and takes clicks. */
class ReplyTouchListener implements View.OnTouchListener {
    private final OrgWxBbsMsgListActivity activity;

    ReplyTouchListener(OrgWxBbsMsgListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) activity.handleCmd(v, "cmd://touch/");
        return false;
    }
}
