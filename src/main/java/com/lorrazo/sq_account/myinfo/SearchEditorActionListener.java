/*
 * Trims the field's text and, if anything is left, searches for it.
 */
package com.lorrazo.sq_account.myinfo;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * AnSearchActivity's input: the keyboard's search (or enter) key searches for the typed text.
 */
class SearchEditorActionListener implements TextView.OnEditorActionListener {
	private final AnSearchActivity activity;

	SearchEditorActionListener(AnSearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The keyboard's search or done action triggers it, as does an enter key. Enter counts
		// only on ACTION_DOWN, so a press and its release search once. event is null when the call
		// comes from an IME action.
		if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
				|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
			String key = v.getText().toString().trim();
			if (key.length() > 0) AnSearchActivity.searchData(activity, key);
			// Consumed even when the text is blank, so the key does nothing else.
			return true;
		}
		return false;
	}
}
