/*
 * Pull-to-refresh list of events that pairs an EventsPageFragment loader with an
 * EventsListFragment adapter, whose EventItemBinder is bound to the host activity on attach. The
 * two row layouts can be replaced through "item_layout_1" and "item_layout_2" values in the
 * fragment tag. Paging by pull-up is turned on after each load according to pullLoadEnabled and
 * turned off at the end of the list.
 */
package com.lorrazo.sq_events;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.list.PullListFragment;

public class SqEventsListFragment extends PullListFragment {
	public boolean pullLoadEnabled = true;
	public interface RefreshCallback {
		public void onRefresh();
	}

	private RefreshCallback refreshCallback;

	@Override
	protected void initLoaderAndAdapter() {
		listLoader = new EventsPageFragment();
		headerAdapter = new EventsListFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((EventsListFragment) headerAdapter).itemBinder = new EventItemBinder();
		((EventsListFragment) headerAdapter).itemBinder.init(
				activity, listLoader);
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
		// A missing or empty tag value keeps the adapter's own layout.
		if (sLayoutName != null && sLayoutName.length() > 0) {
			helper.defaultLayoutId = AppUrlManager
					.getAndroidResourceIdOfURL("res://layout/" + sLayoutName);
		}
		sLayoutName = CtActEnvHelper.getTagStringValue(tag,
				"item_layout_2");
		if (sLayoutName != null && sLayoutName.length() > 0) {
			helper.multiImageLayoutId = AppUrlManager
					.getAndroidResourceIdOfURL("res://layout/" + sLayoutName);
		}
	}

	@Override
	protected void onListLoaded() {
		// Re-applied on every load, so a reload after onListEnd allows paging again when
		// pullLoadEnabled is true.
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
		// With a callback set, the fragment stops its spinner and hands the refresh to the
		// callback instead of loading anything itself.
		if (refreshCallback != null) {
			refreshLayout.setRefreshing(false);
			refreshCallback.onRefresh();
		} else
			super.reloadData(showProgress);
	}

	public void setRefreshCallback(SqEventsListFragment.RefreshCallback callback) {
		refreshCallback = callback;
	}

}
