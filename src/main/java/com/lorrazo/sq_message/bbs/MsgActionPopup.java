package com.lorrazo.sq_message.bbs;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Map;

/** The action popup of one board post (msgItem): a bar of entries, width by height pixels, left of the post's action view. */
public class MsgActionPopup extends ActionPopup {
    public final Map<String, Object> msgItem;

    public MsgActionPopup(Context context, Map<String, Object> msgItem, int width, int height) {
        super(context, LinearLayout.HORIZONTAL, width, height);
        this.msgItem = msgItem;
    }

    @Override
    public void show(View anchor) {
        showAsDropDown(anchor, -getWidth(), -(anchor.getHeight() + getHeight()) / 2);
    }
}
