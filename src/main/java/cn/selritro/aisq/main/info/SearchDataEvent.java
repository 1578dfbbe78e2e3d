/*
 * Hands a loaded search reply, with the key it was made for, to
 * SearchCommunityActivity.showResults. An error shows its message as a toast.
 */
package cn.selritro.aisq.main.info;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

/**
 * The search reply (cvtId 11054): shows the communities found for key, or the error.
 */
class SearchDataEvent implements CtDataLoader.OnCtDataEvent {
	private final SearchCommunityActivity activity;
	private final String key;

	SearchDataEvent(SearchCommunityActivity activity, String key) {
		this.activity = activity;
		// The key is kept per request, so showResults gets the key this request searched for even
		// if the input has changed since.
		this.key = key;
	}

	@Override
	public void onDataLoaded(CtDataLoader loader) {
		SearchCommunityActivity.showResults(activity, loader, key);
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
