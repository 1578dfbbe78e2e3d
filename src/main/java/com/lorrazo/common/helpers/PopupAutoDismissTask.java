/*
 * Delayed task that dismisses a tip popup when its time runs out, doing nothing if the activity is
 * finishing or the popup has already closed.
 */
package com.lorrazo.common.helpers;

import android.app.Activity;
import android.widget.PopupWindow;

import com.lorrazo.ba.app.UserApp;

class PopupAutoDismissTask implements Runnable {
	private final Activity act;
	private final PopupWindow pw;

	PopupAutoDismissTask(Activity activity, PopupWindow window) {
		this.act = activity; this.pw = window;
	}

	@Override
	public void run() {
		try {
			if (act.isFinishing()) return;
			if (pw.isShowing())
				UserApp.dismissPopup(pw);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
}
