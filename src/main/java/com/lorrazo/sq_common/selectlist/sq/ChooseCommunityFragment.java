package com.lorrazo.sq_common.selectlist.sq;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.list.PullListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ChooseCommunityActivity's list of communities (the 社区 rows of cvtId 10324, filtered by the
 * query params). A tap picks the row through the activity's pick flow (its View.OnClickListener
 * with the row's map as the view's tag); with chooseType 2 taps mark rows instead, which
 * getSelectedItems returns and commitSelection(null) picks. The list loads once when shown, and
 * again on each resume when autoLoad is set.
 */
public class ChooseCommunityFragment extends PullListFragment {
	public boolean chooseMode = false;
	public int chooseType = 0;
	/** The activity's URL handler for the rows' ct views. */
	public CtActEnvHelper.OnCtViewUrlExecEvent adHelper;
	private boolean autoLoad = true;
	private boolean loaded = false;
	private final List<Map<String, Object>> selectedItems = new ArrayList<Map<String, Object>>();

	@Override
	public void setupList() {
		if (dataUrl == null) dataUrl = UserApp.getServerUrl() + "ct/cvt.nx?isWM=1&cvtId=10324";
		super.setupList();
		if (headerAdapter != null && headerAdapter.itemLayoutId == 0)
			headerAdapter.setItemLayoutId(com.lorrazo.sq_common.R.layout.act_choose_community_item);
	}

	public void setQueryParams(String params) {
		setExtraParams(params);
	}

	public void setAutoLoad(boolean autoLoad) {
		this.autoLoad = autoLoad;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		urlExecEvent = adHelper;
		reloadData(false);
		loaded = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (autoLoad && loaded && !loading) reloadData(false);
	}

	@Override
	protected void onListLoaded() {
		for (Map<String, Object> item : listLoader.getDataList()) {
			String shortName = DataUtils.toStr(item.get("名称简称"));
			item.put("显示名称", shortName.length() > 0 ? shortName : DataUtils.toStr(item.get("名称")));
		}
		super.onListLoaded();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object o = l.getItemAtPosition(position);
		if (!(o instanceof Map)) return;
		Map<String, Object> item = (Map<String, Object>) o;
		if (chooseMode && chooseType == 2) {
			if (selectedItems.contains(item)) selectedItems.remove(item);
			else selectedItems.add(item);
			v.setSelected(selectedItems.contains(item));
			return;
		}
		commitSelection(item);
	}

	public List<Map<String, Object>> getSelectedItems() {
		return selectedItems;
	}

	/** Picks item (null: the first marked row) through the activity's pick flow. */
	public void commitSelection(Map<String, Object> item) {
		if (item == null) {
			if (selectedItems.isEmpty()) return;
			item = selectedItems.get(0);
		}
		if (getActivity() instanceof View.OnClickListener) {
			View v = new View(getActivity());
			v.setTag(item);
			((View.OnClickListener) getActivity()).onClick(v);
		}
	}
}
