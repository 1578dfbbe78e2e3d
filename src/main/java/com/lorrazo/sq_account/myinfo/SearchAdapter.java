/*
 * Shows each result map as a row with its NICKNAME and USERNAME; a tap opens MyHomePageActivity
 * with the row's ID as userId. The list view hands back old rows for reuse.
 */
package com.lorrazo.sq_account.myinfo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.wisq_account.R;

import java.util.List;
import java.util.Map;

/**
 * AnSearchActivity's result rows (nickname, account); a tap opens the user's page.
 */
class SearchAdapter extends BaseAdapter {
	private final AnSearchActivity activity;
	private final List<Map<String, Object>> items;
	private final String key;

	SearchAdapter(AnSearchActivity activity, List<Map<String, Object>> items, String key) {
		this.activity = activity;
		this.items = items;
		this.key = key;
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
		// A reused row still has the listener from its earlier item, so the click handler is set
		// again below on every call.
		View v = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.an_search_item, parent, false);
		final Map<String, Object> item = items.get(position);
		((TextView) v.findViewById(R.id.user_nickname)).setText(DataUtils.toStr(item.get("NICKNAME")));
		((TextView) v.findViewById(R.id.user_name)).setText(DataUtils.toStr(item.get("USERNAME")));
		// The listener holds this position's map, so a reused row opens the user it now shows, not
		// the one it showed before.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UserApp.gotoUrlWithContext(activity, "act://com.lorrazo.sq_account.myinfo.MyHomePageActivity/?userId=" + DataUtils.toStr(item.get("ID")));
			}
		});
		return v;
	}
}
