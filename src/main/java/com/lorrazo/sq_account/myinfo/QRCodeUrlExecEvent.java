package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.view.View;

import com.lorrazo.ba.ctact.CtActEnvHelper;

/**
 * MyQRCodeActivity's ct commands: the page has none of its own, so each URL takes the app's
 * default handling.
 */
class QRCodeUrlExecEvent implements CtActEnvHelper.OnCtViewUrlExecEvent {
	private final MyQRCodeActivity activity;

	QRCodeUrlExecEvent(MyQRCodeActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean doExecUrl(Activity act, View view, String url) {
		return false;
	}
}
