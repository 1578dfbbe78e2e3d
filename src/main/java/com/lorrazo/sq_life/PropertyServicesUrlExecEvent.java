package com.lorrazo.sq_life;

import android.app.Activity;
import android.view.View;

import com.lorrazo.ba.ctact.CtActEnvHelper;

/**
 * SqPropertyServicesActivity's ct commands: the title's 返回 (cmd://return/) acts as Back, so it closes
 * an open detail before the screen.
 */
class PropertyServicesUrlExecEvent implements CtActEnvHelper.OnCtViewUrlExecEvent {
	private final SqPropertyServicesActivity activity;

	PropertyServicesUrlExecEvent(SqPropertyServicesActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean doExecUrl(Activity act, View view, String url) {
		if (!url.startsWith("cmd://return/")) return false;
		activity.onBackPressed();
		return true;
	}
}
