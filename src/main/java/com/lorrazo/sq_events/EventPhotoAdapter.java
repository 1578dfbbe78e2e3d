/*
 * Shows event photos from map items, one ImageView per row of a single layout. The constructor
 * reads the screen width through the Activity and keeps it, minus 24 dp, as the photo width.
 * getView branches on displayMode and showAddButton. Mode 1 loads each item's local "path" value,
 * and with showAddButton the last cell shows an add icon. Any other mode builds a server picture
 * URL from the item's ID and draws it at the full photo width, with the height following the
 * image.
 */
package com.lorrazo.sq_events;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.ImageLoaderHelper;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

public class EventPhotoAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> items = null;
	private int displayMode = 0;
	private boolean showAddButton = false;
	private int photoWidth;

	/**
	 * The context must be an Activity; the cast to read the window's display fails for any other
	 * context.
	 */
	public EventPhotoAdapter(Context c, List<Map<String, Object>> list) {
		context = c;
		items = list;
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// Example: a 1080 px screen at density 3 gives 1080 - 72 = 1008 px.
		photoWidth = dm.widthPixels - DataUtils.dpToPx(context, 24);
	}	

	@Override
	public int getCount() {
		// A null list yields no rows rather than an exception.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : null;

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder mViewHolder;
		View v;
		if (convertView == null) {
			mViewHolder = new ViewHolder(context,
					R.layout.act_sq_wisq_eventinfo_listview_item);
			v = mViewHolder.getRootView();
		} else {
			v = convertView;
			mViewHolder = (ViewHolder) v.getTag();
		}

		if (displayMode == 1) {
			ImageView img = (ImageView) mViewHolder
					.findView(R.id.photo_content);
			if (showAddButton && position == items.size() - 1) {
				img.setImageResource(com.lorrazo.sq_common.R.drawable.icon_public_logo3);
			} else {
				ImageLoaderHelper.getInstance().displayImage(context,
						items.get(position).get("path") + "", img);
			}
		} else {
			ImageView img = (ImageView) mViewHolder
					.findView(R.id.photo_content);
			String url = UserApp.getCurrentBaseUrl()
					+ "ctweixun.nx?action=getPic&picId="
					+ items.get(position).get("ID")
					+ "&sizeType=3&loadingImgRes=otherbg";
			// The fixed width with WRAP_CONTENT height and adjustViewBounds lets the image keep
			// its aspect ratio across the full photo width.
			img.getLayoutParams().width = photoWidth;
			img.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			img.setAdjustViewBounds(true);
			img.setScaleType(ImageView.ScaleType.FIT_XY);

			CtWebImageLoader.loadImageUrlToView(context, img, url);
		}
		return v;
	}

}
