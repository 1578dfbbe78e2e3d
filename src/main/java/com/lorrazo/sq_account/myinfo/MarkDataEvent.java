package com.lorrazo.sq_account.myinfo;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

/**
 * LrMyMarkActivity's load of the user's marks: the rows replace the list, and the pull spinner
 * stops either way.
 */
class MarkDataEvent implements CtDataLoader.OnCtDataEvent {
	private final LrMyMarkActivity activity;

	MarkDataEvent(LrMyMarkActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDataLoaded(CtDataLoader loader) {
		activity.dataList.clear();
		activity.dataList.addAll(DataUtils.toMapList(loader.dataMap.get("itemList")));
		activity.adapter.notifyDataSetChanged();
		activity.listView.stopRefresh();
	}

	@Override
	public void onDataError(String msg) {
		activity.listView.stopRefresh();
		UserApp.showDialogMessage(activity, "错误", msg);
	}

	@Override
	public void onDataCanceled() {
		activity.listView.stopRefresh();
	}

	@Override
	public void afterFetchData() {
	}
}
