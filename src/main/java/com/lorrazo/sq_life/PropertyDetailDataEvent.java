/*
 * Callback for SqPropertyServicesActivity's detail request. It writes the reply straight into that
 * activity's detail views and swaps which panel is visible. A reply whose itemList isn't a single
 * map is ignored and the list stays on screen. Errors open a dialog; a cancel shows a toast.
 */
package com.lorrazo.sq_life;

import android.view.View;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;

import java.util.Map;

/**
 * The property/detail reply: fills the detail view (name, service type, phone, address, photo) and
 * shows it in place of the list, which Back brings back.
 */
class PropertyDetailDataEvent implements CtDataLoader.OnCtDataEvent {
	private final SqPropertyServicesActivity activity;

	PropertyDetailDataEvent(SqPropertyServicesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDataLoaded(CtDataLoader loader) {
		// A list or missing itemList returns before any view changes, so no half-filled detail is
		// shown.
		if (!(loader.dataMap.get("itemList") instanceof Map)) return;
		Map<String, Object> detail = DataUtils.toMap(loader.dataMap.get("itemList"));
		activity.detailNameView.setText(DataUtils.toStr(detail.get("propertyname")));
		activity.detailTypeView.setText(DataUtils.toStr(detail.get("property_type")));
		activity.detailPhoneView.setText(DataUtils.toStr(detail.get("contact")));
		activity.detailAddressView.setText(DataUtils.toStr(detail.get("address")));
		CtWebImageLoader.loadImageUrlToView(activity, activity.photoView, DataUtils.toStr(detail.get("photo")));
		activity.listView.setVisibility(View.GONE);
		activity.detailView.setVisibility(View.VISIBLE);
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
