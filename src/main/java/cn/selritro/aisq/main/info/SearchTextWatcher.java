/*
 * Starts a search on every edit once the trimmed text is non-empty. Clearing the field starts no
 * search, and this class does not touch the shown results.
 */
package cn.selritro.aisq.main.info;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * SearchCommunityActivity's input: each change of a non-blank name searches again, without progress.
 */
class SearchTextWatcher implements TextWatcher {
	private final SearchCommunityActivity activity;

	SearchTextWatcher(SearchCommunityActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String key = s.toString().trim();
		if (key.length() > 0) SearchCommunityActivity.search(activity, key, false);
	}
}
