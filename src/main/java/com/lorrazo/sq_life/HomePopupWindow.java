package com.lorrazo.sq_life;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lorrazo.ba.ctact.CtActEnvHelper;

/**
 * The "+" menu of the main screen: its items (layout tags cmd://addfriends/, cmd://sweep/,
 * cmd://help/, cmd://share/) go to the listener the screen passes.
 */
public class HomePopupWindow extends PopupWindow {

	public HomePopupWindow(Activity act, CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent) {
		super(act);
		View content = act.getLayoutInflater().inflate(R.layout.pop_home_menu, null);
		CtActEnvHelper.createCtTagUIEx(act, content, null, urlExecEvent);
		setContentView(content);
		setWidth((int) (160 * act.getResources().getDisplayMetrics().density));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));
	}
}
