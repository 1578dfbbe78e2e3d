/*
 * Tap listener on the popup content view that dismisses the popup, skipping this when the activity
 * is finishing or the popup is no longer showing.
 */
package com.lorrazo.common.helpers;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import com.lorrazo.ba.app.UserApp;

class PopupClickDismisser implements View.OnClickListener {
	private final Activity act;
	private final PopupWindow pw;

	PopupClickDismisser(Activity activity, PopupWindow window) {
		this.act = activity; this.pw = window;
	}

	@Override
	public void onClick(View v) {
		try {
			if (act.isFinishing()) return;
			if (pw.isShowing()) UserApp.dismissPopup(pw);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
}
