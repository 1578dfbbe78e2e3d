/*
 * A focusable popup, 150 dp wide and as tall as its content, whose view is inflated from
 * popup_web_event. CtActEnvHelper.createCtTagUIEx links that view to the url-exec callback given
 * to the constructor, so actions inside the popup reach the caller through it.
 */
package com.lorrazo.sq_events;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.ctact.CtActEnvHelper;

public class EventPopupWindow extends PopupWindow {
    private Activity activity;
    private CtActEnvHelper.OnCtViewUrlExecEvent viewUrlExecEvent;

    public EventPopupWindow(Activity activity, CtActEnvHelper.OnCtViewUrlExecEvent viewUrlExecEvent) {
        super(activity);
        this.activity = activity;
        this.viewUrlExecEvent = viewUrlExecEvent;
        initView();
    }

    private void initView() {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_web_event, null);
        CtActEnvHelper.createCtTagUIEx(activity, contentView, null, viewUrlExecEvent);

        this.setContentView(contentView);
        this.setWidth(DataUtils.dpToPx(activity, 150));
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        // The background is fully transparent (alpha 0), so only the inflated layout itself is
        // drawn.
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }
}
