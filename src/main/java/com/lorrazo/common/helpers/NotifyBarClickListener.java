package com.lorrazo.common.helpers;

import android.view.View;

/**
 * A tap on the bar opens the notice it shows.
 */
class NotifyBarClickListener implements View.OnClickListener {
	private NotifyBar n;

	NotifyBarClickListener(NotifyBar notifyBar) {
		n = notifyBar;
	}

	@Override
	public void onClick(View v) {
		n.handleClick(v);
	}
}
