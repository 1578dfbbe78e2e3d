/*
 * Callback for the list request: on a 200 reply it replaces the activity's shared items and
 * refreshes its adapter.
 */
package com.lorrazo.sq_life;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

import java.util.List;

/**
 * The property/lists reply (code "200"): the community's property services fill the list; an error is shown.
 */
class PropertyListDataEvent implements CtDataLoader.OnCtDataEvent {
	private final SqPropertyServicesActivity activity;

	PropertyListDataEvent(SqPropertyServicesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDataLoaded(CtDataLoader loader) {
		// Any other code is dropped without a message. A 200 reply with no itemList list still
		// empties the list.
		if (!"200".equals(loader.dataMap.get("code"))) return;
		activity.items.clear();
		if (loader.dataMap.get("itemList") instanceof List)
			activity.items.addAll(DataUtils.toMapList(loader.dataMap.get("itemList")));
		activity.adapter.notifyDataSetChanged();
	}

	@Override
	public void onDataError(String msg) {
		UserApp.showDialogMessage(activity, "错误", msg);
	}

	@Override
	public void onDataCanceled() {
		UserApp.showShortToast("获取数据操作中止");
	}

	@Override
	public void afterFetchData() {
	}
}
