/*
 * Handles the join reply. Any loaded reply is reported as joined, and the screen closes. An error
 * shows a toast and leaves the screen open.
 */
package cn.selritro.aisq.main.info;

import android.app.Activity;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

/**
 * Joining the community (cvId 10722): on success the screen reports it and closes with RESULT_OK.
 */
class SearchJoinEvent implements CtDataLoader.OnCtDataEvent {
	private final SearchCommunityActivity activity;

	SearchJoinEvent(SearchCommunityActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDataLoaded(CtDataLoader loader) {
		UserApp.showShortToast(activity, "已加入社区");
		// RESULT_OK is set before finish so that the screen which started this one receives it.
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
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
