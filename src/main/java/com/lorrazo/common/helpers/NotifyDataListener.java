/*
 * Forwards a finished load to NotifyBar.applyLoadedData; error and cancel events are ignored, so
 * the old ad list stays.
 */
package com.lorrazo.common.helpers;

import com.lorrazo.ba.ctact.CtDataLoader;

class NotifyDataListener implements CtDataLoader.OnCtDataEvent {
	private NotifyBar n;

	NotifyDataListener(NotifyBar notifyBar) {
		n = notifyBar;
	}

	@Override
	public void onDataLoaded(CtDataLoader loader) {
		n.applyLoadedData();
	}
	@Override
	public void afterFetchData() { }
	@Override
	public void onDataError(String msg) { }
	@Override
	public void onDataCanceled() { }
}
