package com.lorrazo.sq_events;

import android.app.Activity;
import android.view.View;

import com.lorrazo.ba.ctact.CtActEnvHelper;

/**
 * SqEventMemberListActivity's ct commands: the list has none of its own, so each URL takes the app's default
 * handling (its 返回, cmd://return/, closes the list).
 */
class MemberListUrlExecListener implements CtActEnvHelper.OnCtViewUrlExecEvent {
	private final SqEventMemberListActivity activity;

	MemberListUrlExecListener(SqEventMemberListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean doExecUrl(Activity act, View view, String url) {
		return false;
	}
}
