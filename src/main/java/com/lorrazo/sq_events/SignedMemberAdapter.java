/*
 * Shows signed-up members as grid cells, each with a round portrait and an optional name. The
 * constructor reads the screen width through the Activity and fixes one square cell size for six
 * cells across. getView loads each portrait from the server by USERID and shows or hides USERNAME
 * according to showName. isEnabled returns the selectable flag for every position, so all cells
 * are enabled or none are.
 */
package com.lorrazo.sq_events;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.common.image.RoundImageView;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

public class SignedMemberAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> items = null;
	private Boolean showName = true;
	private boolean selectable = true;
	private int itemSize;

	/**
	 * The context must be an Activity, because the constructor casts it to read the display
	 * metrics.
	 */
	public SignedMemberAdapter(Context c, List<Map<String, Object>> list) {
		context = c;
		items = list;
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// Example: a 1080 px screen at density 3, where 10 dp is 30 px, gives (1080 - 30) / 6 - 30
		// = 175 - 30 = 145 px per side.
		itemSize = (dm.widthPixels - DataUtils.dpToPx(context, 10)) / 6
				- DataUtils.dpToPx(context, 10);
	}

	/**
	 * Takes effect at the next bind of each cell. This method does not refresh the list itself.
	 */
	public void setShowName(Boolean showName) {
		this.showName = showName;
	}

	/** Whether a tap on a member's cell reaches the grid's item click listener (it does unless set off). */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	@Override
	public boolean isEnabled(int position) {
		return selectable;
	}

	@Override
	public int getCount() {
		// A null list yields no cells rather than an exception.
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
					R.layout.act_sq_event_signedmember_item);
			v = mViewHolder.getRootView();
		} else {
			v = convertView;
			mViewHolder = (ViewHolder) v.getTag();
		}

		RoundImageView headContent = (RoundImageView) mViewHolder
				.findView(R.id.iv_userPortrait);
		// Every bind resets the portrait to a square of itemSize by itemSize, overriding the
		// layout's own size.
		headContent.setLayoutParams(new LinearLayout.LayoutParams(itemSize,
				itemSize));

		TextView nameContent = (TextView) mViewHolder.findView(R.id.tv_name);

		Map<String, Object> map = items.get(position);
		String userId = "" + map.get("USERID");
		// The portrait URL and its cacheKey are both built from the same userId.
		String url = UserApp.getCurrentBaseUrl()
				+ "ctuser.nx?action=getUserPortrait&userId="
				+ userId
				+ "&sizeType=1&loadingImgRes=wx_portrait_default&cacheKey=Portrait_1_"
				+ userId;
		CtWebImageLoader.loadImageUrlToView(context, headContent, url);

		// With names off, the name view is GONE rather than invisible, so the cell shrinks to just
		// the portrait.
		if (showName) {
			nameContent.setVisibility(View.VISIBLE);
			nameContent.setText("" + map.get("USERNAME"));
		} else {
			nameContent.setVisibility(View.GONE);
		}

		return v;
	}

}
