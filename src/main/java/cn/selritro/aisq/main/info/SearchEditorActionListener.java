package cn.selritro.aisq.main.info;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;

/**
 * SearchCommunityActivity's input: the keyboard's search key searches for the typed name, with progress.
 */
class SearchEditorActionListener implements TextView.OnEditorActionListener {
	private final SearchCommunityActivity activity;

	SearchEditorActionListener(SearchCommunityActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
		searchTyped(activity);
		return true;
	}

	/** Searches for the typed name; an empty one is asked for instead. */
	static void searchTyped(SearchCommunityActivity activity) {
		String key = activity.searchInput.getText().toString().trim();
		if (key.length() == 0) UserApp.showShortToast(activity, "请输入社区名称");
		else SearchCommunityActivity.search(activity, key, true);
	}
}
