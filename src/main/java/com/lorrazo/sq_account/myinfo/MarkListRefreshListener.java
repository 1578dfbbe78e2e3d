package com.lorrazo.sq_account.myinfo;

import com.lorrazo.common.ui.XListView;

/**
 * LrMyMarkActivity's pull to refresh reloads the marks; the list has no further pages.
 */
class MarkListRefreshListener implements XListView.IXListViewListener {
	private final LrMyMarkActivity activity;

	MarkListRefreshListener(LrMyMarkActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh() {
		activity.loadData();
	}

	@Override
	public void onLoadMore() {
	}
}
