/*
 * Backs a horizontal strip of category names with a list of maps, showing each row's "NAME" value.
 * The row whose index equals the stored selected position is drawn in red with its underline
 * visible, and every other row is gray with the line gone. Callers change the selection and then
 * call notifyDataSetChanged so the strip redraws.
 */
package com.lorrazo.sq_events;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

public class EventTypeAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> items = null;
	/**
	 * -1 means nothing is selected, so getView paints every row gray.
	 */
	private int selectedPosition = -1;

	public EventTypeAdapter(Context context, List<Map<String, Object>> items) {
		super();
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "ViewHolder", "InflateParams", "NewApi" })
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder(context, R.layout.hlist_item);
			v = holder.getRootView();
		} else {
			// A recycled row is expected to carry its ViewHolder as its tag, which lets it skip
			// inflating the layout again.
			holder = (ViewHolder) v.getTag();
		}
		TextView tv = (TextView) holder.findView(R.id.text);
		View ll_line = (View) holder.findView(R.id.line);
		if (selectedPosition == position) {
			tv.setTextColor(context.getResources().getColor(R.color.lr_red));
			ll_line.setVisibility(View.VISIBLE);
		} else {
			tv.setTextColor(context.getResources().getColor(R.color.lr_grayD3));
			ll_line.setVisibility(View.GONE);
		}
		// Reads the list directly. This only runs for rows counted by getCount, which reports 0
		// when the list is null.
		tv.setText(DataUtils.toStr(items.get(position).get("NAME")));
		return v;
	}

}
