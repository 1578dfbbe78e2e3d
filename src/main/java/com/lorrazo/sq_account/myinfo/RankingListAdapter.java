/*
 * Shows each map of the list as a ranking row from lr_my_ranking_item, made through ViewHolder and
 * filled with place, name and reading time. The list is kept by reference, so changes made to it
 * appear once the adapter is notified.
 */
package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.account.R;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

/**
 * LrMyRankingActivity's rows: place, reader's name and reading time (minutes), in list order.
 */
class RankingListAdapter extends BaseAdapter {
	private final Activity activity;
	private final List<Map<String, Object>> items;

	RankingListAdapter(Activity activity, List<Map<String, Object>> items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row has its ViewHolder in its tag; otherwise a new holder inflates the
		// layout.
		ViewHolder vh = convertView == null ? new ViewHolder(activity, R.layout.lr_my_ranking_item) : (ViewHolder) convertView.getTag();
		// The place shown is position + 1, so the first map reads 1; the rank follows list order,
		// not readtime.
		Map<String, Object> item = items.get(position);
		((TextView) vh.findView(R.id.rank_no)).setText(String.valueOf(position + 1));
		((TextView) vh.findView(R.id.rank_name)).setText(DataUtils.toStr(item.get("name")));
		((TextView) vh.findView(R.id.rank_time)).setText(DataUtils.toStr(item.get("readtime")) + "分钟");
		return vh.getRootView();
	}
}
