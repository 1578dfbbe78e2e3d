package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.view.View;

import com.lorrazo.ba.ctact.CtActEnvHelper;

/**
 * AnSearchActivity's ct commands: cmd://search/ searches for the typed text.
 */
class SearchUrlExecListener implements CtActEnvHelper.OnCtViewUrlExecEvent {
	private final AnSearchActivity activity;

	SearchUrlExecListener(AnSearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean doExecUrl(Activity act, View view, String url) {
		if (url.startsWith("cmd://search/")) {
			String key = activity.searchInput.getText().toString().trim();
			if (key.length() > 0) AnSearchActivity.searchData(activity, key);
			// Returns true even for a blank box, so the URL is consumed without a search.
			return true;
		}
		return false;
	}
}
