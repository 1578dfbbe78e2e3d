/*
 * Adapts a list of tag maps to a grid of TextViews. It keeps one selected index, and getView
 * compares that index against each row, so at most one label is drawn selected.
 * setSelectedPosition only stores the index and does not redraw the grid.
 */
package com.lorrazo.sq_life.alarm;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.sq_life.R;

import java.util.List;
import java.util.Map;

/**
 * The rating tags (rows ID, NAME) as a grid of labels; the selected one is drawn selected.
 */
public class SpanAdapter extends BaseAdapter {
	private final Context context;
	private final List<Map<String, Object>> items;
	/**
	 * -1 matches no position, so no label is selected until setSelectedPosition is called.
	 */
	private int selectedPosition = -1;

	public SpanAdapter(Context context, List<Map<String, Object>> items) {
		this.context = context;
		this.items = items;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows no labels instead of failing.
		return items == null ? 0 : items.size();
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
		// The recycled view is reused as is; the item layout's root must be a TextView or the cast
		// fails.
		TextView view = (TextView) (convertView != null ? convertView
				: View.inflate(context, R.layout.act_sq_span_item, null));
		Map<String, Object> item = items.get(position);
		String name = DataUtils.toStr(item.get("NAME"));
		// Falls back to the 名称 key when NAME is missing or empty, so rows keyed either way get a
		// label.
		view.setText(name.length() > 0 ? name : DataUtils.toStr(item.get("名称")));
		view.setSelected(position == selectedPosition);
		return view;
	}
}
