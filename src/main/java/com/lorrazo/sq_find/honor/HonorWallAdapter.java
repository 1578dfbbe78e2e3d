/*
 * Fills each row of a ranked list with one person's portrait, rank number, name and read time,
 * taken from maps keyed "id", "name" and "readtime". Colours mark the top three ranks and the row
 * whose name matches the signed-in user's real name. Read time is shown in hours and minutes. The
 * constructor keeps the caller's list reference itself, so a caller that changes that same list
 * and then calls notifyDataSetChanged gets the new rows.
 */
package com.lorrazo.sq_find.honor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_find.R;

import java.util.List;
import java.util.Map;

public class HonorWallAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> items = null;

	public HonorWallAdapter(Context context, List<Map<String, Object>> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		if (items != null) {
			return items.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if (items != null) {
			return items.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "ViewHolder", "InflateParams", "NewApi" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call, so nothing carries over from an earlier row and
		// every colour and text below is set anew.
		View view = LayoutInflater.from(context).inflate(R.layout.act_honorwall_item, null);
		final Map<String, Object> map = items.get(position);
		String name = DataUtils.toStr(map.get("name"));
		int readTime = DataUtils.toInt(map.get("readtime"));
		// The row's "id" appears twice in the portrait URL, once as userId and once inside
		// cacheKey, so each user's image is cached under its own key.
		String picurl = UserApp.getCurrentBaseUrl() + "ctuser.nx?action=getUserPortrait&userId=" + DataUtils.toStr(map.get("id")) + "&sizeType=1&loadingImgRes=wx_portrait_default&cacheKey=Portrait_1_" + DataUtils.toStr(map.get("id"));

		ImageView headView = (ImageView) view.findViewById(R.id.userPatrat);
		CtWebImageLoader.loadImageUrlToView(context, headView, picurl);
		TextView pnameView = (TextView) view.findViewById(R.id.rank_pname);
		TextView ptimeView = (TextView) view.findViewById(R.id.read_time);
		TextView rankView = (TextView) view.findViewById(R.id.rank_prank);

		// Position picks the rank colour: 0, 1 and 2 get red, yellow and blue, and every later row
		// gets the grey shade.
		switch (position) {
		case 0:
			rankView.setTextColor(context.getResources().getColor(R.color.lr_red));
			break;
		case 1:
			rankView.setTextColor(context.getResources().getColor(R.color.lr_yellow));
			break;
		case 2:
			rankView.setTextColor(context.getResources().getColor(R.color.lr_blue));
			break;
		default:
			rankView.setTextColor(context.getResources().getColor(R.color.lr_grayD2));
			break;
		}

		// Ranks are 1-based, so position 0 shows "1".
		rankView.setText((position + 1) + "");

		// The signed-in user's row is found by matching the real name, not the id. A match turns
		// both the name and the time red.
		if (name.equals(UserApp.getInstance().getRealName())) {
			pnameView.setTextColor(context.getResources().getColor(R.color.lr_red));
			ptimeView.setTextColor(context.getResources().getColor(R.color.lr_red));
		} else {
			pnameView.setTextColor(context.getResources().getColor(R.color.black));
			ptimeView.setTextColor(context.getResources().getColor(R.color.lr_grayD3));
		}

		pnameView.setText(name);

		// readtime is treated as minutes. Above 60 it splits into hours and leftover minutes: 125
		// gives 2小时5分钟 and 120 gives 2小时. Exactly 60 is not above 60, so it stays 60分钟.
		if (readTime > 60) {
			int minutes = readTime % 60;
			if (minutes == 0) {
				ptimeView.setText((readTime / 60) + "小时");
			} else {
				ptimeView.setText((readTime / 60) + "小时" + (readTime % 60) + "分钟");
			}
		} else {
			ptimeView.setText(readTime + "分钟");
		}

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (position == 0)
					return;
			}
		});
		return view;
	}

}
