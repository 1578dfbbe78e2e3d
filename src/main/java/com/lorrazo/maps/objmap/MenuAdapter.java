/*
 * Feeds a grid of menu entries, each a map whose "itemName" value becomes the label. A tap closes
 * the sliding drawer and passes the entry's position to the listener.
 */
package com.lorrazo.maps.objmap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.lorrazo.maps.R;

import java.util.List;
import java.util.Map;

public class MenuAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> items;
	private SlidingDrawer drawer;
	private banners listener;

	public MenuAdapter(Context context, List<Map<String, Object>> items,
			SlidingDrawer drawer, banners listener) {
		this.context = context;
		this.items = items;
		this.drawer = drawer;
		this.listener = listener;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = LayoutInflater.from(context);
		// Views are recycled, so the click listener is set again on each bind and always reports
		// the position now shown.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.grid_item_menu, null);
		final ImageView item_image = (ImageView) convertView
				.findViewById(R.id.item_image);
		TextView area_name = (TextView) convertView
				.findViewById(R.id.area_name);
		item_image.setImageResource(R.drawable.icon_arrow);
		// Each entry needs an "itemName" value, because toString is called on it directly.
		area_name.setText(items.get(position).get("itemName").toString());
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The drawer closes before the listener runs.
				drawer.close();
				listener.onItemSelected(position);
			}
		});
		return convertView;
	}
}
