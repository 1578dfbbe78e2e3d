/*
 * Posted task that inflates the tip's layout by name and shows it over the content view as a
 * full-screen popup.
 */
package com.lorrazo.common.helpers;

import android.app.Activity;
import android.view.View;

import com.lorrazo.ba.ctact.AppUrlManager;

class PopupInflateTask implements Runnable {
	private final OperationTipHelper.TipConfig tip;
	private final Activity act;
	private final View view;

	PopupInflateTask(OperationTipHelper.TipConfig tip, Activity activity, View view) {
		this.tip = tip; this.act = activity; this.view = view;
	}

	@Override
	public void run() {
		int layoutId = AppUrlManager.getAndroidResourceIdOfURL("res://layout/"+tip.layoutName);
		// With a non-positive id from the lookup, nothing is inflated or shown.
		if (layoutId <= 0)
			return;
		View popup = act.getLayoutInflater().inflate(layoutId, null);
		OperationTipHelper.showPopupWindow(act, view, popup, tip.delayMs);
	} 
	
}
