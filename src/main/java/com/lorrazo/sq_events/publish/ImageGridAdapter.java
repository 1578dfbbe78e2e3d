/*
 * Draws each item as a square image cell, sized so four columns fit the screen width, with the
 * last cell optionally replaced by an add icon. Items with a "customField" key load a local file
 * from "path"; others load a server picture by "ID".
 */
package com.lorrazo.sq_events.publish;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.ImageLoaderHelper;

import java.util.List;
import java.util.Map;

public class ImageGridAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> items = null;
	private boolean showAddButton = false;
	private int itemSize;

	public ImageGridAdapter(Context context, List<Map<String, Object>> items) {
		this.context = context;
		this.items = items;
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Example: on a 1080-pixel-wide screen where dpToPx returns 150 for 50 and 30 for 10,
		// (1080 − 150) / 4 = 232 by integer division, and minus 30 gives 202-pixel cells.
		itemSize = (metrics.widthPixels - DataUtils.dpToPx(context, 50.0F)) / 4 - DataUtils.dpToPx(context, 10.0F);
		
	}

	public void setShowAddButton(boolean showAddButton) {
		this.showAddButton = showAddButton;
	}

	@Override
	public int getCount() {
		if (items != null)
			return items.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		if (items != null)
			return items.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so no state carries
		// over between bindings.
		View view = LayoutInflater.from(context).inflate(R.layout.act_feedback_item, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
		String url;
		// Only the last position is checked, so while the add button shows, that item's map is
		// never read.
		if (showAddButton && position == items.size() - 1) {	// 是否显示添加按钮
			imageView.setImageResource(R.drawable.add_img);
		} else {															// 取出图片
			if (items.get(position).containsKey("customField")) {		// 从本地加载图片
				ImageLoaderHelper.getInstance().displayImage(context, "" + items.get(position).get("path"), imageView);
			} else {													// 从网络加载图片
				// Remote pictures are requested by the item's ID through the getPic action on the
				// current base URL.
				url = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=getPic" +
						"&picId=" + items.get(position).get("ID") + 
						"&sizeType=1&loadingImgRes=otherbg";	
				CtWebImageLoader.loadImageUrlToView(context, imageView, url);
			}
		}
		return view;
	}
}
