/*
 * Gives the reply's data map to LrMyRankingActivity.showRanking on load and shows a load error in
 * a 错误 dialog; cancel and after-fetch are ignored.
 */
package com.lorrazo.sq_account.myinfo;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

/**
 * LrMyRankingActivity's load of the reading ranking: shows it, or the error.
 */
class RankingDataEvent implements CtDataLoader.OnCtDataEvent {
	private final LrMyRankingActivity activity;

	RankingDataEvent(LrMyRankingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDataLoaded(CtDataLoader loader) {
		// Only the data map goes on, not the loader.
		activity.showRanking(loader.dataMap);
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
