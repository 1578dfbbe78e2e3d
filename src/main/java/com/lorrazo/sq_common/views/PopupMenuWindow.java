package com.lorrazo.sq_common.views;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lorrazo.ba.ctact.CtActEnvHelper;

/**
 * A drop-down menu from a layout whose tagged views run their URLs through the given listener.
 */
public class PopupMenuWindow extends PopupWindow {

    public PopupMenuWindow(Activity act, CtActEnvHelper.OnCtViewUrlExecEvent listener, int layoutId) {
        super(act.getLayoutInflater().inflate(layoutId, null), ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        setOutsideTouchable(true);
        CtActEnvHelper.createCtTagUIEx(act, getContentView(), null, listener);
    }

    /** Shows the menu below view. */
    public void showAtView(View view) {
        showAsDropDown(view);
    }
}
