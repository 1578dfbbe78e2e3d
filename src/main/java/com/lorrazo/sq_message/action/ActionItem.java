package com.lorrazo.sq_message.action;

import android.content.Context;

/** One entry of a board action popup: its title and icon. */
public class ActionItem {
    public final String title;
    public final int iconRes;

    public ActionItem(Context context, String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }
}
