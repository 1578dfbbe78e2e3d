/*
 * Hands a finished load to LrMyCollectionActivity.showCollection and shows a load error in a 错误
 * dialog; cancel and after-fetch do nothing.
 */
package com.lorrazo.sq_account.myinfo;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

/**
 * LrMyCollectionActivity's load of the user's favourites: shows them, or the error.
 */
class CollectionDataEventListener implements CtDataLoader.OnCtDataEvent {
	private final LrMyCollectionActivity activity;

	CollectionDataEventListener(LrMyCollectionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDataLoaded(CtDataLoader loader) {
		// The whole loader is passed on, so showCollection reads the reply from it.
		LrMyCollectionActivity.showCollection(activity, loader);
	}

	@Override
	public void onDataError(String msg) {
		UserApp.showDialogMessage(activity, "错误", msg);
	}

	@Override
	public void onDataCanceled() {
	}

	@Override
	public void afterFetchData() {
	}
}
