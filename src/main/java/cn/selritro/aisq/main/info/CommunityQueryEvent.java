/*
 * Handles the reply to a single-community lookup. An empty result shows a toast. Otherwise a
 * confirm dialog names the first row and, on 加入, passes its ID to
 * SearchCommunityActivity.joinCommunity. Errors show the message as a toast.
 */
package cn.selritro.aisq.main.info;

import android.content.DialogInterface;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

import java.util.List;
import java.util.Map;

/**
 * The community asked for (cvtId 11543): the user confirms joining it by name; a community the server
 * no longer has is reported.
 */
class CommunityQueryEvent implements CtDataLoader.OnCtDataEvent {
	private final SearchCommunityActivity activity;

	CommunityQueryEvent(SearchCommunityActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDataLoaded(CtDataLoader loader) {
		List<Map<String, Object>> rows = DataUtils.getMapList(loader.dataMap, null, "itemList", "colNameList");
		if (rows.isEmpty()) {
			UserApp.showShortToast(activity, "未找到该社区");
			return;
		}
		// Only the first row is used. It is final so the button's click listener can read it
		// later.
		final Map<String, Object> community = rows.get(0);
		UserApp.showDialog(UserApp.createAlertBuilder(activity).setTitle("加入社区")
				.setMessage("确定加入" + DataUtils.toStr(community.get("名称")) + "？")
				.setPositiveButton("加入", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SearchCommunityActivity.joinCommunity(activity, DataUtils.toStr(community.get("ID")));
					}
				}).setNegativeButton("取消", null).create());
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
