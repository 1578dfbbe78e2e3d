/*
 * Event list like SqEventsListFragment, but it builds its own request URL from typeId. setupList
 * installs a ListCallback whose transformDataUrl ignores the URL it is given and returns
 * buildListUrl. That method reads organization ids from OrgStore and paging fields from
 * listLoader, so set typeId before a load for it to take effect.
 */
package com.lorrazo.sq_events;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.list.ListLoader;
import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.fragment.list.PullListFragment;
import com.lorrazo.sq_common.util.OrgStore;

public class SqHomeEventsListFragment extends PullListFragment {
	public boolean pullLoadEnabled = true;

	public interface RefreshCallback {
		public void onRefresh();
	}

	private RefreshCallback refreshCallback;
	/**
	 * The empty default sends requests to the home activity list, not the cv list.
	 */
	public String typeId = "";

	@Override
	protected void initLoaderAndAdapter() {
		listLoader = new EventsPageFragment();
		headerAdapter = new EventsListFragment();
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String buildListUrl() {
		// In the cv branch, a null parent id sends 0 for both QID and SQID. Otherwise it sends the
		// current ids, and every variant appends the app type.
		String url;
		// typeId "1" reads the cv list, any other type the home activity list
		url = ((typeId.equals("1")) ? (OrgStore.getCurSqPId() == null ? UserApp.getServerUrl()
				+ "ct/utf8cv.nx?isWM=1&cvId=711568&itemId=1&addparam_QID="
				+ 0 + "&addparam_SQID=" + 0 + "&addparam_APPTYPE="
				+ UserApp.getAppType() : UserApp.getServerUrl()
				+ "ct/utf8cv.nx?isWM=1&cvId=711568&itemId=1&addparam_QID="
				+ OrgStore.getCurSqPId() + "&addparam_SQID=" + OrgStore.getCurSqId()
				+ "&addparam_APPTYPE=" + UserApp.getAppType()) : UserApp.getServerUrl()
				+ "sq/sqHomeActivityList.nx?qId=" + OrgStore.getCurSqPId() + "&sqId="
				+ OrgStore.getCurSqId() + "&userId=" + UserApp.getInstance().getUserId()
				+ "&addparam_P_APPTYPE=" + UserApp.getAppType() + "&addparam_P_CURVER="
				+ UserApp.getAppVersion() +
				"&addparam_typeId=" + typeId);
		// Paging is appended in every case. For example, page 2 with size 20 and sortBy "date"
		// adds "&pageNo=2&pageSize=20&sortBy=date", and a page size of 1 or less is left out.
		url += "&pageNo=" + listLoader.pageNum;
		if (listLoader.pageSize > 1)
			url += "&pageSize=" + listLoader.pageSize;
		if (listLoader.sortBy != null && listLoader.sortBy.length() > 0)
			url += "&sortBy=" + NetUtil.urlEncode(listLoader.sortBy);
		return url;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((EventsListFragment) headerAdapter).itemBinder = new EventItemBinder();
		((EventsListFragment) headerAdapter).itemBinder.init(activity,
				listLoader);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void setupList() {
		super.setupList();
		EventsListFragment helper = ((EventsListFragment) headerAdapter);
		String tag = getTag();
		String sLayoutName = CtActEnvHelper.getTagStringValue(tag,
				"item_layout_1");
		if (sLayoutName != null && sLayoutName.length() > 0) {
			helper.defaultLayoutId = AppUrlManager
					.getAndroidResourceIdOfURL("res://layout/" + sLayoutName);
		}
		sLayoutName = CtActEnvHelper.getTagStringValue(tag, "item_layout_2");
		if (sLayoutName != null && sLayoutName.length() > 0) {
			helper.multiImageLayoutId = AppUrlManager
					.getAndroidResourceIdOfURL("res://layout/" + sLayoutName);
		}
		// Set after super.setupList, so it replaces any callback installed there, and every page
		// request goes through buildListUrl.
		listCallback = new PullListFragment.ListCallback() {

			@Override
			public String transformDataUrl(ListLoader loader, String url) {
				return buildListUrl();
			}

			// Rows are returned unchanged, leaving the adapter's own binding in place.
			@Override
			public View getItemView(CtListAdapter loadHelper, int position, View v) {
				return v;
			}
		};
	}

	@Override
	protected void onListLoaded() {
		// Pull-up paging is enabled again after each load when pullLoadEnabled is true.
		refreshLayout.setPullLoadEnable(pullLoadEnabled);
		super.onListLoaded();
	}

	@Override
	protected void onListEnd() {
		super.onListEnd();
		refreshLayout.setPullLoadEnable(false);
	}

	@Override
	public void reloadData(boolean showProgress) {
		// With a callback set, the spinner stops and the refresh goes to the callback instead of a
		// reload.
		if (refreshCallback != null) {
			refreshLayout.setRefreshing(false);
			refreshCallback.onRefresh();
		} else
			super.reloadData(showProgress);
	}

}
