/*
 * Passes the loader and the searched text to AnSearchActivity.showResult once the search returns;
 * a failure shows as a short toast, not a dialog, and cancel and after-fetch do nothing.
 */
package com.lorrazo.sq_account.myinfo;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

/**
 * AnSearchActivity's search reply: shows the found users, or the error.
 */
class SearchDataEventListener implements CtDataLoader.OnCtDataEvent {
	private final AnSearchActivity activity;
	private final String key;

	SearchDataEventListener(AnSearchActivity activity, String key) {
		this.activity = activity;
		this.key = key;
	}

	@Override
	public void onDataLoaded(CtDataLoader loader) {
		AnSearchActivity.showResult(activity, loader, key);
	}

	@Override
	public void onDataError(String msg) {
		UserApp.showShortToast(activity, msg);
	}

	@Override
	public void onDataCanceled() {
	}

	@Override
	public void afterFetchData() {
	}
}
