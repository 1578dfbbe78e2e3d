/*
 * Event list built like SqEventsListFragment, but it shows rows through EventListAdapter2, whose
 * EventItemBinder is bound to the activity on attach. The "item_layout_1" tag value replaces the
 * default row layout and "item_layout_2" replaces the image row layout. Pull-up paging follows
 * pullLoadEnabled after each load and stops at the end of the list.
 */
package com.lorrazo.sq_events;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.list.PullListFragment;

public class SqSqgjEventsListFragment extends PullListFragment {
	public boolean pullLoadEnabled = true;
	public interface RefreshCallback {
		public void onRefresh();
	}

	private RefreshCallback refreshCallback;

	@Override
	protected void initLoaderAndAdapter() {
		listLoader = new EventsPageFragment();
		headerAdapter = new EventListAdapter2( );
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((EventListAdapter2) headerAdapter).itemBinder = new EventItemBinder();
		((EventListAdapter2) headerAdapter).itemBinder.init(
				activity, listLoader);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void setupList() {
		super.setupList();
		EventListAdapter2 helper = ((EventListAdapter2) headerAdapter);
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
			helper.imageLayoutId = AppUrlManager
					.getAndroidResourceIdOfURL("res://layout/" + sLayoutName);
		}
	}

	@Override
	protected void onListLoaded() {
		// Re-applied on every load, so paging can resume after an earlier onListEnd.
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
		// With a callback set, the spinner stops and the refresh goes to the callback instead of
		// the loader.
		if (refreshCallback != null) {
			refreshLayout.setRefreshing(false);
			refreshCallback.onRefresh();
		} else
			super.reloadData(showProgress);
	}

}
