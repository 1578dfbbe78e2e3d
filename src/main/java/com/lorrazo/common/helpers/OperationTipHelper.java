/*
 * Shows a one-time full-screen tip popup for each activity class. showTipIfNeeded looks up the
 * activity's TipConfig and skips it if it was already handled or if the stored version matches.
 * Otherwise it stores the version and posts a PopupInflateTask 200 ms later, which calls
 * showPopupWindow.
 */
package com.lorrazo.common.helpers;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lorrazo.ba.app.UserApp;

import java.util.HashMap;
import java.util.Map;

public class OperationTipHelper {
	
	public static class TipConfig {
		String layoutName;
		int delayMs;
		String version;
		String tipKey;
		boolean shown = false;
	}
	
	/**
	 * Keyed by the activity's fully qualified class name.
	 */
	public static Map<String, TipConfig> tipConfigs = new HashMap<String, TipConfig>();
	
	public static void showTipIfNeeded(Activity act) {
		UserApp.logDebug("act resume: "+act.getClass().getName());
		TipConfig tip = tipConfigs.get(act.getClass().getName());
		if (tip == null)
			return;
		if (tip.shown)
			return;
		// Set before the version check, so later resumes also skip the stored-version lookup.
		tip.shown = true;
		String ver = UserApp.getInstance().getAppParam("APP_CONFIG.OPERATION_TIP_POPUPED_VERSION." + tip.tipKey, null);
		if (ver != null && ver.equals(tip.version))
			return;
		UserApp.getInstance().setAppParam("APP_CONFIG.OPERATION_TIP_POPUPED_VERSION." + tip.tipKey, tip.version);
		postInflateTip(act, tip);
	}
	
	private static void postInflateTip(Activity act, TipConfig tip) {
		View view = act.findViewById(android.R.id.content);
		if (view == null)
			return;
		view.postDelayed(new PopupInflateTask(tip, act, view), 200);
	}
	
	public static void showPopupWindow(Activity act, View parent, View popup, int delayMs) {
		final PopupWindow pw = new PopupWindow(popup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		pw.showAtLocation((View)parent, Gravity.LEFT | Gravity.TOP, 0, 0);
		pw.setOnDismissListener(new PopupDismissListener());
		popup.setOnClickListener(new PopupClickDismisser(act, pw));
		// With delayMs of zero or less no auto-dismiss is scheduled; a tap still dismisses the
		// popup.
		if (delayMs > 0)
			popup.postDelayed(new PopupAutoDismissTask(act, pw), delayMs);
	}

	
}
