package com.lorrazo.sq_message.bbs;

import android.view.MotionEvent;
import android.view.View;

/** A touch on the board list closes the open reply panel (cmd://touch/); the list still scrolls and takes clicks. */
class MsgListTouchListener implements View.OnTouchListener {
    private final WxBbsMsgListActivity activity;

    MsgListTouchListener(WxBbsMsgListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) activity.handleCommand(v, "cmd://touch/");
        return false;
    }
}
