package com.lorrazo.sq_common.selectlist.sq;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.UserParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Org lists to pick from.
 */
public class SelectListHelper {

	public interface OnSelectListener {
		void onSelected(List<Map<String, Object>> lstSel);
	}

	/**
	 * Loads the orgs under orgId (rows ID, 名称, 名称简称, as ChooseCommunityActivity's tree) and hands
	 * them to the listener; an empty list when there are none or the load fails.
	 */
	public static void selectOrgList(Activity act, String orgId, boolean forceRefresh, final OnSelectListener listener) {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void onDataLoaded(CtDataLoader ldr) {
				List<Map<String, Object>> rows = ldr.dataMap == null ? null : DataUtils.toMapList(ldr.dataMap.get("itemList"));
				listener.onSelected(rows == null ? new ArrayList<Map<String, Object>>() : rows);
			}

			public void onDataError(String errMsg) {
				listener.onSelected(new ArrayList<Map<String, Object>>());
			}

			public void onDataCanceled() {
			}

			public void afterFetchData() {
			}
		});
		loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=11141&pid=" + orgId;
		if (forceRefresh) loader.cacheExpireTm = 0;
		loader.showProgress = true;
		loader.init(act, 1);
		loader.loadData();
	}

	/**
	 * Makes community (a 社区 row: ID, PID, 名称, 名称简称, 群组编号, 聊天编号) the current org in OrgStore,
	 * with pIds its area chain from the root "0", and item (one of its 小区, or null for none) the
	 * selected one; REFRESH_CUR_ORG changes so the screens showing the org reload.
	 */
	public static void applyCommunity(Context ctx, Map<String, Object> community, SparseArray<String> pIds, Map<String, Object> item) {
		String id = DataUtils.toStr(community.get("ID"));
		OrgStore.saveOrg(ctx, id, id, shortName(community), DataUtils.toStr(community.get("名称")),
				DataUtils.toStr(community.get("群组编号")), DataUtils.toStr(community.get("聊天编号")),
				DataUtils.toStr(community.get("PID")), pIds);
		if (item != null) {
			String xqId = DataUtils.toStr(item.get("ID"));
			OrgStore.saveOrgXq(ctx, xqId, xqId, shortName(item), DataUtils.toStr(item.get("名称")),
					DataUtils.toStr(item.get("群组编号")), DataUtils.toStr(item.get("聊天编号")), DataUtils.toStr(item.get("PID")));
		} else {
			OrgStore.saveOrgXq(ctx, "", "", "", "", "", "", "");
		}
		UserParams.removeParams("REFRESH_CUR_ORG");
	}

	private static String shortName(Map<String, Object> row) {
		String name = DataUtils.toStr(row.get("名称简称"));
		return name.length() > 0 ? name : DataUtils.toStr(row.get("名称"));
	}
}
